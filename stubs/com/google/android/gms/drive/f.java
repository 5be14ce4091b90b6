// Stand-in for the legacy Google Drive Android API's DriveFolder (the app folder) (+ DriveFileResult =
// f.a_2), under the obfuscated names DataSyncService calls: a(client, query) = queryChildren,
// a(client, changes, contents[, options]) = createFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class f {

    f() {
    }

    /** queryChildren: the files whose metadata passes every filter of the query. */
    public PendingResult<c.b_2> a(GoogleApiClient client, com.google.android.gms.drive.query.c query) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new c.b_2(LocalDriveStore.notConnected(), null));
        try {
            return new PendingResult<>(new c.b_2(LocalDriveStore.ok(), new k(store.query(query))));
        } catch (IOException ex) {
            return new PendingResult<>(new c.b_2(LocalDriveStore.failure(ex), null));
        }
    }

    /** createFile; contents may be null for an empty file. */
    public PendingResult<a_2> a(GoogleApiClient client, l changes, d contents) {
        return a(client, changes, contents, null);
    }

    /** createFile with execution options (the local store has no conflicts to resolve). */
    public PendingResult<a_2> a(GoogleApiClient client, l changes, d contents, i options) {
        LocalDriveStore store = LocalDriveStore.of(client);
        if (store == null)
            return new PendingResult<>(new a_2(LocalDriveStore.notConnected(), null));
        if (changes == null)
            return new PendingResult<>(new a_2(LocalDriveStore.misuse("no metadata"), null));
        byte[] bytes = contents != null ? contents.takeNew() : new byte[0];
        if (bytes == null)
            return new PendingResult<>(new a_2(LocalDriveStore.misuse("contents already used"), null));
        try {
            return new PendingResult<>(new a_2(LocalDriveStore.ok(), new e(store.create(changes, bytes))));
        } catch (IOException ex) {
            return new PendingResult<>(new a_2(LocalDriveStore.failure(ex), null));
        }
    }

    /** DriveFolder.DriveFileResult: a() = getDriveFile, b() = getStatus. */
    public static final class a_2 implements Result {
        private final Status status;
        private final e file;

        a_2(Status status, e file) {
            this.status = status;
            this.file = file;
        }

        public e a() {
            return file;
        }

        @Override
        public Status b() {
            return status;
        }
    }
}
