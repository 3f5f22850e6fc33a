/*
 * Supplies the attendee table's column names, value codes and content URI for whichever calendar
 * provider the device runs. Every field is chosen once, at class load, from the SDK level: before
 * Ice Cream Sandwich it takes a literal legacy column name or a fixed integer code, and from then
 * on the matching `CalendarContract.Attendees` constant. Other classes read these fields instead
 * of `CalendarContract` so one code path works on both provider APIs. The fields are public and
 * non-final, so any code can reassign them after loading.
 */
package tk.beldavio.ical.model.models;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

/**
 * The annotation keeps lint from flagging the `CalendarContract` references; at runtime they are
 * only chosen when the SDK check says the API exists.
 */
@TargetApi(14)
public class AttendeeColumns {
	/**
	 * Each field calls the SDK check separately; the ternary selects the `CalendarContract` branch
	 * only when the check returns false.
	 */
	public static String ATTENDEE_EMAIL = isLegacyCalendarApi() ? "attendeeEmail" : CalendarContract.Attendees.ATTENDEE_EMAIL;
	public static String ATTENDEE_NAME = isLegacyCalendarApi() ? "attendeeName" : CalendarContract.Attendees.ATTENDEE_NAME;
	public static String ID = isLegacyCalendarApi() ? "_id" : CalendarContract.Attendees._ID;
	public static String EVENT_ID = isLegacyCalendarApi() ? "event_id" : CalendarContract.Attendees.EVENT_ID;
	public static String ATTENDEE_RELATIONSHIP = isLegacyCalendarApi() ? "attendeeRelationship" : CalendarContract.Attendees.ATTENDEE_RELATIONSHIP;
	public static int RELATIONSHIP_ATTENDEE = isLegacyCalendarApi() ? 1 : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
	public static int RELATIONSHIP_NONE = isLegacyCalendarApi() ? 0 : CalendarContract.Attendees.RELATIONSHIP_NONE;
	public static int RELATIONSHIP_ORGANIZER = isLegacyCalendarApi() ? 2 : CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
	public static int RELATIONSHIP_PERFORMER = isLegacyCalendarApi() ? 3 : CalendarContract.Attendees.RELATIONSHIP_PERFORMER;
	public static int RELATIONSHIP_SPEAKER = isLegacyCalendarApi() ? 4 : CalendarContract.Attendees.RELATIONSHIP_SPEAKER;
	public static String ATTENDEE_STATUS = isLegacyCalendarApi() ? "attendeeStatus" : CalendarContract.Attendees.ATTENDEE_STATUS;
	public static int STATUS_ACCEPTED = isLegacyCalendarApi() ? 1 : CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
	public static int STATUS_DECLINED = isLegacyCalendarApi() ? 2 : CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
	public static int STATUS_INVITED = isLegacyCalendarApi() ? 3 : CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
	public static int STATUS_NONE = isLegacyCalendarApi() ? 0 : CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
	public static int STATUS_TENTATIVE = isLegacyCalendarApi() ? 4 : CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
	public static String ATTENDEE_TYPE = isLegacyCalendarApi() ? "attendeeType" : CalendarContract.Attendees.ATTENDEE_TYPE;
	public static int TYPE_NONE = isLegacyCalendarApi() ? 0 : CalendarContract.Attendees.TYPE_NONE;
	public static int TYPE_OPTIONAL = isLegacyCalendarApi() ? 2 : CalendarContract.Attendees.TYPE_OPTIONAL;
	public static int TYPE_REQUIRED = isLegacyCalendarApi() ? 1 : CalendarContract.Attendees.TYPE_REQUIRED;
	public static int TYPE_RESOURCE = isLegacyCalendarApi() ? 3 : CalendarContract.Attendees.TYPE_RESOURCE;

	public static Uri CONTENT_URI = null;

	static
	{
		// Three URI variants: up to Eclair MR1 the "calendar" authority, before Ice Cream Sandwich
		// the "com.android.calendar" authority, and from then on the framework constant.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			CONTENT_URI = Uri.parse("content://calendar/attendees");
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			CONTENT_URI = Uri.parse("content://com.android.calendar/attendees");
		}
		else
		{
			CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
		}
	}

	/**
	 * The same cut-off appears in each column class, so all of them switch to `CalendarContract`
	 * names at the same SDK level.
	 */
	private static boolean isLegacyCalendarApi() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
