/*
 * Holds a serializable, immutable record of one tracking event for a code. It stores the current
 * location and description and the old ones, plus new and manual flags. Identity is the id alone.
 */
package gs.envios.app.model;

import java.io.Serializable;
import java.util.Date;

public class TrackingEvent implements Serializable {

    public final long id;

    public final long codeId;

    public final String code;

    public final boolean isNew;

    public final Date date;

    public final String location;

    public final String description;

    public final String oldLocation;

    public final String oldDescription;

    public final boolean manual;

    public TrackingEvent(long id, long codeId, String code, boolean isNew, Date date, String location, String description, String oldLocation, String oldDescription, boolean manual) {

        this.id = id;
        this.codeId = codeId;
        this.code = code;
        this.isNew = isNew;
        this.date = date;
        this.location = location;
        this.description = description;
        this.oldLocation = oldLocation;
        this.oldDescription = oldDescription;
        this.manual = manual;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low 32 bits, the same result as Long.hashCode().
        // For example, id 2^32+1 gives (2^32+1) ^ 1 = 2^32, which truncates to 0.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (!(o instanceof TrackingEvent))
            return false;

        TrackingEvent tv = (TrackingEvent)o;
        // Events with the same id are equal even if all their other fields differ, which matches
        // hashCode() using only id.
        return id == tv.id;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", codeId=" + codeId + ", code=" + code + ", isNew=" + isNew + ", date=" + date +
                ", location=" + location + ", description=" + description + ", oldLocation=" + oldLocation +
                ", oldDescription=" + oldDescription + ", manual=" + manual + "}";
    }
}
