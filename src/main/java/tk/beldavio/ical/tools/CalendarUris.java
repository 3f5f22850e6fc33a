/*
 * Helpers for calendar provider URIs: append or read a numeric id as the last path segment, turn a
 * bare address into a mailto: address, and add or detect the sync-adapter query parameters that
 * name an account.
 */
package tk.beldavio.ical.tools;

import android.net.Uri;

import tk.beldavio.android.deprecatedutils.util.UriUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;

public class CalendarUris extends UriUtils {
	public static Uri appendId(Uri baseUri, long id) {
		return Uri.withAppendedPath(baseUri, Long.toString(id));
	}

	public static long parseId(Uri uri) {
		// A null or non-numeric last segment makes parseLong throw, so id 0 and no id look the
		// same to callers.
		long id = 0L;
		try {
			id = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception ignored) {
			// not a numeric id, 0 is returned
		}
		return id;
	}

	/**
	 * An organizer as calendar user address: "a@example.com" gives "mailto:a@example.com", an
	 * address that has a scheme stays as it is.
	 */
	public static String normalizeAddress(String address) {
		return address.contains(":") ? address : "mailto:" + address;
	}

	public static Uri buildFilterUri(Uri baseUri, String from, String to) {
		return appendFilter(baseUri.buildUpon(), from, to).build();
	}

	/**
	 * from is stored as the account name and to as the account type, together with the
	 * caller-is-sync-adapter flag set to true.
	 */
	public static Uri.Builder appendFilter(Uri.Builder builder, String from, String to) {
		return builder.appendQueryParameter(AndroidCalendar.CALLER_IS_SYNCADAPTER_COLUMN, "true").appendQueryParameter(AndroidCalendar.ACCOUNT_NAME_COLUMN, from).appendQueryParameter(AndroidCalendar.ACCOUNT_TYPE_COLUMN, to);
	}

	/**
	 * Checks only the two account parameters; the sync-adapter flag is not looked at.
	 */
	public static boolean hasFilter(Uri uri) {
		return (uri.getQueryParameter(AndroidCalendar.ACCOUNT_NAME_COLUMN) != null) && (uri.getQueryParameter(AndroidCalendar.ACCOUNT_TYPE_COLUMN) != null);
	}
}
