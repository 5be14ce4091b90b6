package gs.util.loader;

import android.content.Context;

/**
 * Loader that automatically caches data.
 *
 * @param <T> the data type.
 */
public abstract class CachedLoader<T> extends android.support.v4.content.AsyncTaskLoader<T> {
	private T data;

	/**
	 * Constructs a new CachedLoader with the specified context.
	 *
	 * @param context the context used by this loader.
	 */
	public CachedLoader(Context context) {
		super(context);
	}
	
	@Override
	public void deliverResult(T data) {
		// When isReset() is true the data is dropped and not cached.
		if (isReset())
			return;
		
		this.data = data;
		if (isStarted())
			super.deliverResult(data);
	}
	
	@Override
	protected void onStartLoading() {
		// After forceLoad() runs, any cached data is still passed to deliverResult(), even when
		// takeContentChanged() is true.
		if (takeContentChanged() || data == null)
			forceLoad();
		if (data != null)
			deliverResult(data);
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Cleared so the next onStartLoading() calls forceLoad().
		data = null;
		onReleaseResources();
	}

	/**
	 * Called when the loader is reset; subclasses release what they hold for the loaded data.
	 */
	protected void onReleaseResources() {}
}
