// Stand-in for Crashlytics' com.crashlytics.android.answers.Answers kit: logCustom logs the event
// (android.util.Log, tag "Answers") instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    public Answers() {
    }

    /** The instance Fabric was started with, or null before Fabric.with. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    public void logCustom(CustomEvent event) {
        // A null event is simply logged here; the real kit throws NullPointerException for it.
        Log.i(TAG, "custom event " + event);
    }
}
