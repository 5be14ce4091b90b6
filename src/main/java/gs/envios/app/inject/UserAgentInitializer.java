/*
 * Initializes every outgoing request with two-minute timeouts, a composed User-Agent and the
 * locale's language. It applies its base class's challenge handling, and adds the app version,
 * only to requests aimed at the API endpoint. The challenge value is mirrored into private shared
 * preferences so it survives restarts: writes go to both places, and a read that finds nothing in
 * memory reloads it from storage.
 */
package gs.envios.app.inject;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.inject.Inject;
import com.google.inject.Provider;

import gs.envios.app.Application;
import gs.envios.core.APIEndpoint;
import gs.envios.core.Encrypter;
import gs.envios.core.auth.AuthChallengeInterceptor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

class UserAgentInitializer extends AuthChallengeInterceptor {

    /**
     * 2 minutes = 120,000 ms, used for both the connect and the read timeout.
     */
    private static final int timeoutMillis = (int) TimeUnit.MINUTES.toMillis(2);

    private final Context context;
    private final int versionCode;
    private final String userAgent;
    private final String apiEndpoint;

    @TargetApi(17)
    private static String loadUserAgent(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                String defUserAgent = WebSettings.getDefaultUserAgent(context);
                return defUserAgent;
            } catch (Exception ignore) {
            }
        }
        // older platforms: hidden WebSettings constructor, then a throwaway WebView
        try {
            final Constructor<WebSettings> c = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            c.setAccessible(true);
            try {
                return c.newInstance(context, null).getUserAgentString();
            } finally {
                // Access is reset even when construction throws.
                c.setAccessible(false);
            }
        } catch (Exception ignore) {
            try {
                return new WebView(context).getSettings().getUserAgentString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Inject
    public UserAgentInitializer(Context context, PackageInfo info, @Encrypter Provider<Cipher> cipher, @APIEndpoint String apiEndpoint) {
        super(cipher);
        final String userAgent = loadUserAgent(context);
        this.context = context;
        this.versionCode = info.versionCode;
        // For example, versionName 1.4, versionCode 14, Android 8.0 on API 26 and locale en_US
        // give App/1.4/worldwide (14; 8.0 API26 en_US), followed by a space and the platform agent
        // if one was found.
        this.userAgent = "App/" + info.versionName +
                '/' +
                "worldwide" +
                " (" +
                info.versionCode +
                "" +
                "; " +
                android.os.Build.VERSION.RELEASE +
                " API" +
                android.os.Build.VERSION.SDK_INT +
                " " +
                Locale.getDefault() + ")" +
                (userAgent != null ? " " + userAgent : "");
        this.apiEndpoint = apiEndpoint;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        super.initialize(request);
        final Locale locale = Application.getLocale(context);
        request.setConnectTimeout(timeoutMillis);
        request.setReadTimeout(timeoutMillis);
        request.getHeaders()
                .setUserAgent(userAgent)
                .set("Accept-Language", locale.getLanguage());
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        final GenericUrl url = request.getUrl();
        // A plain prefix test on the full URL string; requests to other hosts pass through without
        // the challenge handling or the App-Version header.
        if (url.toString().startsWith(apiEndpoint)) {
            super.intercept(request);
            request.getHeaders().set("App-Version", versionCode);
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("challenge", Context.MODE_PRIVATE);
    }

    @Override
    public String getChallenge() {
        String challenge = super.getChallenge();
        // Only a null in memory triggers a read, and a stored value is pushed back into the base
        // class so later calls skip storage.
        if (challenge == null) {
            challenge = preferences().getString("challenge", null);
            if (challenge != null) {
                super.setChallenge(challenge);
            }
        }
        return challenge;
    }

    @Override
    public void setChallenge(String challenge) {
        super.setChallenge(challenge);
        // apply writes asynchronously; a null challenge removes the stored key, since putString
        // with null acts as a removal.
        preferences().edit().putString("challenge", challenge).apply();
    }
}
