package gs.util.loader;

import android.content.Context;

/**
 * Loader that automatically caches data.
 *
 * @param <T> the data type.
 */
public abstract class CachedLoader<T> extends android.support.v4.content.a_2<T> {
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
	public void b(T data) {
		// When l() is true the data is dropped and not cached.
		if (l())
			return;
		
		this.data = data;
		if (j())
			super.b(data);
	}
	
	@Override
	protected void n() {
		// After p() runs, any cached data is still passed to b(), even when w() is true.
		if (w() || data == null)
			p();
		if (data != null)
			b(data);
	}
	
	@Override
	protected void r() {
		o();
	}
	
	@Override
	protected void v() {
		super.v();
		r();
		// Cleared so the next n() calls p().
		data = null;
	}
}
