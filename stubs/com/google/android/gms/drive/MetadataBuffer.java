// Stand-in for the legacy Google Drive Android API's MetadataBuffer: the result list of a query.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public final class MetadataBuffer {

    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        checkOpen();
        return items.size();
    }

    public Metadata get(int index) {
        checkOpen();
        return items.get(index);
    }

    /**
     * Package-private here, while the real MetadataBuffer's release() is public.
     */
    void release() {
        items = null;
    }

    private void checkOpen() {
        if (items == null)
            throw new IllegalStateException("buffer was released");
    }
}
