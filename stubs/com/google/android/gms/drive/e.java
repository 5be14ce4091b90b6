// Stand-in for the legacy Google Drive Android API's DriveFile, under the obfuscated names
// DataSyncService calls: a(client, mode, listener) = open (plus DriveResource's members from h).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.IOException;

public class e extends h {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;
    public static final int MODE_READ_WRITE = 805306368;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    e(DriveId driveId) {
        super(driveId);
    }

    /** open: the file's contents for reading (MODE_READ_ONLY), replacing (MODE_WRITE_ONLY) or both. */
    public PendingResult<c.a_2> a(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new c.a_2(LocalDriveStore.notConnected(), null));
        if (mode != MODE_READ_ONLY && mode != MODE_WRITE_ONLY && mode != MODE_READ_WRITE)
            return new PendingResult<>(new c.a_2(LocalDriveStore.misuse("bad mode " + mode), null));
        try {
            byte[] current = store.contents(driveId);
            if (current == null)
                return new PendingResult<>(new c.a_2(LocalDriveStore.notFound(driveId), null));
            if (listener != null)
                listener.onProgress(current.length, current.length);
            return new PendingResult<>(new c.a_2(LocalDriveStore.ok(),
                    new d(driveId, mode, mode == MODE_WRITE_ONLY ? null : current)));
        } catch (IOException ex) {
            return new PendingResult<>(new c.a_2(LocalDriveStore.failure(ex), null));
        }
    }
}
