// Stand-in for the legacy Google Drive Android API's DriveFolder (the app folder) (+ DriveFileResult),
// backed by the local app folder store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

/**
 * Queries and creation go to the local folder store, which reports a disconnected client, missing
 * metadata or I/O failures as a failed status in the result rather than by throwing.
 */
public class DriveFolder {

    DriveFolder() {
    }

    /** The files whose metadata passes every filter of the query. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDriveStore.notConnected(), null));
        try {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDriveStore.ok(), new MetadataBuffer(store.query(query))));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDriveStore.failure(ex), null));
        }
    }

    /** Contents may be null for an empty file. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents) {
        return createFile(client, changes, contents, null);
    }

    /** The execution options change nothing: the local store has no conflicts to resolve. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents,
            ExecutionOptions options) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new DriveFileResult(LocalDriveStore.notConnected(), null));
        if (changes == null)
            return new PendingResult<>(new DriveFileResult(LocalDriveStore.misuse("no metadata"), null));
        // takeNew() gives null for contents already used, so the same contents cannot create two
        // files.
        byte[] bytes = contents != null ? contents.takeNew() : new byte[0];
        if (bytes == null)
            return new PendingResult<>(new DriveFileResult(LocalDriveStore.misuse("contents already used"), null));
        try {
            return new PendingResult<>(new DriveFileResult(LocalDriveStore.ok(), new DriveFile(store.create(changes, bytes))));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveFileResult(LocalDriveStore.failure(ex), null));
        }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public DriveFile getDriveFile() {
            return file;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
