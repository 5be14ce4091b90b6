// Stand-in for the legacy Google Drive Android API's ExecutionOptions (+ Builder).
package com.google.android.gms.drive;

public final class ExecutionOptions {

    /** What the single local store always does. */
    public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 0;

    final int conflictStrategy;

    private ExecutionOptions(int conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    public static final class Builder {
        private int conflictStrategy;

        public Builder() {
        }

        public Builder setConflictStrategy(int strategy) {
            conflictStrategy = strategy;
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(conflictStrategy);
        }
    }
}
