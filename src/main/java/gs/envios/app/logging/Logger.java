/*
 * Receives code-stored, code-result, code-failure and exception events; each implementation
 * decides where they go.
 */
package gs.envios.app.logging;

public interface Logger {
	void logCodeStored(String serviceId, String code);

	void logCodeResult(String serviceId, String code);

	void logCodeFailure(String serviceId, String code, Throwable error);

	void logException(Throwable ex);
}
