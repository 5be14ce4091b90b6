package gs.envios.app.base;

import android.content.Context;

import gs.envios.app.Application;
import gs.util.loader.CachedLoader;

/**
 * A base class for loaders in the application.
 */
public abstract class BaseLoader<T> extends CachedLoader<T> {
	private boolean injected;

	public BaseLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Injection runs once, on the first onStartLoading() call, using getContext() as context.
		if (!injected) {
			Application.injectMembers(getContext(), this);
			injected = true;
		}
		super.onStartLoading();
	}
}
