// Stand-in for the legacy Google Drive Android API's DriveFile: a file of the local app folder store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.IOException;

public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;
    public static final int MODE_READ_WRITE = 805306368;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /** The file's contents for reading (MODE_READ_ONLY), replacing (MODE_WRITE_ONLY) or both. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDriveStore.notConnected(), null));
        if (mode != MODE_READ_ONLY && mode != MODE_WRITE_ONLY && mode != MODE_READ_WRITE)
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDriveStore.misuse("bad mode " + mode), null));
        try {
            byte[] current = store.contents(driveId);
            if (current == null)
                return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDriveStore.notFound(driveId), null));
            // The listener is called once, with the full size as both counts, because there is no
            // download whose progress could be reported.
            if (listener != null)
                listener.onProgress(current.length, current.length);
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDriveStore.ok(),
                    new DriveContents(driveId, mode, mode == MODE_WRITE_ONLY ? null : current)));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDriveStore.failure(ex), null));
        }
    }
}
