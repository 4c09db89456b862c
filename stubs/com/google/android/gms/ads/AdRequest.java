// Stand-in for Google Mobile Ads, which is not served here: only what the app calls.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final Bundle extras;
    private final boolean childDirected;

    private AdRequest(Builder builder) {
        extras = builder.extras;
        childDirected = builder.childDirected;
    }

    public static class Builder {
        private final Bundle extras = new Bundle();
        private boolean childDirected;

        /**
         * Ignores adapterClass and merges into one bundle; the library keeps extras per adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.putAll(networkExtras);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            childDirected = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
