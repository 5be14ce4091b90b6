/*
 * Holds the process-wide Guice injector built from CoreModule, applies the chosen language to
 * resources, and counts visible activities. onCreate runs once per process and fixes the start-up
 * order: injector, preference defaults, language, legacy job cancellation, broadcast receivers,
 * then background work. Activities and services call initContext before super.onCreate and call
 * inject to receive their members. restart reapplies the language and rebuilds the task. The
 * injector and the counter are static, so every component in the process shares them.
 */
package gs.envios.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.inject.Guice;
import com.google.inject.Injector;

import gs.envios.app.background.BootCompletedBroadcastReceiver;
import gs.envios.app.background.JobDispatcher;
import gs.envios.app.background.TrackerIntentService;
import gs.envios.app.background.sync.DataSyncService;
import gs.envios.app.inject.CoreModule;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the injector and starts the background wiring once per process. Components reach the
 * injector and the chosen language through the static methods.
 */
public class Application extends android.app.Application {

    /**
     * Written once in onCreate and read from any thread; volatile makes that write visible to
     * threads that inject later. A call to inject before onCreate has run finds it null.
     */
    private static volatile Injector injector;

    /** Activities between onResume and onPause that reported themselves. */
    private static final AtomicInteger visibleActivities = new AtomicInteger();

    @Override
    public void onCreate() {
        super.onCreate();
        injector = Guice.createInjector(new CoreModule(this));

        // Defaults first: the language below, the alarm's update interval and the notifications'
        // ringtone are read from them. Old jobs are cancelled before any new job is enqueued.
        BaseConfigActivity.initDefaults(this);
        initContext(this);
        JobDispatcher.cancelLegacyJobs(this);
        // Both receivers are registered once, here, on the main thread (DataSyncService binds its
        // throttling Handler to the calling thread's looper), before any work can broadcast.
        TrackerIntentService.registerReceiver(this);
        DataSyncService.registerReceiver(this);
        BootCompletedBroadcastReceiver.startBackgroundWork(this);
    }

    /**
     * Applies the chosen language to the component's resources. Called before super.onCreate by
     * every activity and service.
     */
    @SuppressWarnings("deprecation")
    public static void initContext(Context context) {
        Locale locale = getLocale(context);
        Resources res = context.getResources();
        // Updating only when the locale differs avoids rewriting the resources' configuration on
        // every component start.
        if (!locale.equals(res.getConfiguration().locale)) {
            // A copy is changed, not the live configuration returned by getConfiguration.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static void inject(Object object) {
        injector.injectMembers(object);
    }

    public static void injectMembers(Context context, Object object) {
        inject(object);
    }

    /** The language chosen in the settings, else the device's. */
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        Locale language = BaseConfigActivity.getLanguage(context);
        if (language == null)
            language = Resources.getSystem().getConfiguration().locale;
        // Falls back twice: the settings, then the system resources' locale, then the JVM default
        // if that is null.
        return language != null ? language : Locale.getDefault();
    }

    public static boolean isInForeground(Context context) {
        // True while at least one activity has reported itself visible and not yet hidden; this
        // relies on callers pairing each true with a false.
        return visibleActivities.get() > 0;
    }

    public static void setActivityVisible(Context context, boolean visible) {
        if (visible) {
            visibleActivities.incrementAndGet();
        } else {
            visibleActivities.decrementAndGet();
        }
    }

    /** Relaunches the main screen in a new task, so every screen is rebuilt in the new language. */
    public static void restart(Context context) {
        // The application context's resources are updated too, since strings read through it would
        // otherwise stay in the old language.
        initContext(context.getApplicationContext());
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK finishes the existing
        // activities, so none survive with old text.
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
