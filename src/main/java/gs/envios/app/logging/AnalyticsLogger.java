/*
 * Sends code events and exceptions to an Analytics tracker. Stored codes go out as "saveCode"
 * events, and tracking outcomes as "trackCode" events with value 1 for a result and 0 for a
 * failure. Both kinds use the service id as action and the code as label. Failures and exceptions
 * pass ExceptionFilter first, so the network errors it rejects are never sent.
 */
package gs.envios.app.logging;

import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

public class AnalyticsLogger implements Logger {

	private final Tracker tracker;
	private final com.google.android.gms.analytics.ExceptionParser exceptionParser;

	@Inject
	public AnalyticsLogger(Tracker tracker, com.google.android.gms.analytics.ExceptionParser exceptionParser) {
		this.tracker = tracker;
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void logCodeStored(String serviceId, String code) {
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("saveCode")
				.setAction(serviceId).setLabel(code).build());
	}

	@Override
	public void logCodeResult(String serviceId, String code) {
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("trackCode")
				.setAction(serviceId).setLabel(code).setValue(1L).build());
	}

	@Override
	public void logCodeFailure(String serviceId, String code, Throwable error) {
        if (ExceptionFilter.shouldReport(error))
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("trackCode")
                    .setAction(serviceId).setLabel(code).setValue(0L).build());
    }

	@Override
	public void logException(Throwable ex) {
        if (ExceptionFilter.shouldReport(ex)) {
            // The injected parser builds the description from the current thread's name, and the
            // hit is marked non-fatal.
            String desc = exceptionParser.getDescription(Thread.currentThread().getName(), ex);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder().setDescription(desc).setFatal(false).build());
        }
    }
}
