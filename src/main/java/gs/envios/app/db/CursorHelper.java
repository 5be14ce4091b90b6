package gs.envios.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import gs.util.lang.StringUtils;

import java.util.Date;

final class CursorHelper {

    static String[] readStringArray(Cursor cursor, String key) {
        final int index = cursor.getColumnIndexOrThrow(key);
        return readStringArrayAt(cursor, index);
    }

    static String[] readStringArrayAt(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index).split("\u001F", -1);
    }

    static void putStringArray(ContentValues values, String key, String[] value) {
        // A null array is stored as SQL NULL, which stays distinct from an empty array.
        if (value == null)
            values.putNull(key);
        else
            values.put(key, StringUtils.join("\u001F", value));
    }

    static Date readDate(Cursor cursor, final String key) {
        final int index = cursor.getColumnIndexOrThrow(key);
        return readDateAt(cursor, index);
    }

    static Date readDateAt(Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    private CursorHelper() {}
}
