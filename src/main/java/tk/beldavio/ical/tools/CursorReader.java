package tk.beldavio.ical.tools;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name. A column the provider does not have, such as
 * the newer calendar columns on old API levels, or a null value reads as null or 0.
 */
public class CursorReader {

    private Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    public int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
