// Stand-in for the legacy Google Drive Android API's DriveResource (+ MetadataResult = h.a_2), under
// the obfuscated names DataSyncService calls: a(client) = getMetadata, a(client, changes) =
// updateMetadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public abstract class h {

    final DriveId driveId;

    h(DriveId driveId) {
        this.driveId = driveId;
    }

    /** getMetadata */
    public PendingResult<a_2> a(GoogleApiClient client) {
        return update(client, null);
    }

    /** updateMetadata */
    public PendingResult<a_2> a(GoogleApiClient client, l changes) {
        if (changes == null)
            return new PendingResult<>(new a_2(LocalDriveStore.misuse("no changes"), null));
        return update(client, changes);
    }

    private PendingResult<a_2> update(GoogleApiClient client, l changes) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new a_2(LocalDriveStore.notConnected(), null));
        try {
            j metadata = changes == null ? store.metadata(driveId) : store.update(driveId, changes, null);
            return new PendingResult<>(metadata != null
                    ? new a_2(LocalDriveStore.ok(), metadata)
                    : new a_2(LocalDriveStore.notFound(driveId), null));
        } catch (IOException ex) {
            return new PendingResult<>(new a_2(LocalDriveStore.failure(ex), null));
        }
    }

    /** DriveResource.MetadataResult: a() = getMetadata, b() = getStatus. */
    public static final class a_2 implements Result {
        private final Status status;
        private final j metadata;

        a_2(Status status, j metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public j a() {
            return metadata;
        }

        @Override
        public Status b() {
            return status;
        }
    }
}
