/*
 * Base class for converters that compare ContentValues records. It holds two id constants and a
 * key-by-key equality check between a local record and a cursor record.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.util.Pair;

import java.util.List;

public abstract class BaseConverter {
    public static long INVALID_ID = -1, DEFAULT_ID = 0;

    public Pair<Long, ContentValues> buildResult(List<ContentValues> results,
            ContentValues offlineValues) {
        return new Pair<>(0L, null);
    }

    /**
     * A key missing from both records counts as equal, and a key present in only one counts as
     * different. Integer values are widened to Long before equals, because Integer 5 does not
     * equal Long 5. After widening, a local 5 and a cursor 5L match. Two null values match; one
     * null does not.
     */
    public boolean isSameValue(ContentValues values, ContentValues cursorValues, String key) {
        boolean result = false;
        boolean valuesHas = values.containsKey(key), cursorHas = cursorValues.containsKey(key);
        if (!valuesHas && !cursorHas) {
            result = true;
        } else if (valuesHas && cursorHas) {
            Object localValue = values.get(key), cursorValue = cursorValues.get(key);
            if (localValue instanceof Integer) {
                localValue = ((Integer) localValue).longValue();
            }
            if (cursorValue instanceof Integer) {
                cursorValue = ((Integer) cursorValue).longValue();
            }
            if (localValue == null && cursorValue == null) {
                result = true;
            } else if (localValue == null || cursorValue == null) {
                result = false;
            } else {
                result = localValue.equals(cursorValue);
            }
        }
        return result;
    }
}
