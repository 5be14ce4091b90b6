// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.query.Query
// (+ Builder = c.a_2), under the obfuscated names DataSyncService calls: Builder a(Filter) = addFilter,
// a() = build. A query matches the files that pass all its filters.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class c {

    private final List<Filter> filters;

    private c(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** Stand-in plumbing for the local store: whether a file's metadata passes every filter. */
    public boolean matches(Map<com.google.android.gms.drive.metadata.a_2, String> customProperties, Map<String, String> fields) {
        for (Filter filter : filters)
            if (!filter.matches(customProperties, fields))
                return false;
        return true;
    }

    @Override
    public String toString() {
        return "Query" + filters;
    }

    public static final class a_2 {
        private final List<Filter> filters = new ArrayList<>();

        public a_2() {
        }

        /** addFilter */
        public a_2 a(Filter filter) {
            filters.add(filter);
            return this;
        }

        /** build: a snapshot, so filters added to this builder later don't change it. */
        public c a() {
            return new c(filters);
        }
    }
}
