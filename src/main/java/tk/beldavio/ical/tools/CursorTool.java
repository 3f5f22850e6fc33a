/*
 * Wraps a Cursor to read single columns by name, with defaults for absent columns, to turn the
 * current row into ContentValues, or to drain the whole cursor into a list and close it. The
 * static helpers run a Request through a ProviderAccessor and turn any failure into a logged
 * warning plus null or an empty list, instead of an exception.
 */
package tk.beldavio.ical.tools;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.ColumnSets;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder.Request;

public class CursorTool {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.CursorTool");

	/**
	 * The column getters and toContentValues read the current row, so callers must position the
	 * cursor first. Only readAll closes it.
	 */
	private Cursor cursor;

	public CursorTool(Cursor query) {
		this.cursor = query;
	}

	/**
	 * getColumnIndex gives -1 for an unknown column, which yields null here.
	 */
	public String getStringValue(String column) {
		int columnIndex = cursor.getColumnIndex(column);
		return columnIndex == -1 ? null : cursor.getString(columnIndex);

	}

	/**
	 * An absent column yields 0, which cannot be told apart from a stored 0.
	 */
	public long getLongValue(String column) {
		int columnIndex = cursor.getColumnIndex(column);
		return columnIndex == -1 ? 0 : cursor.getLong(columnIndex);
	}

	public int getIntValue(String column, int defValue) {
		int columnIndex = cursor.getColumnIndex(column);
		return columnIndex == -1 ? defValue : cursor.getInt(columnIndex);
	}

	public int getIntOrZero(String column) {
		return getIntValue(column, 0);
	}

	/**
	 * Convert the current cursor row to {@link ContentValues}
	 *
	 * @return the converted content values object
	 */
	@SuppressLint("NewApi")
	public ContentValues toContentValues() {

		final ContentValues values = new ContentValues();

		// Columns whose type is FIELD_TYPE_NULL or FIELD_TYPE_BLOB match no branch and are left
		// out. A row with a null title, for example, gives values without a title key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Read each column according to the type reported by the cursor
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				final String columnName = cursor.getColumnName(i);
				final int type = cursor.getType(i);
				if (type == Cursor.FIELD_TYPE_FLOAT) {
					values.put(columnName, cursor.getFloat(i));
				} else if (type == Cursor.FIELD_TYPE_INTEGER) {
					values.put(columnName, cursor.getLong(i));
				} else if (type == Cursor.FIELD_TYPE_STRING) {
					values.put(columnName, cursor.getString(i));
				}
			}
			return values;
		} else {
			// Without getType, the column sets decide the type: sync columns are read as long,
			// event data columns as string and extra columns as float. A column in several sets
			// takes the first match, and a column in none is skipped.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				final String columnName = cursor.getColumnName(i);
				if (ColumnSets.getSyncColumns().contains(columnName)) {
					values.put(columnName, cursor.getLong(i));
				} else if (ColumnSets.getEventDataColumns().contains(columnName)) {
					values.put(columnName, cursor.getString(i));
				} else if (ColumnSets.getExtraColumns().contains(columnName)) {
					values.put(columnName, cursor.getFloat(i));
				}
			}
			return values;
		}
	}

	/**
	 * Reads from the cursor's current position to the end, then closes the cursor in finally, so
	 * this wrapper cannot be used afterwards.
	 */
	public List<ContentValues> readAll() {
		try {
			final long start = System.currentTimeMillis();
			final List<ContentValues> values = new LinkedList<ContentValues>();
			while (cursor.moveToNext()) {
				values.add(toContentValues());
			}
			final long end = System.currentTimeMillis();
			log.debug("Conversion of cursor took: {}ms with {} results.", (end - start), values.size());
			return values;
		} finally {
			IoUtils.close(cursor);
		}
	}

	/**
	 * Converts only the first row. An empty cursor or a failed query returns null.
	 */
	public static ContentValues queryFirstValues(ProviderAccessor accessor, final Request request) {
		Cursor cursor = null;
		try {
			cursor = request.query(accessor);
			while (cursor.moveToNext()) {
				return new CursorTool(cursor).toContentValues();
			}
		} catch (Exception e) {
			// A failed query yields no values
			log.warn("Query of first values failed", e);
		} finally {
			IoUtils.close(cursor);
		}
		return null;
	}

	/**
	 * Yields every row as ContentValues, or an empty list when the query throws.
	 */
	public static List<ContentValues> queryAllValues(ProviderAccessor accessor, final Request request) {
		Cursor cursor = null;
		try {
			cursor = request.query(accessor);
			return new CursorTool(cursor).readAll();
		} catch (Exception e) {
			// A failed query yields an empty list
			log.warn("Query of all values failed", e);
		} finally {
			IoUtils.close(cursor);
		}
		return new ArrayList<ContentValues>();
	}
}
