/*
 * Keeps one calendar's extended-property tag rows in step with an import. After events are
 * written, syncTags reads every property row named by the calendar key and sorts each one by its
 * tag and by whether its event was among the inserted ids. It then issues batched deletes, retags
 * and inserts, and deletes events that still carry the configured tag but were not imported. In
 * workaround mode it also drops tag rows whose event is gone. Subclasses pick the mode and supply
 * logging and the lifecycle hooks.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public abstract class TagHandler {

    protected ImportConfiguration configuration;
    protected String calendarKey;
    protected ProviderAccessor resolver;
    protected ProviderAccessor batchResolver;
    protected AndroidCalendar calendar;

    /**
     * Batch operations go through batchResolver, which wraps the given accessor in a
     * calendar-scoped one unless it already is one; with no calendar the scope falls back to the
     * local account type. calendarKey stays null when calendar is null.
     */
    protected TagHandler(ImportConfiguration configuration, AndroidCalendar calendar, ProviderAccessor resolver) {

        this.configuration = configuration;
        this.calendar = calendar;
        this.resolver = resolver;

        if (!(resolver instanceof CalendarScopedAccessor)) {

            if (calendar == null) {

                this.batchResolver = new CalendarScopedAccessor(resolver, "icalimportexport", AndroidCalendar.LOCAL_ACCOUNT_TYPE);
            } else {
                this.batchResolver = new CalendarScopedAccessor(resolver, calendar);
            }
        } else
            this.batchResolver = resolver;


        if (calendar != null) {
            calendarKey = ExtendedProperties.getCalendarTag(calendar);

        }
    }

    /**
     * Chooses the subclass from usesCorrectTags, so androidCalendar must not be null here even
     * though the constructor tolerates it.
     */
    public static TagHandler create(ImportConfiguration configuration, AndroidCalendar androidCalendar, ProviderAccessor resolver, Context context) {

        TagHandler tagHandler;

        if (androidCalendar.usesCorrectTags()) {
            tagHandler = new CorrectTagHandler(configuration, androidCalendar, resolver);
        } else {
            tagHandler = new WorkaroundTagHandler(configuration, androidCalendar, resolver, context);
        }

        return tagHandler;
    }

    public void syncTags(CountingProcessListener listener, List<Long> insertedIds) {

        // Without a configured tag there is nothing to sync, so the whole pass is skipped.
        if (configuration != null && configuration.getTag() != null) {

            syncTagsWith(this.isCorrectMode(), listener, insertedIds);
        }
    }

    protected abstract boolean isCorrectMode();

    private void syncTagsWith(boolean preferPositionData, CountingProcessListener listener, List<Long> insertedIds) {

        List<TagEntry> rows = new ArrayList<>();
        Cursor cursor = null;
        try {

            // Query data to sync
            cursor = new QueryBuilder()
                    .setUri(ExtendedProperties.contentUri)
                    .setProjection(ExtendedProperties.eventIdColumn, ExtendedProperties.idColumn, ExtendedProperties.valueColumn)
                    .where(ExtendedProperties.nameColumn, (Object) calendarKey)
                    .build().query(resolver);

            // Each value is split into tag and event id; in correct mode the event id comes from
            // the event-id column, otherwise it is parsed from the second part of the split value.
            while (cursor.moveToNext()) {
                String[] split = ExtendedProperties.splitKey(cursor.getString(2));
                String tagId = split[0];
                long eventId = preferPositionData ? cursor.getLong(0) : Long.parseLong(split[1]);
                rows.add(new TagEntry(eventId, cursor.getLong(1), tagId));
            }

        } finally {
            IoUtils.close(cursor);
        }

        getLogger().debug("[NEW] All existing tags: {}", rows);

        // foreignObsoleteIds starts as every inserted id and loses each id that already has a tag
        // row, leaving the ids that need a new row.
        Set<Long> idsToInsert = new HashSet<>(insertedIds);

        Set<Long> foreignObsoleteIds = new HashSet<>(idsToInsert);

        List<TagEntry> otherTagEntries = new ArrayList<>();
        List<TagEntry> foundRowsWithTag = new ArrayList<>();
        List<TagEntry> oldRowsFromSync = new ArrayList<>();
        Map<Long, TagEntry> invalidRows = new HashMap<>();
        Set<Long> knownDeletes = new HashSet<>();
        Set<Long> knownNews = new HashSet<>();

        // For example, with tag T, inserted ids {1,2,3} and rows (1,T), (4,T), (2,U), (5,U): event
        // 1 is already tagged, event 4 carries T but was not imported and becomes a delete, event
        // 2 goes to otherTagEntries, event 5 is a possible orphan, and id 3 is left needing an
        // insert.
        for (TagEntry row : rows) {
            if (TextUtils.equals(row.tag, configuration.getTag())) {
                if (!idsToInsert.contains(row.eventId)) {
                    oldRowsFromSync.add(row);
                    knownDeletes.add(row.eventId);
                } else {
                    foundRowsWithTag.add(row);
                    knownNews.add(row.eventId);
                    foreignObsoleteIds.remove(row.eventId);
                }
            } else {
                if (idsToInsert.contains(row.eventId)) {
                    otherTagEntries.add(row);
                    foreignObsoleteIds.remove(row.eventId);
                } else {
                    // Keyed by event id, so a later row for the same event replaces an earlier one
                    // here.
                    invalidRows.put(row.eventId, row);
                }
            }
        }

        List<TagEntry> foundRowsWithTagsToChange = new ArrayList<>();
        List<TagEntry> foundRowsWithTagsToRemove = new ArrayList<>();

        // An inserted event that already has a row with the configured tag gets its other-tag row
        // deleted; otherwise that row is rewritten to the configured tag instead of adding a new
        // one, so in the example event 2 is retagged to T.
        for (TagEntry entry : otherTagEntries) {

            if (knownDeletes.contains(entry.eventId)) {

                foundRowsWithTagsToRemove.add(entry);
            } else if (knownNews.contains(entry.eventId)) {
                foundRowsWithTagsToRemove.add(entry);

            } else {
                foundRowsWithTagsToChange.add(entry);
            }
        }

        // Just 1 batch for all tag ops
        ArrayList<ContentProviderOperation> opsUpdate = new ArrayList<>();

        for (TagEntry row : foundRowsWithTagsToRemove) {

            final ContentProviderOperation build = new QueryBuilder(ExtendedProperties.contentUri, row.propertyRowId).build().buildDelete(batchResolver);
            opsUpdate.add(build);
        }

        for (TagEntry row : foundRowsWithTagsToChange) {
            final ContentProviderOperation build = new QueryBuilder(ExtendedProperties.contentUri, row.propertyRowId)
                    .putValue(ExtendedProperties.valueColumn, ExtendedProperties.buildKey(this.configuration.getTag(), row.eventId))
                    .build().buildUpdate(batchResolver);
            opsUpdate.add(build);
        }

        for (Long idToInsert : foreignObsoleteIds) {

            // The event-id column gets the id through toLocalId, while the value embeds the id as
            // given.
            final ContentProviderOperation build = new QueryBuilder(ExtendedProperties.contentUri)
                    .putValue(ExtendedProperties.eventIdColumn, toLocalId(idToInsert))
                    .putValue(ExtendedProperties.nameColumn, calendarKey)
                    .putValue(ExtendedProperties.valueColumn, ExtendedProperties.buildKey(configuration.getTag(), idToInsert))
                    .build().buildInsert(batchResolver);
            opsUpdate.add(build);
        }

        // Only in workaround mode are the tag rows of removed events deleted explicitly; in
        // correct mode only the events themselves are deleted below.
        if (!preferPositionData) {
            for (TagEntry row : oldRowsFromSync) {
                final ContentProviderOperation build = new QueryBuilder(
                        ExtendedProperties.contentUri, row.propertyRowId).build().buildDelete(batchResolver);
                opsUpdate.add(build);
            }
        }

        // A failure of this batch is only logged, so the event deletion below still runs, against
        // the unwrapped resolver.
        execBatch(batchResolver, "Changing tag information failed…", opsUpdate);

        ArrayList<ContentProviderOperation> opsDelete = new ArrayList<>();

        // Listeners hear of each removal before the batch runs, using the event's current values;
        // an event that no longer resolves gets no notification, but its delete is still queued.
        for (TagEntry row : oldRowsFromSync) {

            final ContentValues contentValues = CursorTool.queryFirstValues(resolver, new QueryBuilder(EventColumns.CONTENT_URI, row.eventId).build());

            if (contentValues != null) {

                listener.onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, 0L, (VEvent) null, contentValues, 1, (Exception) null);
            }

            final ContentProviderOperation build = new QueryBuilder(EventColumns.CONTENT_URI, row.eventId).build().buildDelete(resolver);
            opsDelete.add(build);
        }
        execBatch(resolver, "Deleting actual events failed…", opsDelete);

        if (!preferPositionData && invalidRows.size() > 0) {
            try {
                // Every event id of the calendar is scanned and struck from invalidRows, stopping
                // early once none remain; the rows left are tag rows whose event is absent from
                // this calendar.
                cursor = new QueryBuilder(EventColumns.CONTENT_URI).withProjection(EventColumns.ID).whereAlso(EventColumns.CALENDAR_ID, calendar.getId()).query(resolver);

                while (cursor.moveToNext()) {

                    invalidRows.remove(cursor.getLong(0));
                    if (invalidRows.size() == 0)
                        break;
                }

            } catch (Exception ex) {
                // A failed query is logged, and the cleanup below then works with whatever entries
                // remain.
                getLogger().error("Failed to query invalid tags…", ex);
            } finally {
                IoUtils.close(cursor);
            }

            if (invalidRows.size() > 0) {

                ArrayList<ContentProviderOperation> opsCleanup = new ArrayList<>();

                for (TagEntry row : invalidRows.values()) {

                    final ContentProviderOperation build = new QueryBuilder(
                            ExtendedProperties.contentUri, row.propertyRowId).build().buildDelete(batchResolver);
                    opsCleanup.add(build);
                }

                execBatch(batchResolver, "Deleting tag orphans failed…", opsCleanup);
                getLogger().info("Found {} orphans…", opsCleanup.size());
            }
        }
    }

    /**
     * Null or empty lists are skipped; exceptions from applyBatch are logged with the given
     * message and not rethrown.
     */
    private void execBatch(ProviderAccessor resolver, String errorMessage, ArrayList<ContentProviderOperation> ops) {
        if (ops != null && ops.size() != 0)
            try {
                resolver.applyBatch(AndroidCalendar.PROVIDER_AUTHORITY, ops);
            } catch (Exception ex) {
                getLogger().error(errorMessage, ex);
            }
    }

    /**
     * Identity here; the value written to the event-id column of new tag rows passes through this
     * hook.
     */
    protected long toLocalId(long idToInsert) {
        return idToInsert;
    }

    protected abstract Logger getLogger();

    public abstract void onStart();

    public abstract void onEventDeleted(long id);

    public abstract void onEventUpdated(long id, List<ContentProviderOperation> operations);

    /**
     * One extended-property row: eventId as resolved in the read loop, propertyRowId as the row's
     * own id used for deletes and updates, and tag as the first part of the value.
     */
    private class TagEntry {
        private long eventId;
        private long propertyRowId;
        private String tag;

        public TagEntry(long eventId, long propertyRowId, String tag) {

            this.eventId = eventId;
            this.propertyRowId = propertyRowId;
            this.tag = tag;
        }

        @Override
        public String toString() {
            return "DH{" +
                    eventId +
                    ", " + propertyRowId +
                    ", '" + tag + '\'' +
                    '}';
        }
    }
}
