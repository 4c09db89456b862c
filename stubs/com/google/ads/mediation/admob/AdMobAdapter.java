// Stand-in for Google Mobile Ads, which is not served here: the key its extras are filed under.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
