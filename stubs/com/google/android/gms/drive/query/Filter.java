// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Filter: one
// equality condition of a query (made by Filters).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Map;

/**
 * A final class here, while the real Filter is an interface.
 */
public final class Filter {

    /** The custom property compared, or null when a searchable field is. */
    private final CustomPropertyKey property;
    private final String field;
    private final String value;

    Filter(CustomPropertyKey property, String field, String value) {
        this.property = property;
        this.field = field;
        this.value = value;
    }

    boolean matches(Map<CustomPropertyKey, String> customProperties, Map<String, String> fields) {
        String actual = property != null ? customProperties.get(property) : fields.get(field);
        return value.equals(actual);
    }

    @Override
    public String toString() {
        return (property != null ? property.toString() : field) + "=" + value;
    }
}
