// Stand-in for the legacy Google Drive Android API's Metadata: a file's dates, id and custom properties
// as the local app folder store keeps them.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public final class Metadata {

    private final DriveId driveId;
    private final Date created;
    private final Date modified;
    private final Map<CustomPropertyKey, String> customProperties;
    /** Searchable fields (title, mimeType) by name, for queries. */
    final Map<String, String> fields;

    /**
     * Title and mime type live only in fields here; the real Metadata also returns them through
     * getters such as getTitle and getMimeType.
     */
    Metadata(DriveId driveId, Date created, Date modified, Map<CustomPropertyKey, String> customProperties,
            Map<String, String> fields) {
        this.driveId = driveId;
        this.created = created;
        this.modified = modified;
        this.customProperties = Collections.unmodifiableMap(customProperties);
        this.fields = Collections.unmodifiableMap(fields);
    }

    public Date getCreatedDate() {
        return new Date(created.getTime());
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public Date getModifiedDate() {
        return new Date(modified.getTime());
    }

    @Override
    public String toString() {
        return "Metadata{" + driveId + " " + fields + " " + customProperties + " created=" + created.getTime()
                + " modified=" + modified.getTime() + "}";
    }
}
