/*
 * Extends the API module with the app's HTTP stack. It adds a user-agent request initializer, an
 * OkHttp-backed transport with its own TLS setup, an HTTP cache chosen by API level, and shared
 * singletons for package info, protocol version and a worker executor. After the bindings are
 * declared, the module asks Guice to inject itself, so the chosen cache control is installed while
 * the injector is built.
 */
package gs.envios.app.inject;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import gs.envios.app.trackers.TrackersCache;
import gs.envios.core.ProtocolVersion;
import gs.envios.core.inject.ApiModule;
import gs.envios.core.inject.CipherModule;
import gs.util.AppUtils;
import gs.util.cache.CacheControl;
import gs.util.cache.HttpCache;
import gs.util.cache.NoOpCacheControl;
import gs.util.ocr.image.ImageLoader;
import gs.util.ocr.image.ImageLoaderImpl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

public class NetworkModule extends ApiModule {

    protected NetworkModule() {
        super(TrackersCache.class);
    }

    @Override
    protected void configureModule() {
        super.configureModule();
        
        install(new CipherModule());
        

        bind(HttpRequestInitializer.class).to(UserAgentInitializer.class).in(Singleton.class);
        bind(ImageLoader.class).to(ImageLoaderImpl.class).in(Singleton.class);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            // 1024 * 1024 = 1,048,576 bytes, so the cache limit below is 10,485,760 bytes; because
            // the value is a long, this becomes a long constant binding.
            final long mb = 1024 * 1024;
            bindConstant().annotatedWith(HttpCache.MaxCacheSize.class).to(10 * mb);
            bind(CacheControl.class).to(HttpCache.class).in(Singleton.class);
        } else {
            bind(CacheControl.class).to(NoOpCacheControl.class).in(Singleton.class);
        }
        // Makes Guice call installCacheControl on this module instance during injector creation,
        // passing whichever CacheControl was bound above.
        requestInjection(this);
    }

    @Inject
    public void installCacheControl(CacheControl control) {
        control.install();
    }

    @Provides @Singleton
    public HttpTransport provideHttpTransport() throws GeneralSecurityException {
        final CertificateTrustManager trustManager = new CertificateTrustManager();
        final SSLContext sc = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is sent; the same trust manager
        // object also serves as the hostname verifier.
        sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
        		.sslSocketFactory(sc.getSocketFactory(), trustManager)
        		.hostnameVerifier(trustManager);      
        return new OkHttpTransport(builder.build());
    }

    @Provides @Singleton
    public PackageInfo providePackageInfo(Context context) {
        return AppUtils.getPackageInfo(context);
    }

    @Provides @Singleton @ProtocolVersion
    public int provideProtocolVersion(PackageInfo packageInfo) {
        return packageInfo.versionCode;
    }

    @Provides @Singleton 
    public ExecutorService provideExecutor() {
        // Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
        // once and extra tasks wait instead of being rejected. Core threads time out after 1
        // second idle, which lets the pool drop to zero threads.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
