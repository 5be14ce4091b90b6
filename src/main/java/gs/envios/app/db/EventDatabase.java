/*
 * Stores and reads the tracking events of codes in the events table as the TrackDataStore. Reads
 * map each row through readEvent into a TrackingEvent. Writes come from saveResults, which
 * reconciles fetched results with stored events, or from events entered by hand through addEvent
 * and deleteManualEvent. Those three send a local broadcast with the code id, and saveResults also
 * passes route details to the CodeDao. Events stay flagged new until markEventsRead clears the
 * flag and the change markers for a code.
 */
package gs.envios.app.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.inject.Inject;

import gs.envios.app.model.TrackingEvent;
import gs.envios.core.model.TrackResult;
import gs.util.CompareUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDatabase implements TrackDataStore {

	private final SQLiteOpenHelper dbHelper;
	private final android.support.v4.content.LocalBroadcastManager broadcaster;
	private final CodeDao tracker;
	
	/**
	 * Shared by every event query. readEvent looks columns up by name, so order here doesn't
	 * matter, but each name must exist or getColumnIndexOrThrow throws.
	 */
	private static final String[] columns = new String[] {
		"_id", "code_id", "code_internal", "new", "date", "location", "description", "old_location", "old_description", "manual",
	};
	
	private static final String[] dateColumns = new String[] {
		"date",
	};

	/**
	 * Clears both change markers and the new flag. markEventsRead applies it to every event of a
	 * code.
	 */
	private static final ContentValues resetValues = new ContentValues(3);
	
	static {
		resetValues.putNull("old_location");
		resetValues.putNull("old_description");
		resetValues.put("new", false);
	}
	
	@Inject
	public EventDatabase(SQLiteOpenHelper dbHelper, CodeDao tracker, android.support.v4.content.LocalBroadcastManager broadcaster) {
		this.dbHelper = dbHelper;
		this.broadcaster = broadcaster;
		this.tracker = tracker;
	}
	
	/**
	 * The cursor must be on a row and include every name in columns. Integer flags read as true
	 * for any non-zero value.
	 */
	private TrackingEvent readEvent(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		long codeId = cursor.getLong(cursor.getColumnIndexOrThrow("code_id"));
		String code = cursor.getString(cursor.getColumnIndexOrThrow("code_internal"));
		boolean isNew = cursor.getInt(cursor.getColumnIndexOrThrow("new")) != 0;
		Date date = CursorHelper.readDate(cursor, "date");
		String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
		String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		String oldLocation = cursor.getString(cursor.getColumnIndexOrThrow("old_location"));
		String oldDescription = cursor.getString(cursor.getColumnIndexOrThrow("old_description"));
		boolean manual = cursor.getInt(cursor.getColumnIndexOrThrow("manual")) != 0;
		return new TrackingEvent(id, codeId, code, isNew, date, location, description, oldLocation, oldDescription, manual);
	}
	
	@Override
	public List<TrackingEvent> getEvents(long codeId) {
		try (Cursor cursor = dbHelper.getReadableDatabase().query("events", columns, "code_id = ?", new String[] {
			String.valueOf(codeId)
		}, null, null, null)) {
			List<TrackingEvent> list = new ArrayList<TrackingEvent>(cursor.getCount());
			while (cursor.moveToNext()) {
				list.add(readEvent(cursor));
			}
			return list;
		}
	}
	
	@Override
	public List<TrackingEvent> getActiveEvents(long codeId) {
		try (Cursor cursor = dbHelper.getReadableDatabase().query("events", columns, "code_id = ? and new != 0", new String[] {
			String.valueOf(codeId)
		}, null, null, null)) {
			List<TrackingEvent> list = new ArrayList<TrackingEvent>(cursor.getCount());
			while (cursor.moveToNext()) {
				list.add(readEvent(cursor));
			}
			return list;
		}
	}
	
	@Override
	public TrackingEvent getEvent(long codeId) {
		try (Cursor cursor = dbHelper.getReadableDatabase().query("events", columns, "code_id = ?", new String[] {
			String.valueOf(codeId)
		}, null, null, "case when date is null then 1 else 0 end, case when new <> 0 then 0 else 1 end, _id desc", String.valueOf(1))) {
			return cursor.moveToNext() ? readEvent(cursor):null;
		}
	}

	@Override
	public Date getCreated(long codeId) {
		return queryDate(codeId, false);
	}
	
	@Override
	public Date getLastTracked(long codeId) {
		return queryDate(codeId, true);
	}

	/**
	 * Reads the date of the event with the lowest _id when ascending is true, otherwise the
	 * highest, skipping undated events. Returns null when no event is dated. getCreated passes
	 * false and getLastTracked passes true.
	 */
	private Date queryDate(long codeId, boolean ascending) {
		try (Cursor cursor = dbHelper.getReadableDatabase().query("events", dateColumns, "code_id = ? and date is not null", new String[] {
			String.valueOf(codeId)
		}, null, null, ascending ? "_id":"_id desc", String.valueOf(1))) {
			return cursor.moveToNext() ? CursorHelper.readDate(cursor, "date"):null;
		}
	}

	@Override
	public int[] countNewEvents(boolean onlyFinalized) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query;
		if (onlyFinalized) {
			query = "select count(distinct e.code_id), count(e._id) from events e join codes c on c._id = e.code_id where e.new <> 0 and c.archived = 0 and c.finalized <> 0";
		} else {
			query = "select count(distinct e.code_id), count(e._id) from events e join codes c on c._id = e.code_id where e.new <> 0 and c.archived = 0";
		}
		try (Cursor cursor = db.rawQuery(query, null)) {
			if (cursor.moveToNext()) {
				return new int[] {
					cursor.getInt(0),
					cursor.getInt(1),
				};
			}
		}
		// Fallback when the query returns no row: {0, 0}.
		return new int[2];
	}
	
	@Override
	public boolean saveResults(long codeId, TrackResult[] results) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The cursor is opened before the transaction and walked in step with the incoming events.
		try (Cursor cursor = db.query("events", columns, "code_id = ? and manual = 0", new String[] {
				String.valueOf(codeId)
			}, null, null, null)) {
			boolean updated = false;
			db.beginTransaction();
			try {
				int i = 0;
				ContentValues values = new ContentValues(9);
				for (TrackResult result : results) {
					for (TrackResult.Event event : result.events) {
						// Clearing the values for each event keeps old_location, old_description
						// and new from carrying over from the previous row.
						values.clear();
						values.put("code_internal", result.code);
						values.put("date", event.date != null ? Long.valueOf(event.date.getTime()):null);
						values.put("location", event.location);
						values.put("description", event.description);
						values.put("manual", false);
						if (cursor.moveToNext()) {
							long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							TrackingEvent existing = readEvent(cursor);
							// A differing internal code or date alone marks the event changed
							// without recording old values.
							boolean changed = !TextUtils.equals(result.code, existing.code) || !CompareUtils.sameDate(event.date, existing.date);
							if (!TextUtils.equals(event.location, existing.location)) {
								// Saves the previous value. When the location is unchanged, the
								// stored marker keeps whatever it held.
								values.put("old_location", existing.location);
								changed = true;
							}
							if (!TextUtils.equals(event.description, existing.description)) {
								values.put("old_description", existing.description);
								changed = true;
							}
							// Only a changed event is flagged new. An unchanged event keeps its
							// stored flag, so an event already read stays read.
							if (changed) {
								values.put("new", true);
							}
							// Counts only if a row was written and something differed, so
							// rewriting identical values adds nothing to the result.
							updated |= db.update("events", values, "_id = ?", new String[] {
								String.valueOf(id),
							}) > 0 && changed;
						} else {
							values.put("new", true);
							values.put("code_id", codeId);
							db.insertOrThrow("events", null, values);
							updated = true;
						}
					}
					// code details are taken from the first result only
					if (i == 0) {
						String overrideCode = null;
						if (result.overrideCode != null && result.overrideCode) {
							overrideCode = result.code;
						}
						// updateDetails sits before the || so it always runs.
						updated = tracker.updateDetails(codeId, result.service, overrideCode, result.origin, result.destination) || updated;
						i++;
					}
				}
				// cleanup
				while (cursor.moveToNext()) {
					db.delete("events", "_id = ?", new String[] {
						String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
					});
				}
				db.setTransactionSuccessful();
				// Sent after the transaction is marked successful but before endTransaction
				// commits it. Skipped when any earlier step throws.
				broadcaster.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_EVENTS_CHANGED").putExtra("codeId", codeId));
			} finally {
				db.endTransaction();
			}
			return updated;
		}
	}

	@Override
	public long addEvent(long codeId, long eventId, Date date, String description) {
		ContentValues values = new ContentValues(5);
		values.put("date", date != null ? Long.valueOf(date.getTime()):null);
		values.put("description", description);
		values.put("new", false);
		values.put("code_id", codeId);
		values.put("manual", true);
		try {
			if (eventId == -1) {
				// insert mode
				return dbHelper.getWritableDatabase().insertOrThrow("events", null, values);
			} else {
				//update mode
				return dbHelper.getWritableDatabase().update("events", values, "_id = ?", new String[] {
					String.valueOf(eventId)
				}) <= 0 ? -1:eventId;
			}
		} finally {
			// Sent from finally, so listeners are notified even when the write throws.
			broadcaster.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_EVENTS_CHANGED").putExtra("codeId", codeId));
		}
	}

	@Override
	public boolean deleteManualEvent(long codeId, long eventId) {
		try {
			return dbHelper.getWritableDatabase().delete("events", "code_id = ? and _id = ? and manual != 0", new String[] {
				String.valueOf(codeId),
				String.valueOf(eventId),
			}) > 0;
		} finally {
			broadcaster.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_EVENTS_CHANGED").putExtra("codeId", codeId));
		}
	}

	@Override
	public int markEventsRead(long codeId) {
		return dbHelper.getWritableDatabase().update("events", resetValues, "code_id = ?", new String[] {
			String.valueOf(codeId)
		});
	}

}
