package tk.beldavio.ical.tools;

import android.net.Uri;

import tk.beldavio.android.deprecatedutils.util.UriUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;

public class CalendarUris extends UriUtils {
	public static Uri appendId(Uri baseUri, long id) {
		return Uri.withAppendedPath(baseUri, Long.toString(id));
	}

	/**
	 * Returns 0 when the last segment is missing or not numeric, so 0 cannot be told apart from a
	 * real id 0.
	 */
	public static long parseId(Uri uri) {
		long id = 0L;
		try {
			id = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception ignored) {
			// not a numeric id, 0 is returned
		}
		return id;
	}

	public static Uri buildFilterUri(Uri baseUri, String from, String to) {
		return appendFilter(baseUri.buildUpon(), from, to).build();
	}

	public static Uri.Builder appendFilter(Uri.Builder builder, String from, String to) {
		return builder.appendQueryParameter(AndroidCalendar.flagParam, "true").appendQueryParameter(AndroidCalendar.fromParam, from).appendQueryParameter(AndroidCalendar.toParam, to);
	}

	/**
	 * Only from and to are checked; the flag parameter is ignored.
	 */
	public static boolean hasFilter(Uri uri) {
		return (uri.getQueryParameter(AndroidCalendar.fromParam) != null) && (uri.getQueryParameter(AndroidCalendar.toParam) != null);
	}
}
