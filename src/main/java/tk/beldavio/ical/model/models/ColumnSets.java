/*
 * Builds three shared sets of calendar column names on first request and then returns the same set
 * objects every time. Their members are read from `Reminder`, `AttendeeColumns` and
 * `EventColumns`, so they already hold the names for the running SDK level. The sets are mutable
 * and are built without synchronization.
 */
package tk.beldavio.ical.model.models;

import java.util.HashSet;
import java.util.Set;

/**
 * Lazily built sets of calendar provider column names
 */
public class ColumnSets {


	private static Set<String> extraColumns;
	private static Set<String> syncColumns;
	private static Set<String> eventDataColumns;

	/**
	 * Starts empty and is handed out as the same instance each time, so entries added by one
	 * caller are seen by every later caller.
	 */
	public static Set<String> getExtraColumns() {
		if (extraColumns == null) {
			extraColumns = new HashSet<>();
		}

		return extraColumns;
	}

	public static Set<String> getSyncColumns()
	{
		if (syncColumns == null)
		{
			// Mixes reminder, attendee and event columns into one set; a name that occurs in more
			// than one table is held only once.
			syncColumns = new HashSet<>();

			syncColumns.add(Reminder.COLUMN_ID);
			syncColumns.add(Reminder.COLUMN_EVENT_ID);
			syncColumns.add(Reminder.COLUMN_METHOD);
			syncColumns.add(Reminder.COLUMN_MINUTES);

			syncColumns.add(AttendeeColumns.ATTENDEE_RELATIONSHIP);
			syncColumns.add(AttendeeColumns.ATTENDEE_STATUS);
			syncColumns.add(AttendeeColumns.ATTENDEE_TYPE);

			syncColumns.add(EventColumns.HAS_EXTENDED_PROPERTIES);
			syncColumns.add(EventColumns.ORIGINAL_ID);
			syncColumns.add(EventColumns.GUESTS_CAN_MODIFY);
			syncColumns.add(EventColumns.HAS_ALARM);
			syncColumns.add(EventColumns.EVENT_STATUS);
			syncColumns.add(EventColumns.ORIGINAL_INSTANCE_TIME);
			syncColumns.add(EventColumns.DTSTART);
			syncColumns.add(EventColumns.DTEND);
			syncColumns.add(EventColumns.ALL_DAY);
			syncColumns.add(EventColumns.HAS_ATTENDEE_DATA);
		}

		return syncColumns;
	}

	public static Set<String> getEventDataColumns()
	{
		if (eventDataColumns == null)
		{
			eventDataColumns = new HashSet<>();

			eventDataColumns.add(AttendeeColumns.ATTENDEE_EMAIL);
			eventDataColumns.add(AttendeeColumns.ATTENDEE_NAME);
			eventDataColumns.add(EventColumns.RDATE);
			eventDataColumns.add(EventColumns.EXDATE);
			eventDataColumns.add(EventColumns.EXRULE);
			eventDataColumns.add(EventColumns.RRULE);
			eventDataColumns.add(EventColumns.DURATION);
			eventDataColumns.add(EventColumns.EVENT_END_TIMEZONE);
			eventDataColumns.add(EventColumns.EVENT_TIMEZONE);
			eventDataColumns.add(EventColumns.EVENT_LOCATION);
			eventDataColumns.add(EventColumns.TITLE);
			eventDataColumns.add(EventColumns.DESCRIPTION);
			eventDataColumns.add(EventColumns.ORGANIZER);
			// The RFC 2445 UID column has no name below Jelly Bean MR1 and is then left out, which
			// keeps null out of the set.
			if (EventColumns.UID_2445 != null)
			{
				eventDataColumns.add(EventColumns.UID_2445);
			}

		}


		return eventDataColumns;
	}
}
