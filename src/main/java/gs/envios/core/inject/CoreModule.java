/*
 * Base for the application modules. Its final configure always installs the thread scope and the
 * HttpService binding, then calls configureModule for subclass bindings. It also provides a single
 * HttpRequestFactory whose initializer stamps a fixed user agent on every request before
 * delegating to an optional injected initializer. A single Gson with custom byte[] and Date
 * adapters is provided as well.
 */
package gs.envios.core.inject;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import gs.envios.core.http.DefaultHttpService;
import gs.envios.core.http.HttpService;
import gs.util.gson.ByteArrayTypeAdapter;
import gs.util.gson.DateTypeAdapter;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nullable;

public abstract class CoreModule extends AbstractModule
{

    @Override
    protected final void configure()
    {
        bindScope(ThreadScoped.class, ThreadScope.INSTANCE);
        bind(HttpService.class).to(DefaultHttpService.class).in(Singleton.class);

        // Runs last, so subclass bindings can rely on the thread scope already being registered.
        configureModule();
    }

    protected abstract void configureModule();

    @Provides @Singleton
    public HttpRequestFactory provideHttpRequestFactory(final HttpTransport transport,
                                                        @Nullable final HttpRequestInitializer initializer)
    {
        return transport.createRequestFactory(new HttpRequestInitializer()
        {
            @Override
            public void initialize(HttpRequest request) throws IOException
            {
                // Send a fixed browser user agent without the client library's suffix.
                request.setSuppressUserAgentSuffix(true);
                request.getHeaders().setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.75 Safari/537.36");

                // Runs after the user agent is set, so the injected initializer acts last and may
                // change any header set above. When it is null, only the user agent is applied.
                if (initializer != null) initializer.initialize(request);
            }
        });
    }

    @Provides @Singleton
    public Gson provideGson(ByteArrayTypeAdapter byteArrayTypeAdapter, DateTypeAdapter dateTypeAdapter)
    {
        return new GsonBuilder()
                .registerTypeAdapter(byte[].class, byteArrayTypeAdapter)
                .registerTypeAdapter(Date.class, dateTypeAdapter)
                .create();
    }

}
