/*
 * Seeds a local calendar with a recurring series, a moved instance, an all-day event and a private
 * event with a reminder and an attendee. It then opens the export screen for it as a user would
 * and checks the written iCalendar. seedCalendar must run first, since calendarId set there is
 * used by event() and by pickCalendar in openExport. Subclasses set their own export options, call
 * startExport, check the result dialog with assertExportFinished and pass the written file to
 * assertWorkCalendar.
 */
package tk.beldavio.ical.jobs.exporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The export screen reached as the user does (dashboard export, then the calendar picked in the
 * chooser), over a phone calendar "Work" whose rows the provider stand-in holds: a weekly meeting
 * with one moved instance, an all-day event, and a private event with a reminder and a required attendee.
 */
public abstract class ExportTestBase extends AppTestBase {

    /** 2024-03-04 10:00 Europe/Berlin, a Monday. */
    private static final long WEEKLY_START = 1709542800000L;

    /**
     * Set by openExport; the export screen's views are looked up through it.
     */
    protected StartActivity activity;

    /**
     * Id of the seeded calendar, 0 until seedCalendar has inserted it.
     */
    protected long calendarId;

    /** Inserts the calendar and its events as the phone's calendar holds them. */
    protected void seedCalendar() {
        // A local, owner-level calendar in Europe/Berlin with sync turned on.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone");
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The provider returns the new row's Uri; its last path segment is the id.
        calendarId = Long.parseLong(insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());

        // Recurring, so it gets DURATION and RRULE instead of DTEND; COUNT=5 gives five weekly
        // instances.
        ContentValues weekly = event("Weekly meeting", WEEKLY_START, "weekly@work");
        weekly.put(CalendarContract.Events.DURATION, "PT1H");
        weekly.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;COUNT=5");
        long weeklyId = Long.parseLong(insert(CalendarContract.Events.CONTENT_URI, weekly).getLastPathSegment());

        // The second instance, moved from 10:00 to 14:00.
        long week = 7 * 24 * 3600000L;
        // Same UID as the series; it starts four hours after the second instance would have, and
        // ends five hours after.
        ContentValues moved = event("Weekly meeting (moved)", WEEKLY_START + week + 4 * 3600000L, "weekly@work");
        moved.put(CalendarContract.Events.DTEND, WEEKLY_START + week + 5 * 3600000L);
        // ORIGINAL_ID ties this row to the series row inserted above.
        moved.put(CalendarContract.Events.ORIGINAL_ID, weeklyId);
        // WEEKLY_START plus one week is 1710147600000, the time the export must give as
        // RECURRENCE-ID.
        moved.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, WEEKLY_START + week);
        moved.put(CalendarContract.Events.ORIGINAL_ALL_DAY, 0);
        insert(CalendarContract.Events.CONTENT_URI, moved);

        // 2024-03-20, all day, stored at midnight UTC as the provider keeps all-day events.
        ContentValues allDay = event("Holiday", 1710892800000L, "holiday@work");
        // The end is exactly 24 hours later, so the exported exclusive DTEND is the next day's
        // date.
        allDay.put(CalendarContract.Events.DTEND, 1710892800000L + 24 * 3600000L);
        allDay.put(CalendarContract.Events.ALL_DAY, 1);
        // Overrides the Europe/Berlin zone set by event(), as all-day rows are kept in UTC.
        allDay.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        insert(CalendarContract.Events.CONTENT_URI, allDay);

        // 2024-03-15 09:00 Europe/Berlin, private, with a reminder 15 minutes before and one required attendee.
        ContentValues review = event("Review", 1710489600000L, "review@work");
        review.put(CalendarContract.Events.DTEND, 1710489600000L + 3600000L);
        // HAS_ALARM and HAS_ATTENDEE_DATA flag the row so the reminder and attendee rows below
        // belong to it.
        review.put(CalendarContract.Events.HAS_ALARM, 1);
        review.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        review.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        // The id is needed to attach the reminder and the attendee.
        long reviewId = Long.parseLong(insert(CalendarContract.Events.CONTENT_URI, review).getLastPathSegment());
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, reviewId);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // A 15-minute alert, expected in the file as a trigger of -PT15M.
        insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        ContentValues attendee = new ContentValues();
        attendee.put(CalendarContract.Attendees.EVENT_ID, reviewId);
        attendee.put(CalendarContract.Attendees.ATTENDEE_NAME, "Ann Lee");
        attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "ann@example.com");
        attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        // TYPE_REQUIRED is what the file must show as the REQ-PARTICIPANT role.
        attendee.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        insert(CalendarContract.Attendees.CONTENT_URI, attendee);
    }

    /**
     * Common columns of every seeded event, in Europe/Berlin under calendarId; callers add the
     * end, recurrence or other columns.
     */
    protected ContentValues event(String title, long start, String uid) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");
        event.put(CalendarContract.Events.UID_2445, uid);
        return event;
    }

    /**
     * All rows go through the app's content resolver, so the export reads the same provider.
     */
    protected Uri insert(Uri uri, ContentValues values) {
        return app.getContentResolver().insert(uri, values);
    }

    /** Seeds the calendar, starts the app, taps export on the dashboard and picks "Work". */
    protected void openExport() throws Exception {
        // Seeding comes first so calendarId is set for pickCalendar below.
        seedCalendar();
        activity = launch().get();
        // Clicked directly, followed by idle so the chooser is on screen before picking.
        activity.findViewById(R.id.fragment_dashboard_export).performClick();
        idle();
        pickCalendar(calendarId);
    }

    /**
     * Sets an export option field by id; any TextView works.
     */
    protected void setText(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Sets a checkbox or other Checkable option by id.
     */
    protected void setChecked(int id, boolean checked) {
        ((android.widget.Checkable) activity.findViewById(id)).setChecked(checked);
    }

    /** Taps the start button and lets the checks, the export service and its result run. */
    protected void startExport() throws Exception {
        activity.findViewById(R.id.fragment_export_startbackup).performClick();
        // Idle after the click lets the checks run and start the service; idle after the services
        // lets the result dialog appear.
        idle();
        runStartedServices();
        idle();
    }

    protected void assertExportFinished() {
        AlertDialog dialog = latestDialog();
        // The dialog's message is the failure text, so a wrong title shows what the dialog said.
        assertEquals(message(dialog), app.getString(R.string.dialog_export_success_title), title(dialog));
    }

    /**
     * Parses the written calendar and checks it holds the calendar's events with the time zone
     * they use.
     */
    protected static void assertWorkCalendar(InputStream written) throws Exception {
        Calendar calendar;
        try {
            // The stream is closed in finally even when parsing fails.
            calendar = new CalendarBuilder().build(written);
        } finally {
            written.close();
        }
        // The file must carry a VTIMEZONE for the zone the events use.
        assertEquals("Europe/Berlin", calendar.getComponent(Component.VTIMEZONE).getProperty(Property.TZID).getValue());

        // Events are keyed by summary for the checks below, while the count is taken from the
        // list.
        Map<String, VEvent> events = new HashMap<>();
        List<VEvent> vEvents = calendar.getComponents(Component.VEVENT);
        for (VEvent event : vEvents) {
            events.put(event.getSummary().getValue(), event);
        }
        // Four VEVENTs: the series, its moved instance, the all-day event and the private one.
        assertEquals(events.keySet().toString(), 4, vEvents.size());

        VEvent weekly = events.get("Weekly meeting");
        assertEquals("FREQ=WEEKLY;COUNT=5", weekly.getProperty(Property.RRULE).getValue());
        // Start is written in local Berlin time with a TZID, not converted to UTC.
        assertEquals("20240304T100000", weekly.getStartDate().getValue());
        assertEquals("Europe/Berlin", weekly.getStartDate().getTimeZone().getID());

        VEvent moved = events.get("Weekly meeting (moved)");
        assertEquals("weekly@work", moved.getUid().getValue());
        // The moved instance shares the series UID, which is how it overrides one instance.
        assertEquals(weekly.getUid().getValue(), moved.getUid().getValue());
        assertNotNull(moved.getRecurrenceId());
        // RECURRENCE-ID is the original instance time seeded as ORIGINAL_INSTANCE_TIME.
        assertEquals(1710147600000L, moved.getRecurrenceId().getDate().getTime());
        // Local start of the moved instance, four hours after the series' 10:00.
        assertEquals("20240311T140000", moved.getStartDate().getValue());

        VEvent holiday = events.get("Holiday");
        // The all-day event is written as dates only, ending on the next day.
        assertEquals("20240320", holiday.getStartDate().getValue());
        assertEquals("20240321", holiday.getEndDate().getValue());

        VEvent review = events.get("Review");
        assertEquals("20240315T090000", review.getStartDate().getValue());
        assertEquals(1, review.getAlarms().size());
        assertEquals("-PT15M", ((VAlarm) review.getAlarms().get(0)).getTrigger().getValue());
        // Lower-cased because the mailto prefix may come back in either case.
        assertEquals("mailto:ann@example.com", review.getProperty(Property.ATTENDEE).getValue().toLowerCase());
        assertEquals("PRIVATE", review.getProperty(Property.CLASS).getValue());
        // The required attendee type comes out as the REQ-PARTICIPANT role.
        assertEquals("REQ-PARTICIPANT", review.getProperty(Property.ATTENDEE).getParameter(Parameter.ROLE).getValue());
    }
}
