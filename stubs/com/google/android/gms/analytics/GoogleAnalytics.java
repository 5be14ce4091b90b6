// Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics: hands out
// Trackers that log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    /** A tracker named after its configuration resource. */
    public Tracker newTracker(int configResId) {
        String name;
        try {
            // Only the entry name is used; the tracker settings that Google Analytics reads from
            // this XML resource are ignored.
            name = context.getResources().getResourceEntryName(configResId);
        } catch (Resources.NotFoundException ex) {
            name = "0x" + Integer.toHexString(configResId);
        }
        return new Tracker(name);
    }
}
