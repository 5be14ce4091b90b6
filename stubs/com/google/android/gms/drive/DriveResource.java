// Stand-in for the legacy Google Drive Android API's DriveResource (+ MetadataResult): the metadata of a
// file of the local app folder store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Reads and updates find the file in the local store by this resource's DriveId. A missing file
 * gives a resource-not-available status, and null changes give a developer-error status without
 * touching the store.
 */
public abstract class DriveResource {

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return update(client, null);
    }

    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changes) {
        if (changes == null)
            return new PendingResult<>(new MetadataResult(LocalDriveStore.misuse("no changes"), null));
        return update(client, changes);
    }

    private PendingResult<MetadataResult> update(GoogleApiClient client, MetadataChangeSet changes) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new MetadataResult(LocalDriveStore.notConnected(), null));
        try {
            Metadata metadata = changes == null ? store.metadata(driveId) : store.update(driveId, changes, null);
            return new PendingResult<>(metadata != null
                    ? new MetadataResult(LocalDriveStore.ok(), metadata)
                    : new MetadataResult(LocalDriveStore.notFound(driveId), null));
        } catch (IOException ex) {
            return new PendingResult<>(new MetadataResult(LocalDriveStore.failure(ex), null));
        }
    }

    public static final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
