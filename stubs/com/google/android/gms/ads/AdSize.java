// Stand-in for Mobile Ads' com.google.android.gms.ads.AdSize: the banner size the app reads
// (SMART_BANNER: full width, a 50 dp high placeholder here).
package com.google.android.gms.ads;

public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The placeholder's height in dp. */
    int heightDp() {
        // Fixed at 50 dp here; the real smart banner is 32, 50 or 90 dp depending on screen
        // height.
        return height == AUTO_HEIGHT ? 50 : height;
    }

    @Override
    public String toString() {
        return (width == FULL_WIDTH ? "FULL_WIDTH" : Integer.toString(width)) + "x"
                + (height == AUTO_HEIGHT ? "AUTO_HEIGHT" : Integer.toString(height));
    }
}
