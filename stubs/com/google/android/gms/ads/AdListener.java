// Stand-in for Google Mobile Ads, which is not served here: only what the app calls.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
