// Stand-in for the legacy Google Drive Android API's DriveContents: a file's bytes, read from or
// written to the local app folder store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    /** The file these contents belong to, or null for new contents (see createFile). */
    private final DriveId fileId;
    private final int mode;
    private final byte[] current;
    private ByteArrayOutputStream output;
    private boolean closed;

    DriveContents(DriveId fileId, int mode, byte[] current) {
        this.fileId = fileId;
        this.mode = mode;
        this.current = current;
    }

    /** Writes what was written to the output stream into the file and applies changes (may be null). */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes, ExecutionOptions options) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(LocalDriveStore.notConnected());
        // Misuse gives a failure Status here, whereas the Drive Android API throws for closed
        // contents, read-only contents or contents not obtained from DriveFile.open.
        if (closed || fileId == null || mode == DriveFile.MODE_READ_ONLY)
            return new PendingResult<>(LocalDriveStore.misuse("these contents cannot be committed"));
        closed = true;
        byte[] bytes = output != null ? output.toByteArray() : (mode == DriveFile.MODE_WRITE_ONLY ? new byte[0] : null);
        try {
            Metadata updated = store.update(fileId, changes, bytes);
            return new PendingResult<>(updated != null ? LocalDriveStore.ok() : LocalDriveStore.notFound(fileId));
        } catch (IOException ex) {
            return new PendingResult<>(LocalDriveStore.failure(ex));
        }
    }

    public void discard(GoogleApiClient client) {
        closed = true;
        output = null;
    }

    public InputStream getInputStream() {
        if (closed || current == null)
            throw new IllegalStateException("contents are closed or not open for reading");
        return new ByteArrayInputStream(current);
    }

    public OutputStream getOutputStream() {
        if (closed || mode == DriveFile.MODE_READ_ONLY)
            throw new IllegalStateException("contents are closed or not open for writing");
        if (output == null)
            output = new ByteArrayOutputStream();
        return output;
    }

    /** For createFile: the written bytes of new contents, which are then used up; null if unusable. */
    byte[] takeNew() {
        if (closed || fileId != null)
            return null;
        closed = true;
        return output != null ? output.toByteArray() : new byte[0];
    }
}
