// Stand-in for Google Play services' com.google.android.gms.common.api.Result. The member keeps the
// obfuscated name DataSyncService calls: b() = getStatus().
package com.google.android.gms.common.api;

public interface Result {

    /** getStatus() */
    Status b();
}
