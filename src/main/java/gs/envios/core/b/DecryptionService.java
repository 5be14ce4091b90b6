package gs.envios.core.b;

/**
 * Marker type bound to RemoteDecryptionService in ApiModule. It declares no methods.
 */
public interface DecryptionService
{
}
