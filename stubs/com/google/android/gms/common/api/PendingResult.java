// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. The stand-ins do
// their work when called, so the result is ready at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * This works on any thread; Play services throws if await runs on the UI thread.
     */
    public R await() {
        return result;
    }
}
