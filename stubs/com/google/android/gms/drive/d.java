// Stand-in for the legacy Google Drive Android API's DriveContents, under the obfuscated names
// DataSyncService calls: a(client, changes, options) = commit, a(client) = discard,
// b() = getInputStream, c() = getOutputStream.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class d {

    /** The file these contents belong to, or null for new contents (see createFile). */
    private final DriveId fileId;
    private final int mode;
    private final byte[] current;
    private ByteArrayOutputStream output;
    private boolean closed;

    d(DriveId fileId, int mode, byte[] current) {
        this.fileId = fileId;
        this.mode = mode;
        this.current = current;
    }

    /** commit: writes what was written to the output stream into the file and applies changes (may be null). */
    public PendingResult<Status> a(GoogleApiClient client, l changes, i options) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(LocalDriveStore.notConnected());
        if (closed || fileId == null || mode == e.MODE_READ_ONLY)
            return new PendingResult<>(LocalDriveStore.misuse("these contents cannot be committed"));
        closed = true;
        byte[] bytes = output != null ? output.toByteArray() : (mode == e.MODE_WRITE_ONLY ? new byte[0] : null);
        try {
            j updated = store.update(fileId, changes, bytes);
            return new PendingResult<>(updated != null ? LocalDriveStore.ok() : LocalDriveStore.notFound(fileId));
        } catch (IOException ex) {
            return new PendingResult<>(LocalDriveStore.failure(ex));
        }
    }

    /** discard */
    public void a(GoogleApiClient client) {
        closed = true;
        output = null;
    }

    /** getInputStream */
    public InputStream b() {
        if (closed || current == null)
            throw new IllegalStateException("contents are closed or not open for reading");
        return new ByteArrayInputStream(current);
    }

    /** getOutputStream */
    public OutputStream c() {
        if (closed || mode == e.MODE_READ_ONLY)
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
