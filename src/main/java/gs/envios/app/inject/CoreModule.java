/*
 * Root Guice module that assembles the network, database, carrier and analytics modules. It also
 * adds app-wide bindings: the application Context, the server endpoint constant, the public key
 * and shared Android services. Its providers are singletons, so each service, including the
 * notification channel setup, is created once per injector.
 */
package gs.envios.app.inject;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import gs.envios.app.ww.R;
import gs.envios.core.EndpointServer;
import gs.util.AppUtils;

import java.security.Key;
import java.security.PublicKey;

public class CoreModule extends AbstractModule {

    private final Context context;

    public CoreModule(Context context) {
        // Any Context may be passed in; only its application context is bound, so singletons that
        // inject Context get the application-wide one rather than the one passed here.
        this.context = context;
    }

    @Override
    public void configure() {
        install(new NetworkModule());
        install(new EmptyModule());                 
        install(new DatabaseModule());
        install(new CarrierList());
        install(new AnalyticsModule());
        
        bind(Context.class).toInstance(context.getApplicationContext());
        // When the envios.server system property is set, it replaces the built-in default
        // endpoint.
        bindConstant().annotatedWith(EndpointServer.class).to(System.getProperty("envios.server", "http://tracking-api.example"));
        // Requests for Key resolve through this link to the PublicKey provider below.
        bind(Key.class).to(PublicKey.class);
    }

    @Provides @Singleton
    public android.support.v4.content.LocalBroadcastManager provideBroadcastManager(Context context) {
        return android.support.v4.content.LocalBroadcastManager.getInstance(context);
    }

    @Provides @Singleton
    public NotificationManagerCompat provideNotificationCompat(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older devices go straight to the
            // compat manager; the channel's visible name is the app name.
            final NotificationChannel channel = new NotificationChannel("shipments", context.getString(R.string.appName), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return NotificationManagerCompat.from(context);
    }

    @Provides @Singleton
    public PublicKey providePublicKey(Context context) {
        return AppUtils.getPublicKey(context);
    }
}
