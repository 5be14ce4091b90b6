// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Filters,
// under the obfuscated names DataSyncService calls: static a(key, value) and a(field, value) = eq.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.a_2;

public final class b_2 {

    private b_2() {
    }

    /** eq on a custom property */
    public static Filter a(a_2 key, String value) {
        if (key == null || value == null)
            throw new IllegalArgumentException("key and value are required");
        return new Filter(key, null, value);
    }

    /** eq on a searchable field */
    public static <T> Filter a(SearchableMetadataField<T> field, T value) {
        if (field == null || value == null)
            throw new IllegalArgumentException("field and value are required");
        return new Filter(null, field.getName(), String.valueOf(value));
    }
}
