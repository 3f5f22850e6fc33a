/*
 * Static helpers over the Android calendar content provider. They find calendars by account and
 * name, delete a calendar by row id or by account and name, and list all calendars with a count of
 * their events not flagged as deleted. Lookups build a filter URI from account name and type and
 * close their cursors in finally blocks. Both deletion methods call CalendarManager.notifyChanged
 * afterwards.
 */
package tk.beldavio.ical.tools;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.calendar.CalendarManager;

/**
 * Commonly used methods for calendar access
 */
@SuppressLint("InlinedApi")
public class CalendarTools {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.CalendarTools");

	/**
	 * Deletes the single row addressed by appending the calendar id to the content URI, and
	 * returns the provider's count of deleted rows. It notifies observers of the base calendar URI
	 * as well as CalendarManager.
	 */
	public static int deleteCalendar(final Context context, final AndroidCalendar calendar) {
		final ContentResolver contentResolver = context.getContentResolver();
		Uri calendarUri = AndroidCalendar.CONTENT_URI;

		Uri uri = Uri.withAppendedPath(calendarUri, calendar.getIdString());

		int deleted = contentResolver.delete(uri, null, null);

		log.info("Calendar: {}, deleted -> {}", calendar.getDisplayName(), deleted);

		context.getContentResolver().notifyChange(AndroidCalendar.CONTENT_URI, null);

		CalendarManager.notifyChanged(context);

		return deleted;
	}

	/**
	 * Returns the first calendar matching account and name (its address), or null if none matches.
	 * Duplicates are only logged.
	 */
	public static AndroidCalendar findCalendar(final Context context, final String accountName,
			final String accountType, final String displayName) {
		Cursor calendarCursor = null;
		try {
			Uri calendarUri = AndroidCalendar.CONTENT_URI;

			// The filter URI carries account name and type, and the selection repeats them as
			// exact column matches together with the name.
			Uri uri = CalendarUris.buildFilterUri(calendarUri, accountName, accountType);

			String EXACT_SELECT = AndroidCalendar.ACCOUNT_NAME_COLUMN + " = ? AND " + AndroidCalendar.ACCOUNT_TYPE_COLUMN
					+ " = ? AND " + AndroidCalendar.NAME_COLUMN + " = ?";

			// Argument order must follow the placeholders: account name, account type, then name.
			String[] selectionArgs = new String[] { accountName, accountType, displayName };

			calendarCursor = context.getContentResolver().query(uri, null, EXACT_SELECT, selectionArgs, null);
			// No sort order is passed, so with several matches the provider's row order decides
			// which calendar is returned.
			if (calendarCursor.getCount() > 1) {
				log.warn("Multiple calendars have same account name...[{}]", accountName);
			}

			// The loop returns on the first row. An empty cursor falls through to null once the
			// finally block has closed the cursor.
			while (calendarCursor.moveToNext()) {
				return new AndroidCalendar().loadFromCursor(calendarCursor);

			}
		} finally {
			IoUtils.close(calendarCursor);
		}
		return null;
	}

	/**
	 * Works like findCalendar without the name condition, so it yields the first calendar of the
	 * account or null.
	 */
	public static AndroidCalendar findCalendarByAccount(final Context context, final String accountName,
			final String accountType) {
		Cursor calendarCursor = null;
		try {
			Uri calendarUri = AndroidCalendar.CONTENT_URI;

			Uri uri = CalendarUris.buildFilterUri(calendarUri, accountName, accountType);

			String EXACT_SELECT = AndroidCalendar.ACCOUNT_NAME_COLUMN + " = ? AND " + AndroidCalendar.ACCOUNT_TYPE_COLUMN + " = ? ";

			String[] selectionArgs = new String[] { accountName, accountType };

			calendarCursor = context.getContentResolver().query(uri, null, EXACT_SELECT, selectionArgs, null);
			if (calendarCursor.getCount() > 1) {
				log.warn("Multiple calendars have same account name...[{}]", accountName);
			}

			while (calendarCursor.moveToNext()) {
				return new AndroidCalendar().loadFromCursor(calendarCursor);

			}
		} finally {
			IoUtils.close(calendarCursor);
		}
		return null;
	}

	/**
	 * Removes every row that matches account and name, and reports true if at least one went.
	 * Unlike deleteCalendar, it does not call notifyChange on the content resolver.
	 */
	public static boolean deleteCalendarByAccount(Context context, String accountName, String accountType,
			String displayName) {
		Uri uri = CalendarUris.buildFilterUri(AndroidCalendar.CONTENT_URI, accountName, accountType);
		String where = AndroidCalendar.ACCOUNT_NAME_COLUMN + " = ? AND " + AndroidCalendar.ACCOUNT_TYPE_COLUMN + " = ? AND "
				+ AndroidCalendar.NAME_COLUMN + " = ?";
		int rows = context.getContentResolver().delete(uri, where, new String[] { accountName, accountType,
				displayName });
		CalendarManager.notifyChanged(context);
		return rows > 0;
	}

	public static List<AndroidCalendar> getCalendars(Context context) {
		return loadCalendars(context, true);
	}

	/**
	 * Works in two passes. The first reads all calendars, sorted by account type and then display
	 * name, and drops the internal tag holder calendar when excludeInternal is set. The second
	 * runs one event query per calendar to fill in its entry count. The calendar cursor is closed
	 * before the second pass starts.
	 */
	public static List<AndroidCalendar> loadCalendars(final Context context, boolean excludeInternal) {
		Cursor calendarCursor = null;
		ContentResolver contentResolver = context.getContentResolver();

		List<AndroidCalendar> cals = new LinkedList<AndroidCalendar>();

		try {
			String orderBy = AndroidCalendar.ACCOUNT_TYPE_COLUMN + ", " + AndroidCalendar.DISPLAY_NAME_COLUMN;
			calendarCursor = contentResolver.query(AndroidCalendar.CONTENT_URI, null, null, null, orderBy);
			log.debug("Found [{}] calendars.", calendarCursor.getCount());
			while (calendarCursor.moveToNext()) {

				// A row that fails to load is logged and skipped, and the remaining rows are still
				// read.
				try {
					final AndroidCalendar cal = new AndroidCalendar();
					cal.loadFromCursor(calendarCursor);
					// Skip the app's internal tag holder calendar if requested
					if (!excludeInternal
							|| !TextUtils.equals(cal.getName(), "iCalImportExportTagHolderCalendarDontUseDontDelete")) {
						cals.add(cal);
					}
				} catch (Exception e) {
					log.error("Calendar could not be loaded.", e);
				}
			}
		} finally {
			IoUtils.close(calendarCursor);
		}

		for (AndroidCalendar calc : cals) {
			Cursor eventCountCursor = null;
			try {
				// Counts the events of this calendar that are not flagged as deleted. A failed
				// query is logged and leaves that calendar's entries unchanged.
				eventCountCursor = contentResolver.query(EventColumns.CONTENT_URI, null, EventColumns.CALENDAR_ID
						+ " = ? AND " + EventColumns.DELETED + " = 0", new String[] { Long.toString(calc.getId()) },
						null);
				calc.setEntries(eventCountCursor.getCount());
			} catch (Exception e) {
				log.error("Calendar count could not be loaded.", e);
			} finally {
				IoUtils.close(eventCountCursor);
			}
		}

		return cals;
	}

	/**
	 * Linear search in the given list. An id of 0 returns null without scanning.
	 */
	public static AndroidCalendar findCalendarById(final long cullId, final List<AndroidCalendar> calendarAccounts) {
		if (cullId == 0)
			return null;
		for (final AndroidCalendar calendar : calendarAccounts) {
			if (calendar.getId() == cullId) {
				return calendar;
			}
		}
		return null;
	}
}
