// Stand-in for the legacy Google Drive Android API's MetadataChangeSet (+ Builder): title, mime type and
// custom properties to set or delete.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MetadataChangeSet {

    final String title;
    final String mimeType;
    final Map<CustomPropertyKey, String> setProperties;
    final Set<CustomPropertyKey> deletedProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        setProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.setProperties));
        deletedProperties = Collections.unmodifiableSet(new LinkedHashSet<>(builder.deletedProperties));
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private final Map<CustomPropertyKey, String> setProperties = new LinkedHashMap<>();
        private final Set<CustomPropertyKey> deletedProperties = new LinkedHashSet<>();

        public Builder() {
        }

        /**
         * No size check here, while the real builder rejects a property whose key and value
         * together exceed 124 bytes.
         */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            if (key == null || value == null)
                throw new IllegalArgumentException("key and value are required");
            deletedProperties.remove(key);
            setProperties.put(key, value);
            return this;
        }

        public Builder deleteCustomProperty(CustomPropertyKey key) {
            if (key == null)
                throw new IllegalArgumentException("key is required");
            setProperties.remove(key);
            deletedProperties.add(key);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
