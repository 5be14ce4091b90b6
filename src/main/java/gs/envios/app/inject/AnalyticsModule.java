/*
 * Registers the app's logging and analytics bindings. Three loggers are collected into a Guice
 * set, and a composite is bound as the single Logger. A nested module supplies the analytics
 * Tracker and the exception parser. Every binding is a singleton, so the whole app shares one
 * instance of each logger and one tracker.
 */
package gs.envios.app.inject;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import gs.envios.app.logging.AnalyticsLogger;
import gs.envios.app.logging.CompositeLogger;
import gs.envios.app.logging.CrashlyticsLogger;
import gs.envios.app.logging.ExceptionDescriber;
import gs.envios.app.logging.LogcatLogger;
import gs.envios.app.logging.Logger;
import gs.envios.app.ww.R;

public class AnalyticsModule extends AbstractModule {

    private static final String logTag = AnalyticsModule.class.getSimpleName();

    @Override
    public void configure() {
        Log.i(logTag, "Configuring a Analytics provider");
        install(new AnalyticsProviderModule());
        // every logger in this set is fed by the composite bound below
        Multibinder<Logger> loggers = Multibinder.newSetBinder(binder(), Logger.class);
        loggers.addBinding().to(AnalyticsLogger.class).in(Singleton.class);
        loggers.addBinding().to(CrashlyticsLogger.class).in(Singleton.class);
        loggers.addBinding().to(LogcatLogger.class).in(Singleton.class);
        bind(Logger.class).to(CompositeLogger.class).in(Singleton.class);
    }

	private static class AnalyticsProviderModule extends AbstractModule {

		@Override
		protected void configure() {
			bind(com.google.android.gms.analytics.ExceptionParser.class).to(ExceptionDescriber.class).in(Singleton.class);
		}

		@Provides
		@Singleton
		public Tracker provideAnalyticsTracker(Context context) {
			// Built once per injector because of @Singleton; the tracker's settings come from the
			// XML resource rather than from code.
			return GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_config);
		}
	}
}
