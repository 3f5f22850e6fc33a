/*
 * Resolves the instance table's event id, begin and end column names and its content URI from the
 * SDK level at class load, taking legacy names before Ice Cream Sandwich and
 * `CalendarContract.Instances` constants from then on.
 */
package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

public class InstanceColumns {
	public static String EVENT_ID = isLegacyCalendarApi() ? "event_id" : CalendarContract.Instances.EVENT_ID;
	public static String BEGIN = isLegacyCalendarApi() ? "begin" : CalendarContract.Instances.BEGIN;
	public static String END = isLegacyCalendarApi() ? "end" : CalendarContract.Instances.END;


	public static Uri CONTENT_URI = null;

	static {
		// Four tiers: below Froyo and below Honeycomb a "/when" path under two authorities, below
		// Ice Cream Sandwich "/instances" alone, and from then on the framework constant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			CONTENT_URI = Uri.parse("content://calendar/instances/when");
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			CONTENT_URI = Uri.parse("content://com.android.calendar/instances/when");
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			CONTENT_URI = Uri.parse("content://com.android.calendar/instances");
		}
		else
		{
			CONTENT_URI = CalendarContract.Instances.CONTENT_URI;
		}
	}



	private static boolean isLegacyCalendarApi() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}


}
