/*
 * Represents one event reminder as a lead time in milliseconds plus a method code. It supplies the
 * reminder table's column names, method codes, projection and content URI for the running SDK
 * level. `toContentValues` turns a reminder into a provider row for a given event, and
 * `parseReminders` and `serializeReminders` convert lists to and from a compact
 * "ms,method:ms,method" text form.
 */
package tk.beldavio.ical.model.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Reminder implements Serializable {

	public static final String COLUMN_ID = isLegacyCalendarApi() ? "_id" : CalendarContract.Reminders._ID;
	public static final String COLUMN_EVENT_ID = isLegacyCalendarApi() ? "event_id" : CalendarContract.Reminders.EVENT_ID;
	public static final String COLUMN_MINUTES = isLegacyCalendarApi() ? "minutes" : CalendarContract.Reminders.MINUTES;
	public static final String COLUMN_METHOD = isLegacyCalendarApi() ? "method" : CalendarContract.Reminders.METHOD;

	/**
	 * Fixed integer codes are used before Ice Cream Sandwich and the framework codes from then on,
	 * so a serialized method code is only meaningful at the SDK level that wrote it.
	 */
	public static final int METHOD_DEFAULT = isLegacyCalendarApi() ? 0 : CalendarContract.Reminders.METHOD_DEFAULT;
	public static final int METHOD_ALERT = isLegacyCalendarApi() ? 1 : CalendarContract.Reminders.METHOD_ALERT;
	public static final int METHOD_EMAIL = isLegacyCalendarApi() ? 2 : CalendarContract.Reminders.METHOD_EMAIL;
	public static final int METHOD_SMS = isLegacyCalendarApi() ? 3 : CalendarContract.Reminders.METHOD_SMS;

	public static final String[] PROJECTION = new String[] {Reminder.COLUMN_EVENT_ID, Reminder.COLUMN_METHOD, Reminder.COLUMN_MINUTES, Reminder.COLUMN_ID };

	public static Uri CONTENT_URI = null;
	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.model.models.Reminder");
	private static final long serialVersionUID = 1L;
	private long timeInMs;
	private int method;

	static {
		// Same two legacy authorities as the attendee URI, switching at Eclair MR1 and at Ice
		// Cream Sandwich.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			CONTENT_URI = Uri.parse("content://calendar/reminders");
		}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			CONTENT_URI = Uri.parse("content://com.android.calendar/reminders");
		}
		else
			{
				CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
			}

	}

	private static boolean isLegacyCalendarApi() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public Reminder(long timeInMs, int method) {
		this.timeInMs = timeInMs;
		this.method = method;
	}

	public int getMethod() {
		return method;
	}

	public long getTimeInMs() {
		return timeInMs;
	}

	public ContentValues toContentValues(long eventId, AndroidCalendar calendar) {
		ContentValues contentValues = new ContentValues();

		// E-mail reminders are only kept where the calendar allows them, otherwise alerts are used
		if (method == METHOD_EMAIL && calendar.isSupportsReminderEmail()) {
			contentValues.put(COLUMN_METHOD, METHOD_EMAIL);
		}
		else
		{
			// Every method other than a supported e-mail reminder, including SMS and default, is
			// stored as an alert. `calendar` is read only when the method is e-mail, because `&&`
			// short-circuits.
			contentValues.put(COLUMN_METHOD, METHOD_ALERT);
		}

		// Integer division truncates to whole minutes: 900000 ms gives 15, and 90000 ms gives 1.
		contentValues.put(COLUMN_MINUTES, timeInMs / (1000 * 60));
		contentValues.put(COLUMN_EVENT_ID, eventId);
		return contentValues;
	}

	public static ArrayList<Reminder> parseReminders(String reminders)
	{
		ArrayList<Reminder> parsedReminders = new ArrayList<>();
		if (TextUtils.isEmpty(reminders))
		{
			parsedReminders = new ArrayList<>();
		}
		else
		{
			// Example: "900000,1:3600000,2" gives two reminders, 15 minutes as alert and one hour
			// as e-mail. A non-numeric part throws `NumberFormatException`, and an entry without a
			// comma throws an index exception.
			String[] split = reminders.split(":");

			for (String reminder : split) {
				// Reassigning `split` here does not affect the loop, because the enhanced for
				// evaluated the outer array once before the first pass.
				split = reminder.split(",");

				parsedReminders.add(new Reminder(Long.parseLong(split[0]), Integer.parseInt(split[1])));
			}
		}

		return parsedReminders;
	}

	public static String serializeReminders(List<Reminder> reminders)
	{
		String serialized;
		if (reminders == null)
		{
			serialized = "";
		}
		else
		{
			StringBuilder remindersBuilder = new StringBuilder();
			for (Reminder reminder : reminders) {
				// A colon is added only between entries, so a null or empty list both give an
				// empty string, which `parseReminders` turns back into an empty list.
				if (remindersBuilder.length() > 0)
				{
					remindersBuilder.append(":");
				}
				remindersBuilder.append(reminder.getTimeInMs()).append(",").append(reminder.getMethod());

			}
			serialized = remindersBuilder.toString();
		}
		return serialized;
	}

}
