/*
 * Builds a one-line exception description: the OS release and SDK level, then each throwable of
 * the cause chain joined by " -> ". Each throwable shows its class name and the first run of stack
 * frames whose class starts with the package name, with that prefix cut off. Thread name and
 * message appear only for the outermost throwable.
 */
package gs.envios.app.logging;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;

public class ExceptionDescriber implements com.google.android.gms.analytics.ExceptionParser {

    private final String packageName;

    @Inject
    public ExceptionDescriber(Context context) {
        this(context.getPackageName());
    }

    /**
     * Prefix matched against frame class names; the injected constructor passes the app's package
     * name.
     */
    public ExceptionDescriber(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getDescription(String thread, Throwable e) {
        StringBuilder sb = new StringBuilder();

        sb.append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(") | ");

        e = appendThrowable(thread, e, sb, true);
        while (e.getCause() != null) {
            sb.append(" -> ");
            e = appendThrowable(thread, e.getCause(), sb, false);
        }

        return sb.toString();
    }

    private Throwable appendThrowable(String thread, Throwable e, StringBuilder sb, boolean first) {
        sb.append(e.getClass().getName()).append('@');
        StackTraceElement[] elements = e.getStackTrace();
        if (elements != null) {
            // only the first contiguous run of the application's own frames is listed
            boolean lastOwn = true;
            // Frames before the first own frame are skipped, and the first non-own frame after it
            // ends the list; lastOwn stays true until an own frame is written and then adds "/"
            // between frames.
            for (StackTraceElement element : elements) {
                if (element.getClassName().startsWith(packageName)) {
                    if (!lastOwn) sb.append("/");
                    sb.append(element.getClassName().substring(packageName.length()))
                            .append(':').append(element.getMethodName())
                            .append(':').append(element.getLineNumber());
                    lastOwn = false;
                } else if (!lastOwn)
                    break;
            }
        }
        if (first) {
            sb.append('{').append(thread != null ? thread : "<no thread>").append('}');
            String msg = e.getMessage();
            if (msg != null)
                sb.append(": ").append(msg);
        }
        return e;
    }
}
