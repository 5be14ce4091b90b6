// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit: logException logs the exception
// (android.util.Log, tag "Crashlytics") instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /**
     * Builds no sub-kits, whereas the real constructor bundles Answers, Beta and CrashlyticsCore.
     */
    public Crashlytics() {
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void logException(Throwable throwable) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            Log.w(TAG, "not initialized, exception not logged: " + throwable);
            return;
        }
        Log.w(TAG, "logException", throwable);
    }
}
