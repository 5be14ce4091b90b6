package gs.util.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;

import gs.envios.app.logging.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Implementation of cache control using the cache provided by Android 4.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HttpCache implements CacheControl {
	private final Context context;
	private final Logger errors;
	private final long size;
	
	/**
	 * Constructs a new HttpCache object.
	 *
	 * @param context   the Context in which the cache is located.
	 * @param errors    the Logger used for logging exceptions.
	 * @param size      the maximum cache size.
	 */
	@Inject
	public HttpCache(Context context, Logger errors, @MaxCacheSize long size) {
		this.context = context;
		this.errors = errors;
		this.size = size;
	}

	@Override
	public void install() {
		try {
			// The cache lives in the app cache directory, capped at size bytes. Failures are only
			// logged, so the app carries on without a cache.
			HttpResponseCache.install(context.getCacheDir(), size);
		} catch (Exception e) {
			errors.logException(e);
		}
	}

	@Override
	public void flush() {
		// getInstalled returns null when install failed or never ran; flush then does nothing.
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null)
			cache.flush();
	}
	
	/**
	 * Guice qualifier for the long injected as the maximum size.
	 */
	@BindingAnnotation
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MaxCacheSize {}
}
