// Stand-in for Google Mobile Ads, which is not served here: an empty banner that loads at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private AdRequest request;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        if (listener != null) {
            // Reports loaded at once and synchronously; the library loads asynchronously and can
            // fail.
            listener.onAdLoaded();
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
