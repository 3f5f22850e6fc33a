package tk.beldavio.ical.jobs.calendars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the calendar provider stand-in that the calendar jobs start from and are checked
 * against: events of local calendars of the app's account, and the calendars' columns.
 */
class CalendarRows {

    private final ContentResolver resolver;

    CalendarRows(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** An event of one hour from start (UTC millis); rrule may be null. */
    long event(long calendarId, String title, long start, String rrule) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        if (rrule == null) {
            values.put(Events.DTEND, start + 3600000L);
        } else {
            values.put(Events.DURATION, "PT1H");
            values.put(Events.RRULE, rrule);
        }
        return ContentUris.parseId(resolver.insert(asLocal(Events.CONTENT_URI), values));
    }

    /** The value of one column of an event, found by its title. */
    String eventValue(long calendarId, String title, String column) {
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, new String[] {column},
                Events.CALENDAR_ID + " = ? AND " + Events.TITLE + " = ?",
                new String[] {Long.toString(calendarId), title}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The value of one column of a calendar. */
    String calendarValue(long calendarId, String column) {
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId),
                new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The display names of all calendars, sorted. */
    List<String> calendarNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[] {Calendars.CALENDAR_DISPLAY_NAME},
                null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        Collections.sort(names);
        return names;
    }

    private static Uri asLocal(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "icalimportexport")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build();
    }
}
