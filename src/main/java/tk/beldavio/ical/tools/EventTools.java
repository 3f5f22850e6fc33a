/*
 * Finds, deletes and fingerprints calendar events stored through a ProviderAccessor, and converts
 * iCalendar durations and times. Lookups of existing events return pairs of [event id, calendar
 * id] and try up to three routes: a uid column on the events table when EventColumns.UID_2445 is
 * non-null, otherwise an extended property holding the uid, and, when saveDeleted allows, a match
 * on the event's own field values. findEventIdsFiltered flattens those pairs to plain ids. The
 * finders can return null as well as an empty list when nothing matches, so callers check both.
 */
package tk.beldavio.ical.tools;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.util.TimeZones;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;

public class EventTools {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.VEventTools");

    /**
     * @param eventId    id of event
     * @param accessor accessor used for deleting
     * @return Number of events removed
     */
    public static Integer deleteEvent(long eventId, ProviderAccessor accessor) {
        Uri eventUri = Uri.withAppendedPath(EventColumns.CONTENT_URI, Long.toString(eventId));

        // NOTE: We pass in null as selection and selectionArgs since, eventId is already
        // included in the uri above!
        int i = accessor.delete(eventUri, null, null);
        log.trace("Deleted event[{}], events removed: {}", new Object[]{eventId, i});
        return i;
    }

    /**
     * Reads the event ID column, through CursorTool, from whatever row the cursor is currently on.
     */
    public static long getIdFromCursor(Cursor cursor) {
        CursorTool tool = new CursorTool(cursor);
        return tool.getLongValue(EventColumns.ID);
    }

    /**
     * Sums every field of the duration in seconds, then scales to milliseconds; the long literals
     * keep the arithmetic in long so large week counts do not overflow int. Example: 1 week, 2
     * days, 3 h, 4 min, 5 s gives 604800 + 172800 + 10800 + 240 + 5 = 788645 s, so 788645000 ms.
     */
    public static long durationToMillis(Dur dur) {
        return (dur.getWeeks() * 7L * 24L * 3600L + dur.getDays() * 24L * 3600L
                + dur.getHours() * 3600L + dur.getMinutes() * 60L + dur.getSeconds()) * 1000L;
    }

    /**
     * Integer division truncates, so 90 seconds yields 1 minute and anything under 60 seconds
     * yields 0.
     */
    public static long durationToMinutes(Dur dur) {
        return durationToMillis(dur) / 60000L;
    }

    /**
     * Decides from the property's iCalendar text: a date-only value carries VALUE=DATE followed by
     * ';' or ':', while VALUE=DATE-TIME has '-' after DATE and does not match.
     */
    public static boolean isDateOnly(DateProperty dateProperty) {
        String s = dateProperty.toString();
        return s.contains("DATE;") || s.contains("DATE:");
    }

    /**
     * Returns a new formatter on each call, since SimpleDateFormat holds mutable state and is not
     * thread-safe; it renders UTC time in the compact iCalendar form without a zone marker.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
        return dateFormat;
    }

    public static long getDateMillis(DateProperty dateProperty) {
        return dateProperty.getDate().getTime();
    }

    public static long getTimeMillis(DateTime date) {
        return date.getTime();
    }

    /**
     * Passes -1 as the calendar filter, so every pair found is kept; the eventId argument is
     * handed to findExistingEvents in its calendarId position.
     */
    public static List<Long> findEventIds(ProviderAccessor accessor, ContentValues
            eventValues, long eventId, String ical4jUid, boolean saveDeleted) {
        return findEventIdsFiltered(accessor, eventValues, -1, eventId, ical4jUid, saveDeleted);
    }

    /**
     * Keeps the first element of each pair; when ignoreCalendarId is not -1, only pairs whose
     * second element equals it are kept. A null or empty lookup result gives an empty list, never
     * null.
     */
    public static List<Long> findEventIdsFiltered(ProviderAccessor accessor, ContentValues
            eventValues, long ignoreCalendarId, long eventId, String ical4jUid, boolean
            saveDeleted) {
        List<Long> result = new ArrayList<Long>();
        List<long[]> existingEvents = findExistingEvents(accessor, eventValues, eventId, ical4jUid,
                saveDeleted);
        if (existingEvents != null && existingEvents.size() != 0) {
            for (long[] value : existingEvents) {
                if (ignoreCalendarId == -1 || value[1] == ignoreCalendarId) {
                    result.add(value[0]);
                }
            }
        }
        return result;
    }

    /**
     * Appends Z because getDateFormat already renders in UTC but leaves out the zone marker,
     * giving the iCalendar UTC date-time form.
     */
    public static String formatUtcTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        return getDateFormat().format(date) + "Z";
    }

    /**
     * Builds an order-dependent hash over every non-null property except DTSTAMP and CREATED, so
     * two copies of an event that differ only in those timestamps hash alike. A property whose
     * hashing throws is skipped silently; a null event or property list yields 0, a value a real
     * hash can also take.
     */
    public static int getEventHash(VEvent event) {
        if (event != null) {
            PropertyList properties = event.getProperties();
            if (properties != null) {
                HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
                for (Object objectPax : properties) {
                    if (objectPax != null && !(objectPax instanceof DtStamp) && !(objectPax
                            instanceof Created)) {
                        try {
                            hashCodeBuilder.append(objectPax);
                        } catch (Exception ignored) {
                        }
                    }
                }
                return hashCodeBuilder.toHashCode();
            }
        }
        return 0;
    }

    /**
     * @return null if cannot find out
     */
    @SuppressLint("NewApi")
    public static List<long[]> findExistingEvents(ProviderAccessor accessor, ContentValues
            eventValues, long calendarId, String ical4jUid, boolean saveDeleted) {
        // A null UID_2445 sends the lookup to the extended-property route instead of the uid
        // column on the events table.
        List<long[]> ids = null;

        if (EventColumns.UID_2445 == null) {
            ids = findEventsByFallbackUid(accessor, calendarId, ical4jUid);
        } else {
            ids = findEventsByUid(accessor, calendarId, ical4jUid);
        }

        // && binds tighter than ||, so the value-based search runs only when the uid search found
        // nothing and saveDeleted is true; otherwise the uid result, possibly null, is returned as
        // it is.
        if (ids != null && ids.size() != 0 || !saveDeleted) {
            log.debug("[{}] Found existing events by uid.", ical4jUid);
        } else {
            ids = findEventsByValues(accessor, eventValues);
            if (ids != null && ids.size() > 0) {
                log.debug("[{}] Found existing events by combined values.", ical4jUid);
            }
        }

        if (ids == null || ids.size() == 0) {
            log.debug("[{}] Event not found.", ical4jUid);
        }

        return ids;
    }

    /**
     * Matches the uid within one calendar, leaving out rows flagged deleted, and returns each
     * row's first two projected columns as a pair. Returns null when the uid column or uid is
     * absent, no row matches, or the query throws; the cursor is closed in finally on every path.
     */
    public static List<long[]> findEventsByUid(ProviderAccessor accessor, long calendarId, String ical4jUid) {
        if (EventColumns.UID_2445 != null && ical4jUid != null) {
            Cursor cursor = null;
            try {
                String selection = EventColumns.UID_2445 + " = ? AND " + EventColumns
                        .CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0";
                String[] args = new String[2];
                args[0] = ical4jUid;
                args[1] = Long.toString(calendarId);

                cursor = accessor.query(EventColumns.CONTENT_URI, EventColumns.PROJECTION,
                        selection, args, null);
                if (cursor != null && cursor.getCount() > 0) {
                    List<long[]> ids = new ArrayList<long[]>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
                    }
                    return ids;
                }
            } catch (Exception ex) {
                log.error("Querying event with uid failed.", ex);
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        return null;
    }

    // Looks up event ids through the extended properties, then keeps those of the given calendar.
    public static List<long[]> findEventsByFallbackUid(ProviderAccessor accessor, long calendarId, String ical4jUid) {
        if (ical4jUid == null) {
            return null;
        }

        Cursor cursor = null;
        List<Long> eventsFound = null;
        try {
            // Selects the event ids of extended-property rows named ICAL_UID whose value equals
            // the uid; this step does not look at the calendar.
            cursor = new QueryBuilder()
                    .setUri(ExtendedProperties.contentUri)
                    .setProjection(new String[]{ExtendedProperties.eventIdColumn})
                    .where(ExtendedProperties.nameColumn, (Object) EventColumns.ICAL_UID)
                    .andWhere(ExtendedProperties.valueColumn, ical4jUid)
                    .build()
                    .query(accessor);

            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            log.debug("Found events: {}", cursor.getCount());
            eventsFound = new ArrayList<Long>();
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                eventsFound.add(eventId);
            }
        } catch (Exception ex) {
            log.error("Querying event with fallback uid failed.", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        // eventsFound stays null if the first query threw, so that failure returns null, while a
        // miss in the per-event step below only leaves that event out.
        if (eventsFound == null) {
            return null;
        }

        List<long[]> ids = new ArrayList<long[]>();
        // Runs one query per found id, each limited to the given calendar and to non-deleted rows;
        // a failure on one id is logged and the loop moves on, so the result can be empty but is
        // not null here.
        for (long foundEventId : eventsFound) {
            Cursor eventCursor = null;
            try {
                String[] eventIds = new String[2];
                eventIds[0] = Long.toString(foundEventId);
                eventIds[1] = Long.toString(calendarId);
                String selection = EventColumns.ID + " = ? AND " + EventColumns.CALENDAR_ID +
                        " = ? AND " + EventColumns.DELETED + " = 0";

                eventCursor = accessor.query(EventColumns.CONTENT_URI, EventColumns.PROJECTION,
                        selection, eventIds, null);
                if (eventCursor != null && eventCursor.getCount() <= 0) {
                    continue;
                }

                while (eventCursor.moveToNext()) {
                    ids.add(new long[]{eventCursor.getLong(0), eventCursor.getLong(1)});
                }

            } catch (Exception ex) {
                log.error("Querying event with uid failed.", ex);
            } finally {
                IoUtils.closeQuietly(eventCursor);
            }
        }
        return ids;
    }

    /**
     * Returns null both for a missing UID property and for one with an empty value, so callers
     * need only a null check.
     */
    public static String getEventUid(VEvent event) {
        String ical4jUid = null;
        if (event != null && event.getUid() != null) {
            Uid uid = event.getUid();
            if (!TextUtils.isEmpty(uid.getValue())) {
                ical4jUid = uid.getValue();
            }
        }
        return ical4jUid;
    }

    /**
     * Start, end, title and calendar id are matched when present; description is added only when
     * the title is empty, and duration only when the end is empty. Example: values with start
     * 1000, title A, calendar 3, duration set and no end give DTSTART=? AND TITLE=? AND
     * CALENDAR_ID=? AND DURATION=? plus the deleted check, with arguments in that same order.
     */
    @SuppressLint("NewApi")
    private static List<long[]> findEventsByValues(ProviderAccessor accessor, ContentValues
            eventValues) {
        List<String> queryValues = new ArrayList<String>();
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder = appendCondition(eventValues, EventColumns.DTSTART, queryValues, queryBuilder);
        queryBuilder = appendCondition(eventValues, EventColumns.DTEND, queryValues, queryBuilder);
        queryBuilder = appendCondition(eventValues, EventColumns.TITLE, queryValues, queryBuilder);
        queryBuilder = appendCondition(eventValues, EventColumns.CALENDAR_ID, queryValues,
                queryBuilder);

        String title = eventValues.getAsString(EventColumns.TITLE);

        if (TextUtils.isEmpty(title)) {
            queryBuilder = appendCondition(eventValues, EventColumns.DESCRIPTION, queryValues, queryBuilder);
        }

        String end = eventValues.getAsString(EventColumns.DTEND);
        if (TextUtils.isEmpty(end)) {
            log.debug("Using duration for query.");
            queryBuilder = appendCondition(eventValues, EventColumns.DURATION, queryValues, queryBuilder);
        }

        queryBuilder.append(" AND " + EventColumns.DELETED + " = 0");
        String queryString = queryBuilder.toString();
        Cursor cursor = null;
        try {
            cursor = accessor.query(EventColumns.CONTENT_URI, EventColumns.PROJECTION,
                    queryString, queryValues.toArray(new String[queryValues.size()]), null);
            // Same pair shape and the same null on no match or error as findEventsByUid.
            if (cursor != null && cursor.getCount() > 0) {
                List<long[]> ids = new ArrayList<long[]>(cursor.getCount());
                while (cursor.moveToNext()) {
                    ids.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
                }
                return ids;
            }
        } catch (Exception ex) {
            log.error("Querying event with combination failed.", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }


        return null;
    }

    /**
     * Adds column=? and its value only when the value is non-empty, putting AND in front only when
     * an earlier condition exists, so placeholders and queryValues stay equal in count and order.
     * Values go in as selection arguments, not into the SQL text, and the same builder is
     * returned.
     */
    private static StringBuilder appendCondition(ContentValues values, String column, List<String> queryValues,
                                                 StringBuilder queryBuilder) {
        String value = values.getAsString(column);
        if (!TextUtils.isEmpty(value)) {
            if (queryValues.size() > 0) {
                queryBuilder.append(" AND ");
            }
            queryValues.add(value);
            queryBuilder.append(column);
            queryBuilder.append("=?");
        }
        return queryBuilder;
    }
}
