// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Filter: one
// equality condition of a query (made by Filters, query.b_2).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.a_2;

import java.util.Map;

public final class Filter {

    /** The custom property compared, or null when a searchable field is. */
    private final a_2 property;
    private final String field;
    private final String value;

    Filter(a_2 property, String field, String value) {
        this.property = property;
        this.field = field;
        this.value = value;
    }

    boolean matches(Map<a_2, String> customProperties, Map<String, String> fields) {
        String actual = property != null ? customProperties.get(property) : fields.get(field);
        return value.equals(actual);
    }

    @Override
    public String toString() {
        return (property != null ? property.toString() : field) + "=" + value;
    }
}
