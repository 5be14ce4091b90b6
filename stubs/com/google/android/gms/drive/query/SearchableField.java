// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.SearchableField:
// the one searchable field DataSyncService filters on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * The real SearchableField also has TITLE, TRASHED and PARENTS.
 */
public final class SearchableField {

    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<>("mimeType");

    private SearchableField() {
    }
}
