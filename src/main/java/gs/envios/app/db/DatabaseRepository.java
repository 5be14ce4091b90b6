/*
 * Repository implementation that keeps the injected SQLite helper and defines no operations.
 */
package gs.envios.app.db;

import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;

public class DatabaseRepository implements Repository {

	private final SQLiteOpenHelper helper;
	
	@Inject
	public DatabaseRepository(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
}
