// Stand-in for the legacy Google Drive Android API's DriveApi (+ DriveContentsResult,
// MetadataBufferResult), backed by the local app folder store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/**
 * Every call is answered from the local folder store instead of the Drive service, and a client
 * that is not connected gets a sign-in-required status; getAppFolder ignores its client.
 */
public class DriveApi {

    DriveApi() {
    }

    /** Empty contents for a file createFile will make. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        if (LocalDriveStore.of(client) == null)
            return new PendingResult<>(new DriveContentsResult(LocalDriveStore.notConnected(), null));
        return new PendingResult<>(new DriveContentsResult(LocalDriveStore.ok(),
                new DriveContents(null, DriveFile.MODE_WRITE_ONLY, null)));
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    /** The local store is always in sync, so this only checks the connection. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(LocalDriveStore.of(client) == null ? LocalDriveStore.notConnected() : LocalDriveStore.ok());
    }

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            // A null buffer becomes an empty one, so getMetadataBuffer() and release() also work
            // on failed results.
            this.buffer = buffer != null ? buffer : new MetadataBuffer(Collections.<Metadata>emptyList());
        }

        public void release() {
            buffer.release();
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
