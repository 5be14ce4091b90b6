// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.Drive, under the
// obfuscated names DataSyncService calls: d = Drive.API, c = Drive.SCOPE_APPFOLDER, f = Drive.DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class b_2 {

    /** Drive.API */
    public static final Api d = new Api("Drive.API");
    /** Drive.SCOPE_APPFOLDER */
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");
    /** Drive.DriveApi */
    public static final com.google.android.gms.drive.c f = new com.google.android.gms.drive.c();

    private b_2() {
    }
}
