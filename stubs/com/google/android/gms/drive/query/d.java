// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.SearchableField,
// under the obfuscated name DataSyncService reads: b = MIME_TYPE.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class d {

    /** MIME_TYPE */
    public static final SearchableMetadataField<String> b = new SearchableMetadataField<>("mimeType");

    private d() {
    }
}
