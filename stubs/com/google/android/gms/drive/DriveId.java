// Stand-in for the legacy Google Drive Android API's DriveId: names a file of the local app folder store.
package com.google.android.gms.drive;

import java.util.regex.Pattern;

public final class DriveId {

    private static final String PREFIX = "DriveId:";
    private static final Pattern RESOURCE_ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");

    /** The local store's file name stem. */
    final String resourceId;

    DriveId(String resourceId) {
        if (resourceId == null || !RESOURCE_ID.matcher(resourceId).matches())
            throw new IllegalArgumentException("Invalid resource id: " + resourceId);
        this.resourceId = resourceId;
    }

    /** The inverse of encodeToString. */
    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public String encodeToString() {
        // Only the bare resource id follows the prefix, unlike the Drive Android API's encoded
        // form.
        return PREFIX + resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
