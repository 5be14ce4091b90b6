/*
 * Checks the code DAO against the app's real SQLite database, with the DAO and its open helper
 * injected from the Application. One test sets every column through insert and the update calls,
 * reads them back, overwrites the row with the editor's shorter insert and then deletes it. The
 * other test writes a version 7 database by hand, so the next query reopens it through the helper
 * and upgrades it.
 */
package gs.envios.app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import gs.envios.app.AppTest;
import gs.envios.app.Application;
import gs.envios.app.model.Code;

/** CodeRepositoryImpl over the app's own SQLite, reached through the Application's injector. */
public class CodeRepositoryTest extends AppTest {
    @Inject CodeDao codes;
    @Inject SQLiteOpenHelper helper;

    @Test
    public void everyColumnSurvivesASaveAndALoad() {
        Application.inject(this);
        // Taken before any write, so the lastTracked stamped along the way must be at least this
        // value.
        long before = System.currentTimeMillis();
        // Id -1 creates a new row and returns its id. The extras hold an empty entry and the
        // separators comma, semicolon and bar, and all of them must read back unchanged.
        long id = codes.insert(-1, "Shoes", "3SABC123", new String[] {"1234 AB", "", "a,b;c|d"}, "postNL", true, 7, "gift", 1000L, 5000L);
        assertTrue(codes.updateDetails(id, "postNL-2", "3SABC123NL", "Utrecht", "Amsterdam"));
        assertTrue(codes.setFinalized(id, true));
        assertTrue(codes.setFailed(id, true));
        assertTrue(codes.incrementReportedTimes(id));

        Code c = codes.findById(id);
        assertEquals(Arrays.asList(id, "Shoes", "3SABC123", "3SABC123NL", "postNL-2", true, true, true, 7,
                        "Utrecht", "Amsterdam", "gift", 1, 1000L, 5000L),
                Arrays.asList(c.id, c.name, c.code, c.codeHint, c.service, c.finalized, c.failed, c.archived, c.position,
                        c.origin, c.destination, c.notes, c.reportedTimes, c.created.getTime(), c.updated.getTime()));
        assertArrayEquals(new String[] {"1234 AB", "", "a,b;c|d"}, c.codeExtras);
        assertTrue(c.lastTracked.getTime() >= before);
        // The row is still found under the service it was inserted with, postNL, even though its
        // service now reads postNL-2.
        assertEquals(id, codes.findByCodeAndService("3SABC123", "postNL").id);

        // the editor's save keeps what it does not edit, and a code without extras reads back none
        assertEquals(id, codes.insert(id, "Boots", "3SABC124", null, "postNL", "size 42"));
        c = codes.findById(id);
        assertEquals(Arrays.asList("Boots", "3SABC124", null, "postNL", "size 42", true, 7, 1000L),
                Arrays.asList(c.name, c.code, c.codeExtras, c.service, c.notes, c.archived, c.position, c.created.getTime()));
        assertTrue(codes.delete(id));
        assertEquals(null, codes.findById(id));
    }

    @Test
    public void upgradeFromVersion7DatesEachCodeByItsOwnFirstEvent() {
        Application.inject(this);
        // Closes the helper's connection so the file can be deleted and replaced; the helper
        // reopens it on the next query.
        helper.close();
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("database.db");
        SQLiteDatabase v7 = context.openOrCreateDatabase("database.db", 0, null);
        v7.execSQL("CREATE TABLE codes(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, service TEXT NOT NULL, code TEXT NOT NULL, position INTEGER NOT NULL,"
                + " failed INTEGER NOT NULL DEFAULT 0, archived INTEGER NOT NULL DEFAULT 0, origin TEXT, destination TEXT, updated DATETIME, lastEvent DATETIME)");
        v7.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, code_id INTEGER NOT NULL, code_internal INTEGER, new INTEGER NOT NULL,"
                + " date DATETIME, location INTEGER, description TEXT)");
        v7.execSQL("INSERT INTO codes(_id, service, code, position, updated) VALUES (1, 'dhl', 'AA1', 0, 9000), (2, 'ups', 'BB2', 1, 5000)");
        v7.execSQL("INSERT INTO events(_id, code_id, new, date) VALUES (5, 1, 0, 3000), (6, 1, 0, 1000)");
        v7.setVersion(7);
        v7.close();

        // Code 1 has events at 3000 and 1000, so its created is the earlier 1000, not 3000 and not
        // its updated 9000. Code 2 has no events and falls back to its updated 5000.
        assertEquals(1000L, codes.findById(1).created.getTime());
        assertEquals(5000L, codes.findById(2).created.getTime());
    }
}
