/*
 * Loads one service's status from the API on a background loader thread and turns a returned
 * ApiError into a Snackbar. createArgs packs service, locale and refresh into a Bundle under the
 * same keys the Bundle constructor reads back, so the two must change together. loadInBackground
 * simply delegates to getStatus, which performs the blocking GET and parses the body as an
 * ApiError.
 */
package gs.envios.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.inject.Inject;

import gs.envios.app.base.BaseLoader;
import gs.envios.app.ww.R;
import gs.envios.core.APIEndpoint;
import gs.envios.core.model.ApiError;
import gs.util.io.JsonStreamReader;

import java.net.URLEncoder;
import java.util.Locale;

class StatusFragment extends BaseLoader {
	private static final String TAG = StatusFragment.class.getName();

	private final String service;
	private final Locale locale;
	private final boolean refresh;
	
	@Inject private HttpRequestFactory requestFactory;
	@Inject @APIEndpoint private String baseUrl;
	@Inject private Gson gson;
	
	public static Bundle createArgs(final String service, final Locale locale, final boolean refresh) {
		final Bundle b = new Bundle(3);
		b.putString("service", service);
		b.putSerializable("locale", locale);
		b.putBoolean("refresh", refresh);
		return b;
	}

	/**
	 * Returns null when there is nothing to show, so callers must check before calling show(). The
	 * bar is indefinite, so it stays until its action is tapped or it is dismissed. Messages are
	 * rendered as HTML.
	 */
	public static Snackbar showStatusSnackbar(final ApiError apiError, final View coordinatorLayout) {
		if (apiError == null || apiError.message == null) {
			return null;
		}
		final Snackbar snack = Snackbar.make(coordinatorLayout, Html.fromHtml(apiError.message), Snackbar.LENGTH_INDEFINITE);
		// With details, the action opens a dialog that renders them as HTML. Without details, an
		// OK action with no listener just dismisses the bar.
		if (apiError.details != null) {
			snack.setAction(R.string.details, new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					new AlertDialog.Builder(v.getContext())
						.setMessage(Html.fromHtml(apiError.details))
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
			});
		} else {
			snack.setAction(android.R.string.ok, null);
		}
		return snack;
	}
	
	public StatusFragment (final Context context, final Bundle args) {
		this(context, args.getString("service"), (Locale) args.getSerializable("locale"), args.getBoolean("refresh"));
	}
	
	public StatusFragment(final Context context, final String service, final Locale locale, final boolean refresh) {
		super(context);
		this.service = service;
		this.locale = locale;
		this.refresh = refresh;
	}

	@Override
	public ApiError loadInBackground() {
		return getStatus();
	}
	
	public ApiError getStatus() {
		if (service != null) {
			try {
				// The service name is URL-encoded before being added as a path segment, e.g. "a b"
				// becomes "a+b".
				final String url = baseUrl + "/track/status/" + URLEncoder.encode(service, "UTF-8");
				final HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
				// Only the language part of the locale is sent, e.g. es_AR gives "es".
				request.getHeaders().set("Accept-Language", locale.getLanguage());
				// refresh asks intermediaries not to serve a cached copy, so the server's current
				// status is fetched.
				if (refresh) {
					request.getHeaders().setCacheControl("no-cache");
				}
				try (JsonStreamReader in = new JsonStreamReader(request.execute().getContent())) {
					return gson.fromJson(in, ApiError.class);
				}
			} catch (final Exception e) {
				Log.e(TAG, "getStatus failed: service=" + service, e);
			}
		}
		// Both a null service and a failed request end here, so the loader's result is never null.
		return new ApiError();
	}
}
