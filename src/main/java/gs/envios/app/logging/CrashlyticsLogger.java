package gs.envios.app.logging;

import android.content.Context;

import com.crashlytics.android.a.m;
import com.google.inject.Inject;

/**
 * Sends events and exceptions to Crashlytics.
 */
public class CrashlyticsLogger implements Logger {

    @Inject
    public CrashlyticsLogger(Context context) {
        // initialize the crash reporting kits only once
        if (!a.a.a.a.c.i())
            a.a.a.a.c.a(context, new com.crashlytics.android.a_2(), new com.crashlytics.android.a.b_2());
    }

    @Override
    public void logCodeStored(String serviceId, String code) {
        logEvent(new m("CodeStored").a("service", serviceId)
                .a("code", code));
    }

    @Override
    public void logCodeResult(String serviceId, String code) {
        // Success and failure share the "CodeResult" name and differ only in "succeed".
        logEvent(new m("CodeResult").a("service", serviceId)
                .a("code", code).a("succeed", String.valueOf(true)));
    }

    @Override
    public void logCodeFailure(String serviceId, String code, Throwable error) {
        // Filtered network errors send nothing, not even a failed result.
        if (ExceptionFilter.shouldReport(error))
            logEvent(new m("CodeResult").a("service", serviceId)
                    .a("code", code).a("succeed", String.valueOf(false)));
    }

    private void logEvent(m event) {
        com.crashlytics.android.a.b_2.c().a(event);
    }

    @Override
    public void logException(Throwable ex) {
        // Only exceptions that pass ExceptionFilter are reported.
        if (ExceptionFilter.shouldReport(ex))
            com.crashlytics.android.a_2.a(ex);
    }
}
