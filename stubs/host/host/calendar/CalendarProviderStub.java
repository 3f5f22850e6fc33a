/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar, the tables of
 * android.provider.CalendarContract). It is a host part that cannot be had under Robolectric, where
 * every calendar query would return null. It is compiled with the tests only; the tests and the
 * start register it with Robolectric.setupContentProvider(CalendarProviderStub.class,
 * "com.android.calendar").
 *
 * It keeps calendars, events, reminders, attendees and extended properties in SQLite, and expands
 * the events into instances for the range a query asks (instances/when/<begin>/<end>). Like the
 * phone's provider it reads the query parameters caller_is_syncadapter, account_name and
 * account_type: a change by a caller that is not a sync adapter marks the event (or calendar)
 * dirty; its delete of an event that a sync adapter knows (with a _sync_id) only marks it deleted
 * and dirty, for the sync adapter to see; a sync adapter's delete removes the row. Removing a
 * calendar removes its events, removing an event removes its reminders, attendees and extended
 * properties.
 */
package host.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Pair;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves the calendar tables from SQLite, in the way the phone's provider answers them. query,
 * insert, update and delete each match the URI to a table, narrow the caller's selection to an id
 * or an account, and set dirty flags unless caller_is_syncadapter is set. applyBatch runs all its
 * operations in one transaction. An instances query first refills the Instances table for the
 * asked range from each event's start, length and recurrence rules, then reads the view_instances
 * join.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final int CALENDARS = 0, CALENDARS_ID = 1, EVENTS = 2, EVENTS_ID = 3, REMINDERS = 4,
            REMINDERS_ID = 5, ATTENDEES = 6, ATTENDEES_ID = 7, EXTENDED_PROPERTIES = 8, EXTENDED_PROPERTIES_ID = 9,
            INSTANCES = 10;

    /** Table of each match; an odd match is the same table with an id in the path. */
    private static final String[] TABLES = { "Calendars", "Calendars", "Events", "Events", "Reminders", "Reminders",
            "Attendees", "Attendees", "ExtendedProperties", "ExtendedProperties", "Instances" };

    private static final String[] CALENDAR_COLUMNS = { "account_name TEXT", "account_type TEXT", "_sync_id TEXT",
            "dirty INTEGER DEFAULT 0", "deleted INTEGER DEFAULT 0", "mutators TEXT", "name TEXT",
            "calendar_displayName TEXT", "calendar_color INTEGER", "calendar_color_index TEXT",
            "calendar_access_level INTEGER", "visible INTEGER DEFAULT 1", "sync_events INTEGER DEFAULT 0",
            "calendar_location TEXT", "calendar_timezone TEXT", "ownerAccount TEXT", "isPrimary INTEGER",
            "canOrganizerRespond INTEGER DEFAULT 1", "canModifyTimeZone INTEGER DEFAULT 1",
            "canPartiallyUpdate INTEGER DEFAULT 0", "maxReminders INTEGER DEFAULT 5",
            "allowedReminders TEXT DEFAULT '0,1'", "allowedAvailability TEXT DEFAULT '0,1'",
            "allowedAttendeeTypes TEXT DEFAULT '0,1,2'", "cal_sync1 TEXT", "cal_sync2 TEXT", "cal_sync3 TEXT",
            "cal_sync4 TEXT", "cal_sync5 TEXT", "cal_sync6 TEXT", "cal_sync7 TEXT", "cal_sync8 TEXT",
            "cal_sync9 TEXT", "cal_sync10 TEXT" };

    private static final String[] EVENT_COLUMNS = { "calendar_id INTEGER", "_sync_id TEXT", "dirty INTEGER DEFAULT 0",
            "deleted INTEGER DEFAULT 0", "mutators TEXT", "lastSynced INTEGER DEFAULT 0", "title TEXT",
            "eventLocation TEXT", "description TEXT", "eventColor INTEGER", "eventColor_index TEXT",
            "eventStatus INTEGER", "selfAttendeeStatus INTEGER DEFAULT 0", "dtstart INTEGER", "dtend INTEGER",
            "eventTimezone TEXT", "eventEndTimezone TEXT", "duration TEXT", "allDay INTEGER DEFAULT 0",
            "accessLevel INTEGER DEFAULT 0", "availability INTEGER DEFAULT 0", "hasAlarm INTEGER DEFAULT 0",
            "hasExtendedProperties INTEGER DEFAULT 0", "rrule TEXT", "rdate TEXT", "exrule TEXT", "exdate TEXT",
            "original_id INTEGER", "original_sync_id TEXT", "originalInstanceTime INTEGER",
            "originalAllDay INTEGER", "lastDate INTEGER", "hasAttendeeData INTEGER DEFAULT 0",
            "guestsCanModify INTEGER DEFAULT 0", "guestsCanInviteOthers INTEGER DEFAULT 1",
            "guestsCanSeeGuests INTEGER DEFAULT 1", "organizer TEXT", "isOrganizer INTEGER",
            "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT", "sync_data1 TEXT", "sync_data2 TEXT",
            "sync_data3 TEXT", "sync_data4 TEXT", "sync_data5 TEXT", "sync_data6 TEXT", "sync_data7 TEXT",
            "sync_data8 TEXT", "sync_data9 TEXT", "sync_data10 TEXT" };

    /** Calendar columns that event and instance rows carry, as on the phone. */
    private static final String[] CALENDAR_COLUMNS_OF_EVENTS = { "account_name", "account_type", "ownerAccount",
            "calendar_displayName", "calendar_color", "calendar_access_level", "calendar_timezone", "visible",
            "sync_events", "maxReminders", "allowedReminders" };

    private static final String SYNCED = "_sync_id IS NOT NULL AND _sync_id != ''";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = { "calendars", "events", "reminders", "attendees", "extendedproperties" };
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i], 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i] + "/#", 2 * i + 1);
        }
        // Only these URIs are matched, and any other throws IllegalArgumentException. This
        // includes ones the phone's provider serves, such as colors, event_entities and
        // instances/whenbyday.
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private static TimeZoneRegistry timeZoneRegistry;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory database, so every row is lost when the provider
        // is made again. The phone's provider keeps its tables in a file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TextUtils.join(", ", CALENDAR_COLUMNS) + ")");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TextUtils.join(", ", EVENT_COLUMNS) + ")");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                        + "minutes INTEGER, method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                        + "attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, "
                        + "attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
                db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "event_id INTEGER, name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                        + "begin INTEGER, end INTEGER)");

                db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN "
                        + "DELETE FROM Events WHERE calendar_id = old._id; END");
                db.execSQL("CREATE TRIGGER events_cleanup DELETE ON Events BEGIN "
                        + "DELETE FROM Reminders WHERE event_id = old._id; "
                        + "DELETE FROM Attendees WHERE event_id = old._id; "
                        + "DELETE FROM ExtendedProperties WHERE event_id = old._id; "
                        + "DELETE FROM Instances WHERE event_id = old._id; END");

                List<String> eventColumns = new ArrayList<>();
                for (String column : EVENT_COLUMNS) {
                    eventColumns.add("Events." + column.split(" ")[0]);
                }
                for (String column : CALENDAR_COLUMNS_OF_EVENTS) {
                    eventColumns.add("Calendars." + column + " AS " + column);
                }
                db.execSQL("CREATE VIEW view_events AS SELECT Events._id AS _id, " + TextUtils.join(", ", eventColumns)
                        + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");

                List<String> instanceColumns = new ArrayList<>();
                for (String column : eventColumns) {
                    String name = column.substring(column.lastIndexOf(column.contains(" AS ") ? ' ' : '.') + 1);
                    instanceColumns.add("view_events." + name + " AS " + name);
                }
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id, "
                        + "Instances.begin AS begin, Instances.end AS end, " + TextUtils.join(", ", instanceColumns)
                        + " FROM Instances JOIN view_events ON Instances.event_id = view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, unlike the phone's provider, which answers the MIME types of
        // its calendar, event and other tables.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == INSTANCES) {
            return queryInstances(uri, projection, selection, selectionArgs, sortOrder);
        }
        Pair<String, String[]> where = where(uri, match, selection, selectionArgs);
        String table = match == EVENTS || match == EVENTS_ID ? "view_events" : TABLES[match];
        return helper.getWritableDatabase().query(table, projection, where.first, where.second, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 != 0 || match == INSTANCES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        boolean syncAdapter = isSyncAdapter(uri);
        if (!syncAdapter && match <= EVENTS) {
            row.put("dirty", 1);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(TABLES[match], null, row);
        if (!syncAdapter && match > EVENTS) {
            db.execSQL("UPDATE Events SET dirty = 1 WHERE _id = ?", new Object[] { row.get("event_id") });
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        Pair<String, String[]> where = where(uri, match, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        boolean syncAdapter = isSyncAdapter(uri);
        if (!syncAdapter && match <= EVENTS_ID) {
            row.put("dirty", 1);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!syncAdapter && match > EVENTS_ID) {
            markEventsDirty(db, TABLES[match], where);
        }
        return db.update(TABLES[match], row, where.first, where.second);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        Pair<String, String[]> where = where(uri, match, selection, selectionArgs);
        boolean syncAdapter = isSyncAdapter(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!syncAdapter && (match == EVENTS || match == EVENTS_ID)) {
            // Events the sync adapter knows stay until it has removed them on the server.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            return db.update("Events", deleted, and(where.first, SYNCED), where.second)
                    + db.delete("Events", and(where.first, "NOT (" + SYNCED + ")"), where.second);
        }
        if (!syncAdapter && match > EVENTS_ID) {
            markEventsDirty(db, TABLES[match], where);
        }
        return db.delete(TABLES[match], where.first, where.second);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        String value = uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER);
        return value != null && !"false".equalsIgnoreCase(value) && !"0".equals(value);
    }

    /**
     * The caller's selection, narrowed to the row of an id URI, or to the account named in the
     * URI's account_name and account_type parameters for calendars and events.
     */
    private static Pair<String, String[]> where(Uri uri, int match, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        String accountName = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
        if (match % 2 != 0) {
            where.append("_id = ?");
            args.add(uri.getLastPathSegment());
        } else if ((match == CALENDARS || match == EVENTS) && accountName != null && accountType != null) {
            where.append(match == CALENDARS ? "account_name = ? AND account_type = ?"
                    : "calendar_id IN (SELECT _id FROM Calendars WHERE account_name = ? AND account_type = ?)");
            args.add(accountName);
            args.add(accountType);
        }
        if (!TextUtils.isEmpty(selection)) {
            where = new StringBuilder(and(where.length() > 0 ? where.toString() : null, selection));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return new Pair<>(where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]));
    }

    private static String and(String where, String condition) {
        return where == null ? "(" + condition + ")" : "(" + where + ") AND (" + condition + ")";
    }

    /** A change of a reminder, attendee or extended property by the user changes its event. */
    private static void markEventsDirty(SQLiteDatabase db, String table, Pair<String, String[]> where) {
        db.execSQL("UPDATE Events SET dirty = 1 WHERE _id IN (SELECT event_id FROM " + table
                + (where.first != null ? " WHERE " + where.first : "") + ")", where.second);
    }

    /**
     * Expands the events that are not deleted into the instances that overlap
     * instances/when/<begin>/<end>, and answers from them. An exception (original_id and
     * originalInstanceTime) takes the place of its parent's instance; a canceled one leaves none.
     */
    private synchronized Cursor queryInstances(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        long begin = Long.parseLong(uri.getPathSegments().get(2));
        long end = Long.parseLong(uri.getPathSegments().get(3));
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        Cursor events = null;
        try {
            // Each instances query drops the instances of the one before and expands only the
            // asked range. The phone's provider keeps its instances for a wider range and updates
            // them as events change.
            db.delete("Instances", null, null);
            Set<String> replaced = new HashSet<>();
            events = db.query("Events", new String[] { "original_id", "originalInstanceTime" },
                    "deleted = 0 AND original_id IS NOT NULL AND originalInstanceTime IS NOT NULL", null, null, null, null);
            while (events.moveToNext()) {
                replaced.add(events.getLong(0) + ":" + events.getLong(1));
            }
            events.close();

            events = db.query("Events", new String[] { "_id", "dtstart", "dtend", "duration", "allDay", "eventTimezone",
                    "rrule", "rdate", "exrule", "exdate", "eventStatus", "original_id" },
                    "deleted = 0 AND dtstart <= ?", new String[] { Long.toString(end) }, null, null, null);
            while (events.moveToNext()) {
                if (!events.isNull(11) && !events.isNull(10)
                        && events.getInt(10) == CalendarContract.Events.STATUS_CANCELED) {
                    continue;
                }
                long start = events.getLong(1);
                long length = !events.isNull(2) ? events.getLong(2) - start
                        : TextUtils.isEmpty(events.getString(3)) ? 0
                        : new Dur(events.getString(3)).getTime(new java.util.Date(start)).getTime() - start;
                for (long instanceStart : starts(events, start, end)) {
                    if (instanceStart <= end && instanceStart + length >= begin
                            && !replaced.contains(events.getLong(0) + ":" + instanceStart)) {
                        ContentValues instance = new ContentValues();
                        instance.put("event_id", events.getLong(0));
                        instance.put("begin", instanceStart);
                        instance.put("end", instanceStart + length);
                        db.insert("Instances", null, instance);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Event recurrence could not be read", e);
        } finally {
            if (events != null) {
                events.close();
            }
            db.endTransaction();
        }
        Cursor cursor = db.query("view_instances", projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "begin ASC");
        // Reads the rows now, before another query rebuilds the instances.
        cursor.getCount();
        return cursor;
    }

    /**
     * The starts of an event up to until: its dtstart, then those of its RRULE and RDATE, without
     * those of its EXRULE and EXDATE.
     */
    private static Set<Long> starts(Cursor event, long start, long until) throws java.text.ParseException {
        Set<Long> starts = new TreeSet<>();
        starts.add(start);
        String rrule = event.getString(6);
        String rdate = event.getString(7);
        if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate)) {
            return starts;
        }
        TimeZone timeZone = event.getInt(4) == 1 || event.isNull(5) ? null : registry().getTimeZone(event.getString(5));
        DateTime seed = new DateTime(start);
        if (timeZone != null) {
            seed.setTimeZone(timeZone);
        } else {
            seed.setUtc(true);
        }
        DateTime periodEnd = new DateTime(until + 1);
        if (!TextUtils.isEmpty(rrule)) {
            for (Object date : new Recur(rrule).getDates(seed, seed, periodEnd, Value.DATE_TIME)) {
                starts.add(((Date) date).getTime());
            }
        }
        addDates(rdate, timeZone, starts, true);
        if (!TextUtils.isEmpty(event.getString(8))) {
            for (Object date : new Recur(event.getString(8)).getDates(seed, seed, periodEnd, Value.DATE_TIME)) {
                starts.remove(((Date) date).getTime());
            }
        }
        addDates(event.getString(9), timeZone, starts, false);
        return starts;
    }

    /**
     * Adds or removes the times of an RDATE or EXDATE value as the phone stores it:
     * "[TZID;]20240105T100000[Z],...", or dates "20240105" (midnight UTC, as for all-day events).
     */
    private static void addDates(String dates, TimeZone timeZone, Set<Long> starts, boolean add)
            throws java.text.ParseException {
        if (TextUtils.isEmpty(dates)) {
            return;
        }
        int separator = dates.indexOf(';');
        if (separator >= 0) {
            timeZone = registry().getTimeZone(dates.substring(0, separator));
            dates = dates.substring(separator + 1);
        }
        for (String value : dates.split(",")) {
            value = value.trim();
            if (value.isEmpty()) {
                continue;
            }
            long time = new DateTime(value.length() == 8 ? value + "T000000Z" : value, timeZone).getTime();
            if (add) {
                starts.add(time);
            } else {
                starts.remove(time);
            }
        }
    }

    private static synchronized TimeZoneRegistry registry() {
        if (timeZoneRegistry == null) {
            timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
        }
        return timeZoneRegistry;
    }
}
