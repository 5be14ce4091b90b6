/*
 * Keeps tracked codes in the SQLite "codes" table through an injected SQLiteOpenHelper, turning
 * rows into Code objects with readCode and writing them with ContentValues. Reads open a readable
 * database and close each cursor with try-with-resources, while writes open a writable one.
 * Several writes send a local broadcast from a finally block, so listeners hear of the attempt
 * even when the SQL call throws. setUpdated sends no broadcast, savePositions sends one only when
 * a row changed, and setArchived sends one only when it writes. Both insert overloads go through
 * saveCodeInternal, which also passes each save to the logger.
 */
package gs.envios.app.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import gs.envios.app.ServiceRegistry;
import gs.envios.app.model.Code;
import gs.envios.app.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeRepositoryImpl implements CodeDao {

    /**
     * Columns read by readCode, which looks each one up with getColumnIndexOrThrow, so a name
     * dropped from here makes readCode throw IllegalArgumentException.
     */
    private static final String[] projection = {
            "_id",
            "name",
            "code",
            "code_extras",
            "codeHint",
            "service",
            "finalized",
            "failed",
            "archived",
            "position",
            "origin",
            "destination",
            "notes",
            "reported_times",
            "created",
            "updated",
            "lastTracked"
    };

    private static final String[] idProjection = {
            "_id"
    };

    /**
     * The "count" alias is the column name that countByService reads back.
     */
    private static final String[] countColumns = {
            "service",
            "count(*) as count"
    };

    /**
     * The single column setArchived reads before deciding whether to write.
     */
    private static final String[] archivedProjection = {"archived"};

    private final SQLiteOpenHelper dbHelper;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Receives logCodeStored after every saveCodeInternal call, including ones that fail.
     */
    private final Logger codeListener;

    @Inject
    public CodeRepositoryImpl(final SQLiteOpenHelper dbHelper, final Logger codeListener, LocalBroadcastManager broadcastManager) {
        this.dbHelper = dbHelper;
        this.broadcastManager = broadcastManager;
        this.codeListener = codeListener;
    }

    /**
     * Reads the row at the cursor's current position. Integer flag columns are true when nonzero,
     * and null date columns stay null. Values are passed to the Code constructor positionally, so
     * their order must match it.
     */
    private Code readCode(Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        final String[] codeExtras = CursorHelper.readStringArray(cursor, "code_extras");
        final String codeHint = cursor.getString(cursor.getColumnIndexOrThrow("codeHint"));
        final String service = cursor.getString(cursor.getColumnIndexOrThrow("service"));
        final boolean finalized = cursor.getInt(cursor.getColumnIndexOrThrow("finalized")) != 0;
        final boolean failed = cursor.getInt(cursor.getColumnIndexOrThrow("failed")) != 0;
        final boolean archived = cursor.getInt(cursor.getColumnIndexOrThrow("archived")) != 0;
        final int position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
        final String origin = cursor.getString(cursor.getColumnIndexOrThrow("origin"));
        final String destination = cursor.getString(cursor.getColumnIndexOrThrow("destination"));
        final String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
        final int reportedTimes = cursor.getInt(cursor.getColumnIndexOrThrow("reported_times"));
        final Date created = CursorHelper.readDate(cursor, "created");
        final Date updated = CursorHelper.readDate(cursor, "updated");
        final Date lastTracked = CursorHelper.readDate(cursor, "lastTracked");
        return new Code(id, name, code, codeExtras, codeHint, service, finalized, failed, archived, position, origin, destination, notes, reportedTimes, created, updated, lastTracked);
    }

    @Override
    public Code findById(long id) {
        final String selection = "_id = ?";
        final String[] selectionArgs = { String.valueOf(id) };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("codes", projection, selection, selectionArgs, null, null, null)) {
            // Returns the first matching row, or null when no row has this id.
            if (cursor.moveToNext())
                return readCode(cursor);
            return null;
        }
    }

    @Override
    public List<Code> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A distinct query with no ORDER BY, so the list follows whatever order SQLite returns.
        try (Cursor cursor = db.query(true, "codes", projection, null, null, null, null, null, null)) {
            List<Code> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                list.add(readCode(cursor));
            return list;
        }
    }

    @Override
    public Map<String, Integer> countByService() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String selection = "archived = ?";
        final String[] selectionArgs = {String.valueOf(0)};
        final String groupBy = "service";
        // Only unarchived rows are counted, grouped by the exact stored service value.
        try (Cursor cursor = db.query("codes", countColumns, selection, selectionArgs, groupBy, null, null)) {
            Map<String, Integer> map = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final String serviceWithPriority = cursor.getString(cursor.getColumnIndexOrThrow("service"));
                // Several stored service values can map to the same key here. That is why the map
                // is merged below rather than assigned.
                final String service = ServiceRegistry.extractPrefix(serviceWithPriority);
                final int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                // Counts of service variants sharing a prefix are summed
                Integer existing = map.put(service, count);
                if (existing != null)
                    map.put(service, count + existing);
            }
            return map;
        }
    }

    @Override
    public List<Code> getByArchived(boolean archived) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // archived=true becomes "archived != 0" and false becomes "archived = 0", so any nonzero
        // flag counts as archived.
        final String selection = "archived " + (archived ? "!=" : "=") + " ?";
        final String[] selectionArgs = {String.valueOf(0)};
        // Rows are sorted by ascending position, and rows that share a position show the newest id
        // first.
        final String orderBy = "position, _id DESC";
        try (Cursor cursor = db.query("codes", projection, selection, selectionArgs, null, null, orderBy)) {
            List<Code> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                list.add(readCode(cursor));
            return list;
        }
    }

    // Matches the service itself or any of its "<service>-..." variants
    private Cursor queryByCodeAndService(final String codeKey, final String service, final String[] projection) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String selection = "code = ? and ( service = ? or service like ? )";
        // For service "abc" the LIKE pattern is "abc-%", which matches "abc" and "abc-2" but not
        // "abcd".
        final String[] selectionArgs = {codeKey, service, service + "-"+"%"};
        return db.query("codes", projection, selection, selectionArgs, null, null, null);
    }

    @Override
    public Code findByCodeAndService(String codeKey, String service) {
        try (Cursor cursor = queryByCodeAndService(codeKey, service, projection)) {
            // When several rows match, only the first one the query returns is used.
            if (cursor.moveToNext()) {
                return readCode(cursor);
            } else {
                return null;
            }
        }
    }

    @Override
    public long insert(long id, String name, String codeKey, String[] codeExtras, String service, String notes) {
        long now = System.currentTimeMillis();
        return saveCodeInternal(id, name, codeKey, codeExtras, service, null, null, notes, null, now, false);
    }

    @Override
    public long insert(long id, String name, String codeKey, String[] codeExtras, String service, boolean archived, int position, String notes, long created, long updated) {
        // The silent flag is true, so receivers of the meta-changed broadcast can tell this path
        // apart.
        return saveCodeInternal(id, name, codeKey, codeExtras, service, archived, position, notes, created, updated, true);
    }

    // Inserts a new code when id is -1, otherwise updates the existing one
    private long saveCodeInternal(long id, String name, String codeKey, String[] codeExtras, String service, Boolean archived, Integer position, String notes, Long created, long updated, boolean silent) {
        // codeId starts at the given id, so if insertOrThrow throws, the finally block broadcasts
        // that id, which is -1 for a new code.
        long codeId = id;
        try {
            // The capacity is only an initial size, because ContentValues grows as needed.
            final ContentValues values = new ContentValues(11);
            values.put("name", name);
            values.put("code", codeKey);
            CursorHelper.putStringArray(values, "code_extras", codeExtras);
            // codeHint is reset to null on every insert and every update.
            values.putNull("codeHint");
            values.put("service", service);
            values.put("updated", updated);
            values.put("notes", notes);
            if (id == -1) {
                values.put("archived", archived != null ? archived : false);
                values.put("position", position != null ? position : 0);
                // created is clamped so it is never later than updated. With created=500 and
                // updated=300, 300 is stored.
                values.put("created", created != null ? Math.min(created, updated) : updated);
                values.put("finalized", 0);
                values.put("failed", 0);
                values.put("reported_times", 0);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // insertOrThrow throws on failure instead of returning -1, so a returned id is
                // always the new row's id.
                codeId = db.insertOrThrow("codes", null, values);
                return codeId;
            } else {
                boolean updatedAny;
                // On update, archived and position change only when given. Null keeps the stored
                // values.
                if (archived != null) {
                    values.put("archived", archived);
                }
                if (position != null) {
                    values.put("position", position);
                }
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                final String whereClause = "_id = ?";
                final String[] whereArgs = {String.valueOf(id)};
                updatedAny = db.update("codes", values, whereClause, whereArgs) > 0;
                // Returns -1 when no row had this id. The broadcast still carries the given id.
                return updatedAny ? id : -1;
            }
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_META_CHANGED").putExtra("codeId", codeId).putExtra("silent", silent));
            codeListener.logCodeStored(service, codeKey);
        }
    }

    /**
     * Changes only the timestamp and sends no broadcast.
     */
    @Override
    public boolean setUpdated(long id, long updated) {
        final ContentValues values = new ContentValues(1);
        values.put("updated", updated);
        final String whereClause = "_id = ?";
        final String[] whereArgs = {String.valueOf(id)};
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("codes", values, whereClause, whereArgs) > 0;
    }

    @Override
    public boolean incrementReportedTimes(long id) {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // execSQL does not report how many rows changed, so this returns true even when no row
            // has the id. It fails only by throwing.
            String query = "UPDATE codes SET reported_times = reported_times + 1 WHERE _id = ?";
            String[] bindArgs = {String.valueOf(id)};
            db.execSQL(query, bindArgs);
            return true;
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED").putExtra("codeId", id));
        }
    }

    @Override
    public boolean delete(long id) {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final String whereClause = "_id = ?";
            final String[] whereArgs = { String.valueOf(id) };
            // True only if a row was removed. The deleted broadcast is sent whether or not one
            // was.
            return db.delete("codes", whereClause, whereArgs) > 0;
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_DELETED").putExtra("codeId", id));
        }
    }

    @Override
    public int savePositions(long[] ids) {
        ContentValues values = new ContentValues(2);
        int count = 0;
        for (int i = 0; i < ids.length; ++i) {
            // The same ContentValues is reused, and put replaces the previous iteration's values.
            // updated is read on every pass, so rows can get slightly different timestamps.
            values.put("position", i);
            values.put("updated", System.currentTimeMillis());
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final String whereClause = "_id = ?";
            final String[] whereArgs = { String.valueOf(ids[i]) };
            count += db.update("codes", values, whereClause, whereArgs);
        }
        if (count > 0)
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_POSITION_CHANGED"));
        return count;
    }

    @Override
    public boolean setFinalized(long id, boolean finalized) {
        try {
            final ContentValues values = new ContentValues(1);
            // The boolean is stored as an integer that readCode turns back into a flag with != 0.
            values.put("finalized", finalized);
            final String whereClause = "_id = ?";
            final String[] whereArgs = {String.valueOf(id)};
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.update("codes", values, whereClause, whereArgs) > 0;
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED").putExtra("codeId", id));
        }
    }

    @Override
    public boolean setFailed(long id, boolean failed) {
        try {
            final ContentValues values = new ContentValues(1);
            values.put("failed", failed);
            final String whereClause = "_id = ?";
            final String[] whereArgs = {String.valueOf(id)};
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Same shape as setFinalized: true only if the row exists, and a content-changed
            // broadcast is sent either way.
            return db.update("codes", values, whereClause, whereArgs) > 0;
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED").putExtra("codeId", id));
        }
    }

    @Override
    public boolean setArchived(long id, boolean archived) {
        {
            final String selection = "_id = ?";
            final String[] selectionArgs = {String.valueOf(id)};
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            try (Cursor cursor = db.query("codes", archivedProjection, selection, selectionArgs, null, null, null)) {
                // Only writes when the stored archived flag differs from the requested one
                if (cursor.moveToNext() && ((cursor.getInt(cursor.getColumnIndexOrThrow("archived")) != 0) != archived)) {
                    try {
                        final ContentValues values = new ContentValues(2);
                        values.put("archived", archived);
                        values.put("updated", System.currentTimeMillis());
                        final SQLiteDatabase dbw = dbHelper.getWritableDatabase();
                        final String whereClause = "_id = ?";
                        // selectionArgs from the read is reused here, because both statements
                        // filter on the same id.
                        return dbw.update("codes", values, whereClause, selectionArgs) > 0;
                    } finally {
                        // Unlike saveCodeInternal, this meta-changed broadcast carries no silent
                        // extra.
                        broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_META_CHANGED").putExtra("codeId", id));
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean updateDetails(long id, String service, String codeHint, String origin, String destination) {
        try {
            final ContentValues values = new ContentValues(5);
            // service and codeHint are kept when null. Origin and destination are always written,
            // so null clears them.
            if (service != null)
                values.put("service", service);
            if (codeHint != null)
                values.put("codeHint", codeHint);
            values.put("origin", origin);
            values.put("destination", destination);
            // Every call stamps lastTracked with the current time, even if no details changed.
            values.put("lastTracked", System.currentTimeMillis());
            final String whereClause = "_id = ?";
            final String[] whereArgs = { String.valueOf(id) };
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.update("codes", values, whereClause, whereArgs) > 0;
        } finally {
            broadcastManager.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED").putExtra("codeId", id));
        }
    }
}
