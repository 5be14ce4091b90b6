/*
 * Carries one stored tracking code with its carrier, status flags, route, notes and timestamps as
 * public final fields. getName and getTitle choose what to display, falling back to the entered
 * code when the label or the carrier's hint is blank. Equality and hashing use the database id
 * only. Two snapshots of the same row, taken before and after an edit, are therefore equal.
 */
package gs.envios.app.model;

import gs.util.lang.StringUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * Immutable row of the codes table, one field per column. Identity rests on id alone.
 */
public class Code {

    public final long id;
    /** The user's label, may be blank. */
    public final String name;
    /** The code as the user entered it. */
    public final String code;
    /**
     * Extra values a carrier needs beside the code, such as a postcode at index 0; the array is
     * kept as passed in.
     */
    public final String[] codeExtras;
    /** The code as the carrier reported it, if it differs. */
    public final String codeHint;
    public final String service;
    public final boolean finalized;
    public final boolean failed;
    public final boolean archived;
    public final int position;
    public final String origin;
    public final String destination;
    public final String notes;
    public final int reportedTimes;
    public final Date created;
    public final Date updated;
    public final Date lastTracked;

    public Code(long id, String name, String code, String[] codeExtras, String codeHint, String service,
                boolean finalized, boolean failed, boolean archived, int position, String origin,
                String destination, String notes, int reportedTimes, Date created, Date updated,
                Date lastTracked) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.codeExtras = codeExtras;
        this.codeHint = codeHint;
        this.service = service;
        this.finalized = finalized;
        this.failed = failed;
        this.archived = archived;
        this.position = position;
        this.origin = origin;
        this.destination = destination;
        this.notes = notes;
        this.reportedTimes = reportedTimes;
        this.created = created;
        this.updated = updated;
        this.lastTracked = lastTracked;
    }

    /** The name, or the code when the name is blank. */
    public String getName() {
        return StringUtils.isBlank(name) ? code : name;
    }

    /** The code as the carrier knows it: the hint when set, else the code. */
    public String getTitle() {
        return StringUtils.isBlank(codeHint) ? code : codeHint;
    }

    @Override
    public boolean equals(Object obj) {
        // Other fields are ignored, so a Code in a set or map is found by id even after its row
        // changed.
        return obj == this || obj instanceof Code && ((Code) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, giving the same value as Long.hashCode; for
        // example, id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Lists only the identifying and tracking fields, not the flags, notes or dates.
        return "Code{id=" + id + ", name=" + name + ", code=" + code
                + ", codeExtras=" + Arrays.toString(codeExtras) + ", service=" + service + "}";
    }
}
