/*
 * Finds the extended-property row that stores an event's iCal UID and returns its row id and value
 * as a pair, or null if no row matches.
 */
package tk.beldavio.ical.processor.general;

import android.database.Cursor;
import android.util.Pair;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class PairQuery {
	
	public static Pair<Long, String> query(ProviderAccessor pa, long eventId){
		Cursor c = null;
		try {
			c = pa.query(ExtendedProperties.contentUri, null,
					ExtendedProperties.nameColumn + " = ? AND " + ExtendedProperties.eventIdColumn + " = ? ",
					new String[] { EventColumns.ICAL_UID,
							Long.toString(eventId) }, null);
			
			Pair<Long, String> pair = null;
			// Only the first matching row is read; any further matches are ignored.
			if (c.moveToNext()){
				CursorTool cursor = new CursorTool(c);
				pair = new Pair<Long, String>(
						cursor.getLongValue(ExtendedProperties.idColumn),
						cursor.getStringValue(ExtendedProperties.valueColumn));
			}
			
			return pair;
		} finally {
			// Runs on every exit path, so the cursor is closed even when reading a column throws.
			IoUtils.close(c);
		}
	}
}
