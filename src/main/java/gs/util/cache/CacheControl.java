package gs.util.cache;

/**
 * Interface for HTTP cache control.
 */
public interface CacheControl {
	/**
	 * Installs the HTTP cache.
	 */
	void install();

	/**
	 * Flushes the HTTP cache.
	 */
	void flush();
}
