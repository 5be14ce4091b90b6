package gs.util.cache;

/**
 * Dummy implementation of the cache control interface.
 */
public class NoOpCacheControl implements CacheControl {
	/**
	 * Both methods do nothing; this is used when no HTTP cache is wanted.
	 */
	@Override
	public void install() {}
	
	@Override
	public void flush() {}
}
