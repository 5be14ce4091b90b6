// Stand-in for Google Play services' com.google.android.gms.common.api.Status. Members keep the
// obfuscated names DataSyncService calls: a() = getStatusCode(), c() = isSuccess(), b() = getStatus().
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /** getStatusCode() */
    public int a() {
        return statusCode;
    }

    /** getStatus(): a Status is its own result. */
    @Override
    public Status b() {
        return this;
    }

    /** isSuccess(): codes up to 0 are successes. */
    public boolean c() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + (statusMessage != null ? ", message=" + statusMessage : "") + "}";
    }
}
