// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.metadata.
// CustomPropertyKey, under the obfuscated names DataSyncService calls: new a_2(key, visibility),
// a() = getKey.
package com.google.android.gms.drive.metadata;

public final class a_2 {

    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    private final String key;
    private final int visibility;

    public a_2(String key, int visibility) {
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("Invalid custom property key: " + key);
        if (visibility != PUBLIC && visibility != PRIVATE)
            throw new IllegalArgumentException("Invalid visibility: " + visibility);
        this.key = key;
        this.visibility = visibility;
    }

    /** getKey */
    public String a() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && ((a_2) o).key.equals(key) && ((a_2) o).visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return key + (visibility == PRIVATE ? "(private)" : "(public)");
    }
}
