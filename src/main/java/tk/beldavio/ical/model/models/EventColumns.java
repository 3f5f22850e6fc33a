/*
 * Supplies the event table's column names, status, availability and access codes, a small
 * projection and the content URI, all chosen at class load from the SDK level. Before Ice Cream
 * Sandwich each name is a literal legacy column name and each code a fixed integer; from then on
 * the `CalendarContract.Events` constant is used instead. Static fields initialize in declaration
 * order, so the fields built from other fields (`TRANSPARENCY_OTHER`, `PROJECTION`) must stay
 * below the fields they read. Some members are null on older devices, and callers must check
 * before using them.
 */
package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

public class EventColumns {
	public static String HAS_EXTENDED_PROPERTIES = isLegacyCalendarApi() ? "hasExtendedProperties" : CalendarContract.Events.HAS_EXTENDED_PROPERTIES;
	/**
	 * This name does not depend on the SDK level.
	 */
	public static String ICAL_UID = "iCalUid2445";
	public static String ORIGINAL_ID = isLegacyCalendarApi() ? "originalEvent" : CalendarContract.Events.ORIGINAL_ID;
	public static String GUESTS_CAN_MODIFY = isLegacyCalendarApi() ? "guestsCanModify" : CalendarContract.Events.GUESTS_CAN_MODIFY;
	public static String ID = isLegacyCalendarApi() ? "_id" : CalendarContract.Events._ID;
	public static String HAS_ALARM = isLegacyCalendarApi() ? "hasAlarm" : CalendarContract.Events.HAS_ALARM;
	public static String EVENT_STATUS = isLegacyCalendarApi() ? "eventStatus" : CalendarContract.Events.STATUS;
	public static int STATUS_TENTATIVE = isLegacyCalendarApi() ? 0 : CalendarContract.Events.STATUS_TENTATIVE;
	public static int STATUS_CONFIRMED = isLegacyCalendarApi() ? 1 : CalendarContract.Events.STATUS_CONFIRMED;
	public static int STATUS_CANCELED = isLegacyCalendarApi() ? 2 : CalendarContract.Events.STATUS_CANCELED;
	public static String ORIGINAL_INSTANCE_TIME = isLegacyCalendarApi() ? "originalInstanceTime" : CalendarContract.Events.ORIGINAL_INSTANCE_TIME;
	public static String ORIGINAL_ALL_DAY = isLegacyCalendarApi() ? "originalAllDay" : CalendarContract.Events.ORIGINAL_ALL_DAY;
	public static String RDATE = isLegacyCalendarApi() ? "rdate" : CalendarContract.Events.RDATE;
	public static String EXDATE = isLegacyCalendarApi() ? "exdate" : CalendarContract.Events.EXDATE;
	public static String EXRULE = isLegacyCalendarApi() ? "exrule" : CalendarContract.Events.EXRULE;
	public static String RRULE = isLegacyCalendarApi() ? "rrule" : CalendarContract.Events.RRULE;
	public static String DURATION = isLegacyCalendarApi() ? "duration" : CalendarContract.Events.DURATION;
	public static String EVENT_END_TIMEZONE = isLegacyCalendarApi() ? "eventEndTimezone" : CalendarContract.Events.EVENT_END_TIMEZONE;
	public static String EVENT_TIMEZONE = isLegacyCalendarApi() ? "eventTimezone" : CalendarContract.Events.EVENT_TIMEZONE;
	public static String EVENT_LOCATION = isLegacyCalendarApi() ? "eventLocation" : CalendarContract.Events.EVENT_LOCATION;
	public static String TITLE = isLegacyCalendarApi() ? "title" : CalendarContract.Events.TITLE;
	public static String DESCRIPTION = isLegacyCalendarApi() ? "description" : CalendarContract.Events.DESCRIPTION;
	public static String ORGANIZER = isLegacyCalendarApi() ? "organizer" : CalendarContract.Events.ORGANIZER;
	public static String CALENDAR_ID = isLegacyCalendarApi() ? "calendar_id" : CalendarContract.Events.CALENDAR_ID;
	/**
	 * Null below Jelly Bean MR1; `ColumnSets` checks for null before adding it.
	 */
	public static String UID_2445 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "uid2445" : null;
	public static String DELETED = isLegacyCalendarApi() ? "deleted" : CalendarContract.Events.DELETED;
	public static String DTSTART = isLegacyCalendarApi() ? "dtstart" : CalendarContract.Events.DTSTART;
	public static String DTEND = isLegacyCalendarApi() ? "dtend" : CalendarContract.Events.DTEND;
	public static String ALL_DAY = isLegacyCalendarApi() ? "allDay" : CalendarContract.Events.ALL_DAY;
	public static String HAS_ATTENDEE_DATA = isLegacyCalendarApi() ? "hasAttendeeData" : CalendarContract.Events.HAS_ATTENDEE_DATA;
	/**
	 * On newer devices the legacy transparency column maps onto availability: opaque becomes busy
	 * and transparent becomes free.
	 */
	public static String TRANSPARENCY = isLegacyCalendarApi() ? "transparency" : CalendarContract.Events.AVAILABILITY;
	public static int TRANSPARENCY_OPAQUE = isLegacyCalendarApi() ? 0 : CalendarContract.Events.AVAILABILITY_BUSY;
	public static int TRANSPARENCY_TRANSPARENT = isLegacyCalendarApi() ? 1 : CalendarContract.Events.AVAILABILITY_FREE;
	/**
	 * On legacy devices this is derived from the value just above it, 1 + 1 = 2; it reads the
	 * already-initialized field because it is declared later.
	 */
	public static int TRANSPARENCY_OTHER = isLegacyCalendarApi() ? TRANSPARENCY_TRANSPARENT + 1 : CalendarContract.Events.AVAILABILITY_TENTATIVE;
	/**
	 * Null on legacy devices, which have no access-level column here, while the access codes below
	 * still get integers.
	 */
	public static String ACCESS_LEVEL = isLegacyCalendarApi() ? null : CalendarContract.Events.ACCESS_LEVEL;
	public static int ACCESS_DEFAULT = isLegacyCalendarApi() ? 0 : CalendarContract.Events.ACCESS_DEFAULT;
	public static int ACCESS_CONFIDENTIAL = isLegacyCalendarApi() ? 1 : CalendarContract.Events.ACCESS_CONFIDENTIAL;
	public static int ACCESS_PRIVATE = isLegacyCalendarApi() ? 2 : CalendarContract.Events.ACCESS_PRIVATE;
	public static int ACCESS_PUBLIC = isLegacyCalendarApi() ? 3 : CalendarContract.Events.ACCESS_PUBLIC;
	public static String DIRTY = isLegacyCalendarApi() ? "dirty" : CalendarContract.Events.DIRTY;
	public static String SYNC_DATA1 = isLegacyCalendarApi() ? "sync_data1" : CalendarContract.Events.SYNC_DATA1;
	public static String SYNC_DATA2 = isLegacyCalendarApi() ? "sync_data2" : CalendarContract.Events.SYNC_DATA2;
	public static String SYNC_DATA3 = isLegacyCalendarApi() ? "sync_data3" : CalendarContract.Events.SYNC_DATA3;
	public static String SYNC_ID = isLegacyCalendarApi() ? "_sync_id" : CalendarContract.Events._SYNC_ID;
	/**
	 * Built after `ID` and `ORIGINAL_INSTANCE_TIME` are set, so it holds their resolved names
	 * rather than nulls.
	 */
	public static final String[] PROJECTION = new String[] { ID, ORIGINAL_INSTANCE_TIME };



	public static Uri CONTENT_URI = null;

	static {
		// The URI cut-offs differ from the column cut-off: below Froyo the "calendar" authority,
		// below Ice Cream Sandwich "com.android.calendar", and from then on the framework
		// constant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			CONTENT_URI = Uri.parse("content://calendar/events");
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CONTENT_URI = Uri.parse("content://com.android.calendar/events");
		}
		else {
			CONTENT_URI = CalendarContract.Events.CONTENT_URI;
		}
	}

	/**
	 * A static method reading only `Build`, so it is safe to call while the fields above are still
	 * being initialized.
	 */
	private static boolean isLegacyCalendarApi() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}



}
