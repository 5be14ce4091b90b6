// Stand-in for Mobile Ads' com.google.android.gms.ads.AdListener: the callback the app overrides.
package com.google.android.gms.ads;

/**
 * The real class has more callbacks, such as onAdFailedToLoad.
 */
public abstract class AdListener {

    /** Called on the main thread once an ad has loaded. */
    public void onAdLoaded() {
    }
}
