// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: only the
// error dialog BaseConfigActivity shows for a connection error that has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** A plain dialog naming the error; requestCode is unused as the dialog starts nothing. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // This always gives a dialog, whatever the error code; Play services gives null for an
        // error the user cannot resolve.
        return new AlertDialog.Builder(activity)
                .setMessage("The sign-in service is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
