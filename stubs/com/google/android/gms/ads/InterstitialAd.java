// Stand-in for Mobile Ads' com.google.android.gms.ads.InterstitialAd: loads at once; show() logs the
// showing of the loaded ad instead of opening a full-screen ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "Ads";

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * Can be set again here; Mobile Ads throws IllegalStateException on a second call.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "interstitial " + adUnitId + " loads " + request);
        loaded = true;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "interstitial " + adUnitId + " not loaded, not shown");
            return;
        }
        Log.i(TAG, "interstitial " + adUnitId + " shown");
        loaded = false; // an ad is shown once; loadAd fetches the next
    }
}
