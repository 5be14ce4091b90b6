// Stand-in for the legacy Google Drive Android API's Metadata, under the obfuscated names
// DataSyncService calls: a() = getCreatedDate, b() = getCustomProperties, c() = getDriveId,
// d() = getModifiedDate.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.a_2;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public final class j {

    private final DriveId driveId;
    private final Date created;
    private final Date modified;
    private final Map<a_2, String> customProperties;
    /** Searchable fields (title, mimeType) by name, for queries. */
    final Map<String, String> fields;

    j(DriveId driveId, Date created, Date modified, Map<a_2, String> customProperties, Map<String, String> fields) {
        this.driveId = driveId;
        this.created = created;
        this.modified = modified;
        this.customProperties = Collections.unmodifiableMap(customProperties);
        this.fields = Collections.unmodifiableMap(fields);
    }

    /** getCreatedDate */
    public Date a() {
        return new Date(created.getTime());
    }

    /** getCustomProperties */
    public Map<a_2, String> b() {
        return customProperties;
    }

    /** getDriveId */
    public DriveId c() {
        return driveId;
    }

    /** getModifiedDate */
    public Date d() {
        return new Date(modified.getTime());
    }

    @Override
    public String toString() {
        return "Metadata{" + driveId + " " + fields + " " + customProperties + " created=" + created.getTime()
                + " modified=" + modified.getTime() + "}";
    }
}
