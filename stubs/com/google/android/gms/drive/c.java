// Stand-in for the legacy Google Drive Android API's DriveApi (+ DriveContentsResult = c.a_2,
// MetadataBufferResult = c.b_2), under the obfuscated names DataSyncService calls:
// a(client) = newDriveContents, b(client) = getAppFolder, c(client) = requestSync.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public class c {

    c() {
    }

    /** newDriveContents: empty contents for a file createFile will make. */
    public PendingResult<a_2> a(GoogleApiClient client) {
        if (LocalDriveStore.of(client) == null)
            return new PendingResult<>(new a_2(LocalDriveStore.notConnected(), null));
        return new PendingResult<>(new a_2(LocalDriveStore.ok(), new d(null, e.MODE_WRITE_ONLY, null)));
    }

    /** getAppFolder */
    public f b(GoogleApiClient client) {
        return new f();
    }

    /** requestSync: the local store is always in sync, so this only checks the connection. */
    public PendingResult<Status> c(GoogleApiClient client) {
        return new PendingResult<>(LocalDriveStore.of(client) == null ? LocalDriveStore.notConnected() : LocalDriveStore.ok());
    }

    /** DriveApi.DriveContentsResult: b() = getStatus, c() = getDriveContents. */
    public static final class a_2 implements Result {
        private final Status status;
        private final d contents;

        a_2(Status status, d contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status b() {
            return status;
        }

        public d c() {
            return contents;
        }
    }

    /** DriveApi.MetadataBufferResult: a() = release, b() = getStatus, c() = getMetadataBuffer. */
    public static final class b_2 implements Result {
        private final Status status;
        private final k buffer;

        b_2(Status status, k buffer) {
            this.status = status;
            this.buffer = buffer != null ? buffer : new k(Collections.<j>emptyList());
        }

        public void a() {
            buffer.release();
        }

        @Override
        public Status b() {
            return status;
        }

        public k c() {
            return buffer;
        }
    }
}
