/*
 * Empty interface, implemented by DatabaseRepository, that declares no methods.
 */
package gs.envios.app.db;

public interface Repository {
	
}
