/*
 * Declares storage operations for tracking events tied to a code id: adding, listing, counting,
 * marking read, and deleting manual events. It also saves tracking results and reads a code's
 * creation and last-tracked dates.
 */
package gs.envios.app.db;

import gs.envios.app.model.TrackingEvent;
import gs.envios.core.model.TrackResult;

import java.util.Date;
import java.util.List;

public interface TrackDataStore {

    int[] countNewEvents(boolean onlyFinalized);

    long addEvent(long codeId, long eventId, Date date, String description);

    List<TrackingEvent> getActiveEvents(long codeId);

    TrackingEvent getEvent(long id);

    Date getCreated(long codeId);

    Date getLastTracked(long codeId);

    List<TrackingEvent> getEvents(long codeId);

    int markEventsRead(long codeId);

    boolean saveResults(long codeId, TrackResult[] results);

    boolean deleteManualEvent(long codeId, long eventId);
}
