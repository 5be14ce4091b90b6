// Stand-in for the legacy Google Drive Android API's MetadataBuffer, under the obfuscated names
// DataSyncService calls: b() = getCount, b(int) = get.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public final class k {

    private List<j> items;

    k(List<j> items) {
        this.items = new ArrayList<>(items);
    }

    /** getCount */
    public int b() {
        checkOpen();
        return items.size();
    }

    /** get */
    public j b(int index) {
        checkOpen();
        return items.get(index);
    }

    void release() {
        items = null;
    }

    private void checkOpen() {
        if (items == null)
            throw new IllegalStateException("buffer was released");
    }
}
