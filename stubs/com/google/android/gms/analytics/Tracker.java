// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker: send() logs each hit
// (android.util.Log, tag "GoogleAnalytics") instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String name;

    Tracker(String name) {
        this.name = name;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit from tracker " + name + ": " + new TreeMap<>(params));
    }
}
