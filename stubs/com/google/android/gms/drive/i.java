// Stand-in for the legacy Google Drive Android API's ExecutionOptions (+ Builder = i.a_2), under the
// obfuscated names DataSyncService calls: Builder a(int) = setConflictStrategy, b() = build.
package com.google.android.gms.drive;

public final class i {

    final int conflictStrategy;

    private i(int conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    public static final class a_2 {
        private int conflictStrategy;

        public a_2() {
        }

        /** setConflictStrategy (0 = overwrite remote, which is what the single local store does). */
        public a_2 a(int strategy) {
            conflictStrategy = strategy;
            return this;
        }

        /** build */
        public i b() {
            return new i(conflictStrategy);
        }
    }
}
