// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.metadata.
// SearchableMetadataField: a metadata field a query can filter on, named as the local store names it.
package com.google.android.gms.drive.metadata;

/**
 * The real SearchableMetadataField is an interface, not a class.
 */
public final class SearchableMetadataField<T> {

    private final String name;

    public SearchableMetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
