/*
 * Stores tags as extended-property rows on hidden holder events in a hidden, non-syncing holder
 * calendar, which is found by a fixed name through the calendar provider. The constructor loads
 * the tag names with ExtendedProperties.queryEventIds. It then runs a one-time migration guarded
 * by a preference flag. Holder calendars and events are looked up first and are created only when
 * the caller passes create as true. toLocalId resolves the holder id and caches it in tagHolderId,
 * and onStart reads that cache. The static deleteUnusedTagCalendars removes any holder calendar
 * that contains only holder events and has no extended properties on them.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;

/**
 * Implements the TagHandler hooks so that tag rows attach to one holder event, and tags are
 * removed when events are updated or deleted.
 */
public class WorkaroundTagHandler extends TagHandler {
    private static final Logger LOG = LoggerFactory
        .getLogger("tk.beldavio.ical.processor._import.tag.WorkarroundTagHandler");

    /**
     * Filled in the constructor and iterated by onEventUpdated and onEventDeleted; it is left null
     * when the query throws.
     */
    private List<String> tagNames;

    /**
     * Zero means not resolved yet; toLocalId sets it, and onStart prefers it over a fresh lookup.
     */
    private long tagHolderId;

    public WorkaroundTagHandler(ImportConfiguration config, AndroidCalendar androidCalendar,
        ProviderAccessor resolver, Context context) {
        super(config, androidCalendar, resolver);
        try {
            tagNames = ExtendedProperties.queryEventIds(resolver, androidCalendar);
        } catch (Exception e) {
            // Failure is ignored, tags stay unavailable
        }

        Preferences preferences = Preferences.getInstance(context);
        // Because the flag is set in finally, a migration that throws still marks itself done, so
        // it is not attempted again while the flag holds.
        try {
            if (preferences.isTagsMigrated() == false) {
                migrateTags();
            }
        } finally {
            preferences.setTagsMigrated(true);
        }
    }

    /**
     * Collects the ids of every calendar with the holder name, then tries to delete each one. Any
     * exception stops the loop and is logged. The finally block always logs the elapsed time, the
     * number deleted and the number found.
     */
    public static void deleteUnusedTagCalendars(Context context) {
        long startMillis = System.currentTimeMillis();
        List<Long> dontUseTagCalendars = new ArrayList<Long>();
        int deletedTagCalendars = 0;

        try {
            ProviderAccessor resolver = ProviderAccessor.forResolver(context.getContentResolver());

            Cursor cursor = null;
            try {
                cursor = new QueryBuilder(AndroidCalendar.CONTENT_URI).whereAlso(AndroidCalendar.NAME_COLUMN,
                    "iCalImportExportTagHolderCalendarDontUseDontDelete").withProjection(AndroidCalendar.ID_COLUMN)
                    .query(resolver);
                while (cursor.moveToNext()) {
                    // Column 0 is the only projected column, the calendar id.
                    dontUseTagCalendars.add(cursor.getLong(0));
                }
            } finally {
                IoUtils.close(cursor);
            }
            // Sums the row counts returned by deleteIfUnusedTagCalendar, which are rows deleted.
            for (Long id : dontUseTagCalendars) {
                deletedTagCalendars += deleteIfUnusedTagCalendar(id, resolver);
            }
        } catch (Exception e) {
            long onFailure = System.currentTimeMillis();
            LOG.info("Analizing with failure took: {}ms, {}", (onFailure - startMillis), e);
        } finally {
            // startMillis is reused here to hold the elapsed duration.
            startMillis = System.currentTimeMillis() - startMillis;
            LOG.info(
                "Analizing took: {}ms, {} unused tag calendars deleted, {} tag calendars at all…",
                new Object[] {startMillis, deletedTagCalendars, dontUseTagCalendars.size()});
        }
    }

    /**
     * Returns the number of calendar rows deleted. It returns 0 for id 0, when any event has a
     * title other than the holder title, or when the events carry any extended property. For
     * example, two holder events with 0 and 3 properties give propertiesCount 3, so the calendar
     * is kept.
     */
    private static int deleteIfUnusedTagCalendar(long calendarId, ProviderAccessor resolver) {
        int deleted = 0;
        if (calendarId == 0) {
            return deleted;
        }
        Cursor cursor = null;
        List<Long> eventIds = new ArrayList<Long>();
        try {
            cursor = new QueryBuilder(EventColumns.CONTENT_URI).whereAlso(EventColumns.CALENDAR_ID, calendarId)
                .withProjection(new String[] {EventColumns.ID, EventColumns.TITLE}).query(resolver);
            while (cursor.moveToNext()) {
                // The first foreign title returns 0 before anything is deleted; the finally block
                // still closes the cursor.
                if (!TextUtils.equals("iCal Import/Export Tag holder event", cursor.getString(1))) {
                    LOG.info("Uuups someone used the tagholder for events…");
                    return deleted;
                }
                eventIds.add(cursor.getLong(0));
            }
        } finally {
            IoUtils.close(cursor);
        }

        int propertiesCount = 0;
        int cursorCount;
        // A calendar with no events skips this loop, keeps propertiesCount at 0 and is deleted.
        if (eventIds.isEmpty() == false) {
            for (Long id : eventIds) {
                try {
                    cursor = new QueryBuilder(ExtendedProperties.contentUri).whereAlso(
                        ExtendedProperties.eventIdColumn, id).withProjection(
                        ExtendedProperties.idColumn).query(resolver);
                    // Only the row count is needed, so the cursor is closed before the count is
                    // added.
                    cursorCount = cursor.getCount();
                } finally {
                    IoUtils.close(cursor);
                }
                propertiesCount += cursorCount;
            }
        }
        // Only tag calendars without any tag properties are deleted
        if (propertiesCount == 0) {
            deleted += new QueryBuilder(AndroidCalendar.CONTENT_URI, calendarId).delete(resolver);
        }
        return deleted;
    }

    /**
     * Reads every name/value row stored under the fixed event id and re-inserts each one under the
     * holder event for its tag name, with the value rebuilt from its split key. An exception on a
     * single row counts as a failure and the loop continues. For example, a value whose second key
     * part is not numeric makes parseLong throw, and that row is counted in failledTags.
     */
    private void migrateTags() {
        int movedTags = 0;
        int failledTags = 0;
        boolean complete = false;
        try {
            LOG.info("Starting tag migration…");
            // Tags stored under this event id are moved to the tag holder events
            List<ContentValues> values = CursorTool.queryAllValues(resolver, new QueryBuilder(
                ExtendedProperties.contentUri).whereAlso(ExtendedProperties.eventIdColumn,
                9223372036854775806L).withProjection(new String[] {ExtendedProperties.nameColumn,
                ExtendedProperties.valueColumn}).build());

            // Caches holder ids per tag name, so three rows that use two names cause only two
            // findOrCreateTagEvent calls.
            Map<String, Long> existingTagEvents = new HashMap<String, Long>();
            for (ContentValues contentValues : values) {
                try {
                    String tagName = contentValues.getAsString(ExtendedProperties.nameColumn);
                    String value = contentValues.getAsString(ExtendedProperties.valueColumn);

                    String splitKey[] = ExtendedProperties.splitKey(value);
                    String uuid = splitKey[0];
                    long md5 = Long.parseLong(splitKey[1]);

                    // This local shadows the field, so migration never sets the cached
                    // tagHolderId.
                    Long tagHolderId = existingTagEvents.get(tagName);
                    if (tagHolderId == null) {
                        tagHolderId = findOrCreateTagEvent(tagName, true);
                        existingTagEvents.put(tagName, tagHolderId);
                    }

                    ContentValues cv = new ContentValues();
                    cv.put(ExtendedProperties.eventIdColumn, tagHolderId);
                    cv.put(ExtendedProperties.nameColumn, tagName);
                    cv.put(ExtendedProperties.valueColumn, ExtendedProperties.buildKey(uuid, md5));

                    // A null Uri from the insert counts as a failure, the same as an exception
                    // does.
                    Uri uri = batchResolver.insert(ExtendedProperties.contentUri, cv);
                    if (uri != null) {
                        movedTags++;
                    } else {
                        failledTags++;
                    }
                } catch (Exception e) {
                    LOG.error("Current tag migration failed…", e);
                    failledTags++;
                }
            }
            // Reached only when both the query and the whole loop finish without an outer
            // exception.
            complete = true;
        } catch (Exception e) {
            LOG.error("Tag migration failed…", e);
        } finally {
            // The old rows are deleted in finally, but only when every one of them was moved.
            try {
                int deleted = 0;
                // With 5 rows moved and 1 failed, nothing is deleted, so the moved copies exist
                // alongside the original rows.
                if (complete && failledTags == 0) {
                    deleted = new QueryBuilder(ExtendedProperties.contentUri).whereAlso(
                        ExtendedProperties.eventIdColumn, 9223372036854775806L).delete(
                        batchResolver);
                }
                LOG.info("Tag migration finished, moved: [{}], failed: [{}], " +
                    "deleted [{}] tags…", new Object[] {movedTags, failledTags, deleted});
            } catch (Exception e) {
                LOG.error("Deleting deprecated tags failed…", e);
            }
        }
    }

    @Override
    public void onEventUpdated(long eventId, List<ContentProviderOperation> batch) {
        for (String uid : tagNames) {
            batch.add(new QueryBuilder().setUri(ExtendedProperties.contentUri).where(
                ExtendedProperties.nameColumn, (Object) calendarKey).andWhere(
                ExtendedProperties.valueColumn, ExtendedProperties.buildKey(uid, eventId)).build()
                .buildDelete(batchResolver));
        }
    }

    @Override
    public void onEventDeleted(long eventId) {
        long md5 = eventId;
        for (String uid : tagNames) {
            try {
                int count = batchResolver.delete(ExtendedProperties.contentUri,
                    ExtendedProperties.nameColumn + " = ? AND " +
                        ExtendedProperties.valueColumn + " = ?",
                    new String[] {
                        calendarKey,
                        ExtendedProperties.buildKey(uid, md5)
                    });
                LOG.debug("Tag deleted: {}", count);
            } catch (Exception e) {
                // Failure is ignored
            }
        }
    }

    @Override
    public void onStart() {
        long eventId;
        if (tagHolderId != 0l) {
            eventId = tagHolderId;
        } else {
            eventId = findOrCreateTagHolder(false);
        }
        if (eventId != 0l) {
            batchResolver.delete(CalendarUris.appendId(EventColumns.CONTENT_URI,
                eventId), null, null);
        }
    }

    @Override
    protected long toLocalId(long icalId) {
        if (tagHolderId == 0) {
            tagHolderId = findOrCreateTagHolder(true);
        }
        return tagHolderId;
    }

    private long findOrCreateTagHolder(boolean create) {
        return findOrCreateTagEvent(calendarKey, create);
    }

    /**
     * Finds the holder calendar, then the first event in it whose description equals tagName. If
     * none is found and create is true, it inserts a new event. It returns 0 when the calendar or
     * event is missing and create is false.
     */
    private long findOrCreateTagEvent(String tagName, boolean create) {
        long eventId = 0l;
        long calendarId = findOrCreateTagCalendar(create);
        // With create false and no holder calendar, calendarId is 0 and the event query is
        // skipped.
        if (calendarId != 0l) {
            List<ContentValues> values = CursorTool.queryAllValues(resolver,
                new QueryBuilder(EventColumns.CONTENT_URI).whereAlso(EventColumns.CALENDAR_ID, calendarId)
                    .whereAlso(EventColumns.DESCRIPTION, tagName)
                    .withProjection(new String[] {EventColumns.ID, EventColumns.DESCRIPTION})
                    .build());
            if (values == null || values.size() == 0) {
                if (create) {
                    ContentValues cv = new ContentValues();
                    cv.put(EventColumns.CALENDAR_ID, calendarId);
                    cv.put(EventColumns.DTSTART, 946681200000L);

                    // DTEND is 3,600,000 ms after DTSTART, so the holder event spans one hour.
                    cv.put(EventColumns.DTEND, 946684800000L);
                    cv.put(EventColumns.TITLE,
                        "iCal Import/Export Tag holder event");
                    cv.put(EventColumns.DESCRIPTION, tagName);

                    Uri uri = resolver.insert(toTagUri(EventColumns.CONTENT_URI), cv);
                    // The new event id is parsed from the last path segment of the Uri returned by
                    // the insert.
                    eventId = Long.parseLong(uri.getLastPathSegment());
                } else {
                    eventId = 0;
                }
            } else {
                // If several events match the description, the first row returned wins.
                ContentValues cv = values.get(0);
                eventId = cv.getAsLong(EventColumns.ID);
            }
        }
        return eventId;
    }

    /**
     * Looks the calendar up by its fixed name. If it is absent and create is true, it inserts a
     * hidden, non-syncing gray calendar. If it is absent and create is false, it returns 0.
     */
    private long findOrCreateTagCalendar(boolean create) {
        long id;
        ContentValues calendarValues = CursorTool.queryFirstValues(resolver, new QueryBuilder(
            AndroidCalendar.CONTENT_URI).whereAlso(AndroidCalendar.NAME_COLUMN,
            "iCalImportExportTagHolderCalendarDontUseDontDelete")
            .withProjection(AndroidCalendar.ID_COLUMN).build());
        if (calendarValues == null) {
            if (create) {
                Uri uri = new AndroidCalendar.CalendarEditor().withAccountName("iCalImportExport")
                    .withDisplayName("iCal Import/Export Tag holder calendar")
                    .withName("iCalImportExportTagHolderCalendarDontUseDontDelete")
                    .withColor(Color.GRAY).withVisible(false).withSyncEvents(false).insert(resolver, null);
                id = Long.parseLong(uri.getLastPathSegment());
            } else {
                id = 0;
            }
        } else {
            id = calendarValues.getAsLong(AndroidCalendar.ID_COLUMN);
        }
        return id;
    }

    private Uri toTagUri(Uri uri) {
        // Wraps the Uri with a fixed account name and the local account type through
        // CalendarUris.buildFilterUri.
        return CalendarUris.buildFilterUri(uri,
            "icalimportexport", AndroidCalendar.LOCAL_ACCOUNT_TYPE);
    }

    @Override
    protected boolean isCorrectMode() {
        return false;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
