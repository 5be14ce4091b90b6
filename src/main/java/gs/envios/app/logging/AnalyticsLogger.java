package gs.envios.app.logging;

import com.google.android.gms.analytics.h;
import com.google.inject.Inject;

public class AnalyticsLogger implements Logger {

	private final h tracker;
	/**
	 * Turns an exception into the description text that is sent as the exception event.
	 */
	private final com.google.android.gms.analytics.b_2 exceptionParser;

	@Inject
	public AnalyticsLogger(h tracker, com.google.android.gms.analytics.b_2 exceptionParser) {
		this.tracker = tracker;
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void logCodeStored(String serviceId, String code) {
		tracker.a(new com.google.android.gms.analytics.e.a_2().a("saveCode")
				.b(serviceId).c(code).a());
	}

	@Override
	public void logCodeResult(String serviceId, String code) {
		// Success and failure share the "trackCode" action and differ only in the 1L or 0L
		// argument.
		tracker.a(new com.google.android.gms.analytics.e.a_2().a("trackCode")
				.b(serviceId).c(code).a(1L).a());
	}

	@Override
	public void logCodeFailure(String serviceId, String code, Throwable error) {
        // Filtered network errors send no failed result.
        if (ExceptionFilter.shouldReport(error))
            tracker.a(new com.google.android.gms.analytics.e.a_2().a("trackCode")
                    .b(serviceId).c(code).a(0L).a());
    }

	@Override
	public void logException(Throwable ex) {
        if (ExceptionFilter.shouldReport(ex)) {
            // Uses the current thread's name, which may not be the thread where ex was thrown.
            String desc = exceptionParser.a(Thread.currentThread().getName(), ex);
            tracker.a(new com.google.android.gms.analytics.e.b_2().a(desc).a(false).a());
        }
    }
}
