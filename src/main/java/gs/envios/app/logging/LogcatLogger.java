/*
 * Ignores code events and writes each exception to Logcat at error level with its stack trace,
 * unfiltered, tagged with this class's simple name.
 */
package gs.envios.app.logging;

import android.util.Log;

public class LogcatLogger implements Logger {
    private static final String TAG = LogcatLogger.class.getSimpleName();

    @Override
	public void logCodeStored(String serviceId, String code) {}

	@Override
	public void logCodeResult(String serviceId, String code) {}

	@Override
    public void logCodeFailure(String serviceId, String code, Throwable error) {}

    @Override
    public void logException(Throwable ex) {
        Log.e(TAG, "sendException", ex);
    }
}
