/*
 * Reports code events as Answers custom events and exceptions to Crashlytics, setting up Fabric
 * with both kits on construction. Stored codes become "CodeStored" events. Results and failures
 * share the "CodeResult" name and differ only in the "succeed" attribute, the string "true" or
 * "false". Failures and exceptions pass ExceptionFilter first.
 */
package gs.envios.app.logging;

import android.content.Context;

import com.crashlytics.android.answers.CustomEvent;
import com.google.inject.Inject;

public class CrashlyticsLogger implements Logger {

    /**
     * The isInitialized check means a second logger leaves the existing Fabric setup in place; the
     * context is used only here and is not kept.
     */
    @Inject
    public CrashlyticsLogger(Context context) {
        // initialize the crash reporting kits only once
        if (!io.fabric.sdk.android.Fabric.isInitialized())
            io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.answers.Answers());
    }

    @Override
    public void logCodeStored(String serviceId, String code) {
        logEvent(new CustomEvent("CodeStored").putCustomAttribute("service", serviceId)
                .putCustomAttribute("code", code));
    }

    @Override
    public void logCodeResult(String serviceId, String code) {
        logEvent(new CustomEvent("CodeResult").putCustomAttribute("service", serviceId)
                .putCustomAttribute("code", code).putCustomAttribute("succeed", String.valueOf(true)));
    }

    @Override
    public void logCodeFailure(String serviceId, String code, Throwable error) {
        if (ExceptionFilter.shouldReport(error))
            logEvent(new CustomEvent("CodeResult").putCustomAttribute("service", serviceId)
                    .putCustomAttribute("code", code).putCustomAttribute("succeed", String.valueOf(false)));
    }

    private void logEvent(CustomEvent event) {
        com.crashlytics.android.answers.Answers.getInstance().logCustom(event);
    }

    @Override
    public void logException(Throwable ex) {
        if (ExceptionFilter.shouldReport(ex))
            com.crashlytics.android.Crashlytics.logException(ex);
    }
}
