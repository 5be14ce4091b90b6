// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Query
// (+ Builder). A query matches the files that pass all its filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** Stand-in plumbing for the local store: whether a file's metadata passes every filter. */
    public boolean matches(Map<CustomPropertyKey, String> customProperties, Map<String, String> fields) {
        for (Filter filter : filters)
            if (!filter.matches(customProperties, fields))
                return false;
        return true;
    }

    @Override
    public String toString() {
        return "Query" + filters;
    }

    /**
     * The real builder also sets a sort order and page token; this one only collects filters,
     * which must all match.
     */
    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder() {
        }

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        /** A snapshot, so filters added to this builder later don't change it. */
        public Query build() {
            return new Query(filters);
        }
    }
}
