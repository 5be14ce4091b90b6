/*
 * Contract for looking up tracking results for a code under a named service, in a given locale and
 * optionally bypassing caches. The IOException subtypes NeedUpdateException and TryLaterException
 * report server states other than a bad code.
 */
package gs.envios.core.trackers;

import gs.envios.core.model.TrackResult;

import java.io.IOException;
import java.util.Locale;

public interface TrackersService {
    /**
     * @throws InvalidCodeException
     * @throws NeedUpdateException
     * @throws TryLaterException
     */
    public TrackResult[] trackCode(String service, String code, Locale locale, boolean noCache) throws InvalidCodeException, IOException;

    public boolean canTrackService(String service);
}
