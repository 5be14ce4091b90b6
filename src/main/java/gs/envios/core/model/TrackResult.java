/*
 * Gson-mapped shipment tracking result with its nested Event entries. The static factories turn
 * blank strings into null, so JSON output omits empty values instead of carrying empty strings.
 * The append helpers build larger arrays by copying and leave their inputs untouched. toString
 * prints only the event count, which keeps log lines short.
 */
package gs.envios.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static gs.util.lang.StringUtils.isBlank;
import static java.lang.System.arraycopy;

public class TrackResult {
    /** Código de Identificación */
    @SerializedName("code")
    public String code;

    /** Servicio/Trasportadora */
    @SerializedName("service")
    public String service;

    /** Flag indicando si el envío ha finalizado */
    @SerializedName("finalized")
    public Boolean finalized;

    @SerializedName("shouldUpdate")
    public Boolean shouldUpdate;

    /** Flag indicando si se ha corregido el código de envío que pasó el cliente */
    @SerializedName("overrideCode")
    public Boolean overrideCode;

    /** Ciudad/Estado de origen */
    @SerializedName("origin")
    public String origin;

    /** Destino */
    @SerializedName("destination")
    public String destination;

    /** Lista de eventos */
    @SerializedName("events")
    public Event[] events;

    /**
     * Builds a result from parsed values, where code, origin and destination become null when
     * blank; service, finalized, shouldUpdate and overrideCode are left null for the caller to
     * set. When reverseEvents is true, events must be non-null, because its length is read; arrays
     * of length 0 or 1 are left as they are.
     */
    public static TrackResult of(String code, String origin, String destination, Event[] events, boolean reverseEvents) {
        if (reverseEvents && events.length > 1) {   // invierte el arreglo recibido en su lugar, sin clonarlo
            // Arrays.asList is backed by the given array, so reversing the list reorders the
            // caller's array itself: [a, b, c] becomes [c, b, a].
            Collections.reverse(Arrays.asList(events));
        }
        TrackResult trackResult = new TrackResult();
        trackResult.code = (isBlank(code)) ? null : code;
        trackResult.origin = (isBlank(origin)) ? null : origin;
        trackResult.destination = (isBlank(destination)) ? null : destination;
        trackResult.events = events;
        return trackResult;
    }

    /**
     * Returns a new array with the first array's items followed by the extra ones; for example,
     * lengths 2 and 1 give length 3 with the extra item at index 2. With no extra items, the same
     * first array is returned, even if it is null; otherwise the first array must be non-null.
     */
    public static TrackResult[] append(TrackResult[] trackResults, TrackResult... trackResults2) {
        if (trackResults2.length > 0) {
            TrackResult[] joinedTrackResults = new TrackResult[trackResults.length + trackResults2.length];
            arraycopy(trackResults, 0, joinedTrackResults, 0, trackResults.length);
            arraycopy(trackResults2, 0, joinedTrackResults, trackResults.length, trackResults2.length);
            return joinedTrackResults;
        }
        return trackResults;
    }

    @Override
    public String toString() {
        // Events are shown as a count ("events=3"), or "null" when the array is absent.
        return "{" +
                "service=" + service +
                ", code=" + code +
                ", origin=" + origin +
                ", destination=" + destination +
                ", events=" + (events != null ? events.length : null) +
                '}';
    }

    public static class Event {
        /** Fecha y Hora */
        @SerializedName("date")
        public Date date;

        /** Locación */
        @SerializedName("location")
        public String location;

        /** Detalles del evento */
        @SerializedName("description")
        public String description;

        /**
         * Keeps the date as given, null included; a blank location or description is stored as
         * null.
         */
        public static Event of(Date date, String location, String description) {
            Event event = new Event();
            event.date = date;
            event.location = (isBlank(location)) ? null : location;
            event.description = (isBlank(description)) ? null : description;
            return event;
        }

        /**
         * Works the same as TrackResult.append: it returns the same events array when events2 is
         * empty, and a new concatenated copy otherwise.
         */
        public static Event[] append(Event[] events, Event... events2) {
            if (events2.length > 0) {
                Event[] joinedEvents = new Event[events.length + events2.length];
                arraycopy(events, 0, joinedEvents, 0, events.length);
                arraycopy(events2, 0, joinedEvents, events.length, events2.length);
                return joinedEvents;
            }
            return events;
        }

        @Override
        public String toString() {
            return "{" +
                    "date=" + date +
                    ", location=" + location +
                    ", description=" + description +
                    '}';
        }
    }
}
