// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Filters: the
// equality filters DataSyncService queries with.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Only eq here; the real Filters also offers and, or, not, contains and comparisons.
 */
public final class Filters {

    private Filters() {
    }

    public static Filter eq(CustomPropertyKey key, String value) {
        if (key == null || value == null)
            throw new IllegalArgumentException("key and value are required");
        return new Filter(key, null, value);
    }

    public static <T> Filter eq(SearchableMetadataField<T> field, T value) {
        if (field == null || value == null)
            throw new IllegalArgumentException("field and value are required");
        return new Filter(null, field.getName(), String.valueOf(value));
    }
}
