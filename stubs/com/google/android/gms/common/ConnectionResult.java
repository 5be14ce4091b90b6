// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome of a
// GoogleApiClient connection attempt, with the sign-in screen as its resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;

    /** resolution may be null: the error then has no resolution. */
    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return errorCode != SUCCESS && resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Starts the resolution (the sign-in screen, SignInStandInActivity) for a result; the activity's
     * onActivityResult gets requestCode with RESULT_OK once the user has signed in.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution())
            return;
        try {
            // The resolution is an Intent, copied and started through startActivityForResult; in
            // Play services it is a PendingIntent started with startIntentSenderForResult.
            activity.startActivityForResult(new Intent(resolution), requestCode);
        } catch (RuntimeException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
