/*
 * Fans each logging call out to every logger in the injected set, in the set's iteration order,
 * with the same arguments. An exception thrown by one logger ends the loop, so later loggers miss
 * that call, and an empty set makes every call a no-op.
 */
package gs.envios.app.logging;

import com.google.inject.Inject;

import java.util.Set;

public class CompositeLogger implements Logger {
	private final Set<Logger> loggers;

	@Inject
	public CompositeLogger(Set<Logger> loggers) {
		this.loggers = loggers;
	}

	@Override
	public void logCodeStored(String serviceId, String code) {
		for (Logger logger : loggers) {
			logger.logCodeStored(serviceId, code);
		}
	}

	@Override
	public void logCodeResult(String serviceId, String code) {
		for (Logger logger : loggers) {
			logger.logCodeResult(serviceId, code);
		}
	}

	@Override
	public void logCodeFailure(String serviceId, String code, Throwable error) {
        for (Logger logger : loggers) {
            logger.logCodeFailure(serviceId, code, error);
        }
    }

	@Override
	public void logException(Throwable ex) {
		for (Logger logger : loggers) {
			logger.logException(ex);
		}
	}
}
