/*
 * IOException subtype thrown when the tracking server reports that the client needs an update.
 */
package gs.envios.core.trackers;

import java.io.IOException;

public class NeedUpdateException extends IOException {
}
