// Stand-in for Mobile Ads' com.google.android.gms.ads.AdView: a plain placeholder view (the text "Ad"
// on a solid background) that reports onAdLoaded to its listener, posted on the main thread, after
// loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private static final String TAG = "Ads";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(0xFFE0E0E0);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        // The real AdView throws IllegalStateException when the size is set a second time; this
        // one just replaces it.
        setMinHeight(Math.round(adSize.heightDp() * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        // The real AdView throws IllegalStateException unless the ad size and unit id were set
        // before loadAd; this one loads anyway.
        Log.i(TAG, "banner " + adUnitId + " (" + adSize + ") loads " + request);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void resume() {
        Log.d(TAG, "banner " + adUnitId + " resumed");
    }

    public void pause() {
        Log.d(TAG, "banner " + adUnitId + " paused");
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "banner " + adUnitId + " destroyed");
    }
}
