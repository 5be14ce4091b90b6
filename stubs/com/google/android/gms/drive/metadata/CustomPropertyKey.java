// Stand-in for the legacy Google Drive Android API's com.google.android.gms.drive.metadata.
// CustomPropertyKey: the key of a custom file property, public or private to the app.
package com.google.android.gms.drive.metadata;

public final class CustomPropertyKey {

    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        // Only emptiness is checked here, while the real key must also match a pattern of allowed
        // characters.
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("Invalid custom property key: " + key);
        if (visibility != PUBLIC && visibility != PRIVATE)
            throw new IllegalArgumentException("Invalid visibility: " + visibility);
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPropertyKey && ((CustomPropertyKey) o).key.equals(key)
                && ((CustomPropertyKey) o).visibility == visibility;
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
