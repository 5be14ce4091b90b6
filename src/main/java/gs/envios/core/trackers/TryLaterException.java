/*
 * IOException subtype thrown when the tracking server asks the client to retry later.
 */
package gs.envios.core.trackers;

import java.io.IOException;

public class TryLaterException extends IOException {
}
