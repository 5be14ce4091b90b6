// Stand-in for the legacy Google Drive Android API's MetadataChangeSet (+ Builder = l.a_2), under the
// obfuscated names DataSyncService calls: Builder a(key, value) = setCustomProperty,
// a(key) = deleteCustomProperty, a(String) = setMimeType, b(String) = setTitle, a() = build.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class l {

    final String title;
    final String mimeType;
    final Map<com.google.android.gms.drive.metadata.a_2, String> setProperties;
    final Set<com.google.android.gms.drive.metadata.a_2> deletedProperties;

    private l(a_2 builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        setProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.setProperties));
        deletedProperties = Collections.unmodifiableSet(new LinkedHashSet<>(builder.deletedProperties));
    }

    public static final class a_2 {
        private String title;
        private String mimeType;
        private final Map<com.google.android.gms.drive.metadata.a_2, String> setProperties = new LinkedHashMap<>();
        private final Set<com.google.android.gms.drive.metadata.a_2> deletedProperties = new LinkedHashSet<>();

        public a_2() {
        }

        /** setCustomProperty */
        public a_2 a(com.google.android.gms.drive.metadata.a_2 key, String value) {
            if (key == null || value == null)
                throw new IllegalArgumentException("key and value are required");
            deletedProperties.remove(key);
            setProperties.put(key, value);
            return this;
        }

        /** deleteCustomProperty */
        public a_2 a(com.google.android.gms.drive.metadata.a_2 key) {
            if (key == null)
                throw new IllegalArgumentException("key is required");
            setProperties.remove(key);
            deletedProperties.add(key);
            return this;
        }

        /** setMimeType */
        public a_2 a(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** setTitle */
        public a_2 b(String title) {
            this.title = title;
            return this;
        }

        /** build */
        public l a() {
            return new l(this);
        }
    }
}
