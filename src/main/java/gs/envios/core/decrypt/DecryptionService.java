/*
 * Declares no methods; ApiModule binds it to RemoteDecryptionService as a singleton.
 */
package gs.envios.core.decrypt;

public interface DecryptionService
{
}
