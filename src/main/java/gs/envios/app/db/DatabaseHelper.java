/*
 * Creates and migrates the app's SQLite schema: a codes table of tracked items, an events table of
 * their tracking events tied to codes by a cascading foreign key, and imported_codes, keyed by
 * provider and external id. A fresh install gets the current schema, version 17, straight from
 * onCreate. Older files are stepped up one version at a time by onUpgrade, each step inside its
 * own transaction. onOpen turns on foreign key enforcement for every connection so that the
 * cascade applies.
 */
package gs.envios.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;

import gs.envios.app.ww.R;
import gs.util.AppUtils;
import gs.util.lang.StringUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Used both to open the file and to show a toast during upgrades.
	 */
	private final Context context;
	
	@Inject
	public DatabaseHelper(Context context) {
		// The upgrade loop runs one case for each stored version up to 16. Raising this number
		// without adding a matching case only advances the counter and changes no tables.
		super(context, "database.db", null, 17);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE codes( " +
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT NULL, " +
			"service TEXT NOT NULL, " +
			"code TEXT NOT NULL, " +
			"code_extras TEXT NULL, " +
			"codeHint TEXT NULL, " +
			"position INTEGER NOT NULL, " +
			"finalized INTEGER NOT NULL, " +
			"failed INTEGER NOT NULL, " +
			"archived INTEGER NOT NULL, " +
			"reported_times INTEGER NOT NULL, " +
			"origin TEXT NULL, " +
			"destination TEXT NULL, " +
			"notes TEXT NULL, " +
			"created DATETIME NOT NULL, " +
			"updated DATETIME NOT NULL, " +
			"lastTracked DATETIME NULL " +
		")");
		// Lets lists ordered by position, and by newest _id within a position, be read from the
		// index instead of being sorted.
		db.execSQL("CREATE INDEX IDX_CODES_POSITIONS ON codes(position, _id DESC )");
		// Deleting a code removes its events through the cascade, but only while foreign keys are
		// enabled in onOpen.
		db.execSQL("CREATE TABLE events( " +
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"code_id INTEGER NOT NULL," +
			"code_internal TEXT NULL, " +
			"new INTEGER NOT NULL, " +
			"date DATETIME NULL, " +
			"location TEXT NULL, " +
			"description TEXT NULL, " +
			"old_location TEXT NULL, " +
			"old_description TEXT NULL, " +
			"manual INTEGER NOT NULL, " +
			" FOREIGN KEY (code_id) REFERENCES codes(_id) ON DELETE CASCADE" +
		")");
		// The composite key lets the same external id appear once per provider; inserting the same
		// pair twice fails.
		db.execSQL("CREATE TABLE imported_codes(" +
			" provider TEXT NOT NULL," +
			"code_id TEXT NOT NULL," +
			"PRIMARY KEY(provider,code_id)" +
		")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each pass applies the step for exactly one version, so a file at version 12 opened with
		// 17 runs cases 12 through 16 in order. Versions with no case, such as 0 or 1, only
		// advance the counter.
		while (oldVersion < newVersion) {
			// The toast is shown once per step, not once per upgrade.
			AppUtils.showToastRes(context, R.string.msg_updating_database);
			// If a statement throws, setTransactionSuccessful is skipped and endTransaction rolls
			// this step back. The exception then leaves the loop before oldVersion is incremented.
			db.beginTransaction();
			try {
				switch (oldVersion) {
					case 2:
						db.execSQL("ALTER TABLE codes ADD COLUMN failed INTEGER NOT NULL DEFAULT 0");
						db.execSQL("DROP INDEX IDX_CODES_POSITIONS");
						db.execSQL("CREATE INDEX IDX_CODES_POSITIONS ON codes(position, _id DESC )");
						// SQLite can't change column types in place, so the table is renamed,
						// recreated and refilled. SELECT * copies by position, so the old table
						// must have the same seven columns in the same order.
						db.execSQL("ALTER TABLE events RENAME TO tmp_events");
						db.execSQL("CREATE TABLE events( " +
							"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
							"code_id INTEGER NOT NULL," +
							"code_internal INTEGER NULL, " +
							"new INTEGER NOT NULL, " +
							"date DATETIME NULL, " +
							"location INTEGER NULL, " +
							"description TEXT NULL, " +
							" FOREIGN KEY (code_id) REFERENCES codes(_id) ON DELETE CASCADE" +
						")");
						db.execSQL("INSERT INTO events SELECT * FROM tmp_events");
						db.execSQL("DROP TABLE tmp_events");
						break;
					case 3:
						db.execSQL("ALTER TABLE codes ADD COLUMN archived INTEGER NOT NULL DEFAULT 0");
						break;
					case 4:
						db.execSQL("ALTER TABLE codes ADD COLUMN origin TEXT NULL");
						db.execSQL("ALTER TABLE codes ADD COLUMN destination TEXT NULL");
						break;
					case 5:
						db.execSQL("ALTER TABLE codes ADD COLUMN updated DATETIME NULL");
						break;
					case 6:
						db.execSQL("ALTER TABLE codes ADD COLUMN lastEvent DATETIME NULL");
						db.execSQL("UPDATE codes SET lastEvent = updated");
						break;
					case 7:
						db.execSQL("ALTER TABLE codes ADD COLUMN finalized INTEGER NOT NULL DEFAULT 0");
						// DEFAULT 0 lets existing rows satisfy NOT NULL until the UPDATE below
						// fills them.
						db.execSQL("ALTER TABLE codes ADD COLUMN created DATETIME NOT NULL DEFAULT 0");
						// Uses the earliest event date of the code, else its updated time, else
						// the current time in milliseconds. A code with no events and a null
						// updated gets the migration time.
						db.execSQL("UPDATE codes SET created = IFNULL(IFNULL( ( SELECT MIN(date) FROM events e WHERE e.code_id = codes._id ), updated), ?)", new Object[] {
							System.currentTimeMillis(),
						});
						break;
					case 8:
						db.execSQL("ALTER TABLE codes ADD COLUMN notes DATETIME NULL");
						break;
					case 9:
						db.execSQL("CREATE TABLE meli_shippings( " +
							"_id INTEGER NOT NULL PRIMARY KEY)");
						break;
					case 10:
						db.execSQL("CREATE TABLE imported_codes(" +
							" provider TEXT NOT NULL," +
							"code_id TEXT NOT NULL," +
							"PRIMARY KEY(provider,code_id)" +
						")");
						// Every moved row gets the same fixed provider name and keeps its _id as
						// code_id.
						db.execSQL("INSERT INTO imported_codes SELECT 'meli', _id FROM meli_shippings");
						db.execSQL("DROP TABLE meli_shippings");
						break;
					case 11:
						// IF EXISTS lets this step run on a file where the index is absent.
						db.execSQL("DROP INDEX IF EXISTS IDX_CODES_POSITIONS");
						db.execSQL("ALTER TABLE codes RENAME TO tmp_codes");
						db.execSQL("ALTER TABLE events RENAME TO tmp_events");
						db.execSQL("CREATE TABLE codes( " +
							"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
							"name TEXT NULL, " +
							"service TEXT NOT NULL, " +
							"code TEXT NOT NULL, " +
							"position INTEGER NOT NULL, " +
							"finalized INTEGER NOT NULL, " +
							"failed INTEGER NOT NULL, " +
							"archived INTEGER NOT NULL, " +
							"origin TEXT NULL, " +
							"destination TEXT NULL, " +
							"notes TEXT NULL, " +
							"created DATETIME NOT NULL, " +
							"updated DATETIME NOT NULL, " +
							"lastTracked DATETIME NULL " +
						")");
						db.execSQL("CREATE INDEX IDX_CODES_POSITIONS ON codes(position, _id DESC )");
						db.execSQL("CREATE TABLE events( " +
							"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
							"code_id INTEGER NOT NULL," +
							"code_internal TEXT NULL, " +
							"new INTEGER NOT NULL, " +
							"date DATETIME NULL, " +
							"location TEXT NULL, " +
							"description TEXT NULL, " +
							" FOREIGN KEY (code_id) REFERENCES codes(_id) ON DELETE CASCADE" +
						")");
						// The new codes table declares these columns NOT NULL, but earlier steps
						// may have left NULLs; case 5, for example, added updated as nullable.
						// They are set to 0 first, or the INSERT below would fail on the
						// constraint.
						db.execSQL("UPDATE tmp_codes SET failed = 0 WHERE failed IS NULL");
						db.execSQL("UPDATE tmp_codes SET archived = 0 WHERE archived IS NULL");
						db.execSQL("UPDATE tmp_codes SET finalized = 0 WHERE finalized IS NULL");
						db.execSQL("UPDATE tmp_codes SET created = 0 WHERE created IS NULL");
						db.execSQL("UPDATE tmp_codes SET updated = 0 WHERE updated IS NULL");
						// Columns are copied by position. The last one selected, lastEvent, lands
						// in the new lastTracked column, and columns not listed here are dropped.
						db.execSQL("INSERT INTO codes SELECT " + StringUtils.join(", ",
							"_id",
							"name",
							"service",
							"code",
							"position",
							"finalized",
							"failed",
							"archived",
							"origin",
							"destination",
							"notes",
							"created",
							"updated",
							"lastEvent"
						) + " FROM tmp_codes");
						// The copied rows keep their _id values, so the code_id of each event
						// still matches its code.
						db.execSQL("INSERT INTO events SELECT * FROM tmp_events");
						db.execSQL("DROP TABLE tmp_events");
						db.execSQL("DROP TABLE tmp_codes");
						break;
					case 12:
						db.execSQL("ALTER TABLE events RENAME TO tmp_events");
						db.execSQL("CREATE TABLE events( " +
							"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
							"code_id INTEGER NOT NULL," +
							"code_internal TEXT NULL, " +
							"new INTEGER NOT NULL, " +
							"date DATETIME NULL, " +
							"location TEXT NULL, " +
							"description TEXT NULL, " +
							"old_location TEXT NULL, " +
							"old_description TEXT NULL, " +
							" FOREIGN KEY (code_id) REFERENCES codes(_id) ON DELETE CASCADE" +
						")");
						// Existing rows get NULL in the two added columns, so they carry no
						// previous location or description.
						db.execSQL("INSERT INTO events SELECT " + ( // insert into NEW table from OLD one
							StringUtils.join(", ",
								"_id",
								"code_id",
								"code_internal",
								"new",
								"date",
								"location",
								"description"
							) + ", NULL, NULL" ) + " FROM tmp_events");
						db.execSQL("DROP TABLE tmp_events");
						break;
					case 13:
						db.execSQL("ALTER TABLE codes ADD COLUMN codeHint TEXT NULL");
						break;
					case 14:
						db.execSQL("ALTER TABLE codes ADD COLUMN code_extras TEXT NULL");
						break;
					case 15:
						// DEFAULT 0 marks every existing event as not manual, so saveResults still
						// reconciles them.
						db.execSQL("ALTER TABLE events ADD COLUMN manual INTEGER NOT NULL DEFAULT 0");
						break;
					case 16:
						db.execSQL("ALTER TABLE codes ADD COLUMN reported_times INTEGER NOT NULL DEFAULT 0");
						break;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			oldVersion++;
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key enforcement off for each connection by default. Without this
		// line, the ON DELETE CASCADE from events to codes would not fire.
		db.execSQL("PRAGMA foreign_keys = ON");
	}
}
