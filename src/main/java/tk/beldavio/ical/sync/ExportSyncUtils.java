/*
 * Pushes locally changed calendar events to a CalDAV server and writes the server's state back
 * into the local event rows. exportLocalChanges loads the dirty records and calls initialize to
 * set up the calendar, base URI, export processor and organizer mode for the session. It then
 * sends each record to deleteEvent, updateEvent or insertEvent. Inserts and updates export an
 * event together with its exceptions as one iCalendar object, adjust its ORGANIZER properties,
 * send it through the Sardine client and call markClean to store href, etag and uid. Ids exported
 * together go into handledEventIds, so later records of the same series are skipped.
 */
package tk.beldavio.ical.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Joiner;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Organizer;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor._import.EventImportContext;
import tk.beldavio.ical.sync.recurrence.EventRecord;
import tk.beldavio.ical.sync.recurrence.RecurrenceResolver;
import tk.beldavio.ical.sync.converters.ConvertingProcessListener;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.android.deprecatedutils.util.UriUtils;
import tk.beldavio.ical.tools.calendar.CalendarWriter;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.premium.R;

public class ExportSyncUtils extends AbstractSyncUtils {
    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.ExportSyncUtils");

    /**
     * Contains ids that have already been handled during the current export session. This is important if an event
     * with exceptions is handled, as this marks the exceptions as already handled. This prevents unnecessary and/or
     * duplicated handling later.
     */
    private Set<Long> handledEventIds = new HashSet<Long>();
    /**
     * Set by initialize and used by every server call, so it stays null until exportLocalChanges
     * has called initialize.
     */
    private CalDavCalendar calDavCalendar;
    private ExportProcessor processor;
    private URI calendarUri;

    /**
     * Chosen per session in initialize and read by handleOrganizer.
     */
    private ORGANIZER_HANDLING organizerHandling;

    private enum ORGANIZER_HANDLING {
        NONE,
        REMOVE,
        ALWAYS_ADD_OR_REPLACE_BY_OWNER
    }

    /**
     * updateEvent and insertEvent cast getListener() to ConvertingProcessListener, which is the
     * type returned here.
     */
    @Override
    public CountingProcessListener createListener() {
        return createConvertingListener();
    }

    public ExportSyncUtils(SignalBroadcaster broadcaster, SyncManager syncManager, Context context,
                           ProviderAccessor databaseHelper, CalDavSardineImpl sardine) {
        super(broadcaster, syncManager, context, databaseHelper, sardine);
    }

    /**
     * Returns early, without calling initialize or flushListener, when the loader gives null or an
     * empty list.
     */
    public void exportLocalChanges(boolean fullSync, AndroidCalendar calendar, CalDavCalendar dirtyResource) throws Exception {
        getBroadcaster().notifyProgress(R.string.syncer_progress_checking_for_local_changes);
        List<EventRecord> dirtyEvents = RecurrenceResolver.loadEvents(getDatabaseHelper(), calendar);

        if (dirtyEvents == null || dirtyEvents.size() == 0) {
            logger.info("No local changes found.");
            return;
        }

        getBroadcaster().notifyProgressText(getContext().getString(R.string.syncer_progress_local_changes, dirtyEvents.size()));
        getCollectingListener().addCount(dirtyEvents.size());

        logger.info("Found: {} locally modified events.", dirtyEvents.size());
        // Must run before the loop, because the three handlers rely on the processor, calendarUri
        // and calDavCalendar that it sets.
        initialize(calendar, dirtyResource);

        int errorCount = 0;

        for (EventRecord dirtyEvent : dirtyEvents) {
            // Check if the event was already handled.
            if (this.handledEventIds.contains(dirtyEvent.getEventId())) {
                logger.info("Event {} was already handled.", dirtyEvent.getEventId());
                continue;
            }

            // A record with an href already exists on the server and is updated. A record without
            // one has never been uploaded and is created.
            if (dirtyEvent.isDeleted()) {
                deleteEvent(dirtyEvent);
            } else if (dirtyEvent.getHref() != null) {
                updateEvent(dirtyEvent);
            } else {
                insertEvent(dirtyEvent);
            }

            getBroadcaster().notifyProgressResource(R.string.syncer_progress_exporting, getCollectingListener()
                    .getSuccess());

            // errorCount rises by one for each event after which the listener reports connection
            // errors and drops back to zero when it reports none. At the second such event in a
            // row, the listener's connection exception is thrown and the remaining records are not
            // exported.
            if (getCollectingListener().countConnectionErrors() == 0)
                errorCount = 0;
            else
                errorCount++;

            if (errorCount > 1)
                throw getCollectingListener().getConnectionException();
        }

        // Only reached when the loop finishes without throwing.
        flushListener();
    }

    /**
     * The processor is bound to the listener that getListener() returns at this moment. Clearing
     * handledEventIds makes each call start a fresh session.
     */
    protected void initialize(AndroidCalendar calendar, CalDavCalendar calDavCalendar) {
        super.setCalendar(calendar);
        this.calDavCalendar = calDavCalendar;
        this.calendarUri = UriUtils.createUri(calDavCalendar.getFullUrl());

        this.processor = new ExportProcessor(this.getContext(), false, this.getDatabaseHelper(), calendar, this
                .getListener(), false);

        this.handledEventIds.clear();


        // A base URL containing this marker makes handleOrganizer strip every ORGANIZER. Any other
        // URL leaves organizers to be merged only.
        if (calDavCalendar.getBaseUrl().contains("icloud"))
            this.organizerHandling = ORGANIZER_HANDLING.REMOVE;
        else
            this.organizerHandling = ORGANIZER_HANDLING.NONE;
    }

    public ConvertingProcessListener createConvertingListener() {
        return new ConvertingProcessListener();
    }

    /**
     * Collects the record's own id and all its related ids, then exports exactly those rows of the
     * current calendar as one Calendar object.
     */
    private Calendar buildCalendarForEvent(final EventRecord event) {
        finishListener();

        Set<Long> exportIds = new HashSet<Long>();
        exportIds.add(event.getEventId());
        exportIds.addAll(event.getAllIds());

        logger.debug("Exporting: {}", exportIds);
        Calendar calendar = processor.exportCalendar(new ExportProcessor.EventQuery() {
            @Override
            public Cursor queryEvents() {
                // A single id gives "_id = 5". Several ids give an IN list in set iteration order,
                // such as "_id IN (5,7,9)". Only the calendar id is bound as an argument, and the
                // numeric ids are concatenated into the clause.
                int isolatedEventCount = exportIds.size();

                String exportIdsSelection;
                if (isolatedEventCount == 1) {
                    exportIdsSelection = " = " + Long.toString(event.getEventId());
                } else {
                    exportIdsSelection = " IN (" + Joiner.on(",").join(exportIds) + ")";
                }

                String[] whereArguments = new String[]{Long.toString(getCalendar().getId())};

                String whereClause = EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.ID + exportIdsSelection;

                return getDatabaseHelper().query(EventColumns.CONTENT_URI, null, whereClause, whereArguments, null);
            }
        }, null, true, true);

        // Marks the whole series as handled, so the exception records that exportLocalChanges
        // meets later are skipped.
        handledEventIds.addAll(exportIds);

        return calendar;
    }

    /**
     * Failures are reported to the collecting listener as a failed UPDATE instead of being thrown.
     * The VEvent is passed along only when the export got that far.
     */
    public void updateEvent(EventRecord event) {
        VEvent updateEvent = null;

        // Tells the converting listener which local event it is processing and which SAVE/UPDATE
        // operation pair applies, before the export runs through it.
        try {
            ((ConvertingProcessListener) getListener()).configure(event.getEventId(), new Pair<ProcessListener.OPERATION,
                    ProcessListener.OPERATION>(ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.UPDATE));

            Calendar calendar = buildCalendarForEvent(event);

            logger.debug("Updateing event: {}, etag: {}", event.getHref(), event.getEtag());

            if (hasEvents(calendar)) {
                // Only the first VEVENT supplies the uid. The others are exceptions of the same
                // series.
                updateEvent = (VEvent) calendar.getComponents(Component.VEVENT).get(0);
                String uid = updateEvent.getUid().getValue();
                handleOrganizer("update", calendar);
                // Stores the uid locally before the server call, so the row keeps the uid that was
                // sent even if the upload fails.
                markClean(event, null, uid, null, true);


                getSardine().updateEvent(
                        toAbsoluteUri(event.getHref()),
                        CalendarWriter.writeToString(calendar),
                        event.getEtag());

                // Runs only after a successful upload. It marks the row clean with the unchanged
                // href and the etag the server now reports.
                markClean(event, event.getHref(), null, fetchEtagForPath(event.getHref(), calDavCalendar));
            }

            // Takes one off the success overall count before this event's listener counts are
            // merged into the collecting listener.
            getCollectingListener().getSuccess().overallCount--;

            getCollectingListener().mergeFrom(getListener());
        } catch (Exception e) {
            getCollectingListener().onEventChanged(ProcessListener.OPERATION.UPDATE,
                    ProcessListener.STATE.FAILED, event.getEventId(), updateEvent, null, 1, e);
        }
    }

    private URI toAbsoluteUri(String href) {
        return UriUtils.resolveUri(calendarUri, href);
    }

    private String toRelativePath(URI absoluteHref) {
        String path = absoluteHref.toASCIIString();
        int position = path.indexOf(calDavCalendar.getUrl());

        if (position > 0)
            path = path.substring(position);
        else
            logger.warn("This should have not happened, absolute href could not be realtivized.");

        return path;
    }

    /**
     * Same flow as updateEvent, except that the href is built from the uid and the relative path
     * of that href is stored afterwards.
     */
    public void insertEvent(EventRecord record) {
        VEvent insertEvent = null;

        try {
            ((ConvertingProcessListener) getListener()).configure(record.getEventId(), new Pair<ProcessListener.OPERATION,
                    ProcessListener.OPERATION>(ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.INSERT));

            Calendar calendar = buildCalendarForEvent(record);

            if (hasEvents(calendar)) {
                insertEvent = (VEvent) calendar.getComponents(Component.VEVENT).get(0);
                String uid = insertEvent.getUid().getValue();

                URI href = eventUri(insertEvent);

                handleOrganizer("create", calendar);

                logger.debug("Inserting event: {}", href);

                markClean(record, null, uid, null, true);
                getSardine().createEvent(href, CalendarWriter.writeToString(calendar));
                // Stores the relative path, not the absolute URI, so later updates resolve it
                // against calendarUri again.
                markClean(record, toRelativePath(href), null, fetchEtagForHref(href.toASCIIString(), calDavCalendar));
            }

            getCollectingListener().getSuccess().overallCount--;

            getCollectingListener().mergeFrom(getListener());
        } catch (Exception e) {
            getCollectingListener().onEventChanged(ProcessListener.OPERATION.INSERT,
                    ProcessListener.STATE.FAILED, record.getEventId(), insertEvent, null, 1, e);
        }
    }

    /**
     * Callers skip the upload and the markClean calls when this returns false, so the record stays
     * dirty.
     */
    private boolean hasEvents(Calendar calendar) {
        boolean hasEvents = true;

        if (calendar.getComponents(Component.VEVENT).size() <= 0) {
            hasEvents = false;
            logger.warn("Calendar has no vevents.");
        }

        return hasEvents;
    }

    /**
     * In REMOVE mode, ORGANIZER is stripped from every VEVENT. Otherwise it is optionally
     * replaced, and then one shared ORGANIZER is put on every VEVENT of the series.
     */
    private void handleOrganizer(String action, Calendar calendar) {
        if (organizerHandling == ORGANIZER_HANDLING.REMOVE) {
            for (Object o: calendar.getComponents(Component.VEVENT)) {
                VEvent v = (VEvent) o;

                if (v.getOrganizer() != null)
                    v.getProperties().remove(v.getOrganizer());
            }
        } else {
            if (organizerHandling == ORGANIZER_HANDLING.ALWAYS_ADD_OR_REPLACE_BY_OWNER) {
                for (Object o : calendar.getComponents(Component.VEVENT)) {
                    VEvent v = (VEvent) o;

                    Organizer organizer = v.getOrganizer();
                    // An organizer whose value already contains the server URL is kept. Any other
                    // organizer is replaced by one built from that URL, and errors from building
                    // it are ignored.
                    if (organizer != null && organizer.getValue().contains(getSyncManager().getServerUrl())) {
                        continue;
                    }

                    try {
                        if (organizer != null)
                            v.getProperties().remove(organizer);

                        v.getProperties().add(new Organizer(getSyncManager().getServerUrl()));
                    } catch (Exception e) { }
                }
            }

            // Give all events of the recurrence the same organizer, preferring the parent's.
            Organizer parentOrganizer = null;
            Organizer childOrganizer = null;

            // If several components carry an organizer, the last one without a recurrence id and
            // the last one with a recurrence id win. Every organizer found is removed.
            for (Object o : calendar.getComponents(Component.VEVENT)) {
                VEvent v = (VEvent) o;

                if (v.getOrganizer() != null) {
                    if (v.getRecurrenceId() == null) {
                        parentOrganizer = v.getOrganizer();
                        v.getProperties().remove(parentOrganizer);
                    } else {
                        childOrganizer = v.getOrganizer();
                        v.getProperties().remove(childOrganizer);
                    }
                }
            }

            if (parentOrganizer != null || childOrganizer != null) {
                // The parent's organizer is preferred and the child's is the fallback. The chosen
                // one is then added to all VEVENTs, including those that had none.
                parentOrganizer = parentOrganizer == null ? childOrganizer : parentOrganizer;

                for (Object o : calendar.getComponents(Component.VEVENT)) {
                    VEvent v = (VEvent) o;

                    v.getProperties().add(parentOrganizer);
                }
            }
        }
    }

    /**
     * When the overview is stored, the row's values are read before deletion so they can be passed
     * to the listener. Any failure is reported as a failed DELETE.
     */
    public void deleteEvent(EventRecord event) {
        ContentValues values = null;
        boolean wasOnServer = false;
        try {
            if (isStoreOverview()) {
                QueryBuilder builder = new QueryBuilder(EventColumns.CONTENT_URI, event.getEventId());
                values = CursorTool.queryFirstValues(getDatabaseHelper(), builder.build());
            }

            // Records without an href were never uploaded, so only the local row is removed.
            if (!TextUtils.isEmpty(event.getHref())) {
                getSardine().deleteEvent(toAbsoluteUri(event.getHref()), event.getEtag());

                logger.debug("Event deleted from server: {}", event.getHref());
                wasOnServer = true;
            }

            int count;

            // markClean stores the same SYNC_DATA2 href on a parent and on all its exceptions, so
            // this single delete removes the whole series from the calendar.
            if (event.hasChildren() && wasOnServer) {
                logger.debug("Deleting parent event: {}", event.getEventId());

                String selection = EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.SYNC_DATA2 + " = ?";
                String[] selectionArgs = new String[] {getCalendar().getIdString(), event.getHref()};

                count = getDatabaseHelper().delete(EventColumns.CONTENT_URI, selection, selectionArgs);
            } else {
                logger.debug("Deleting normal event: {}", event.getEventId());

                Uri deleteUri = CalendarUris.appendId(EventColumns.CONTENT_URI, event.getEventId());
                count = getDatabaseHelper().delete(deleteUri, null, null);
            }

            logger.debug("Deleted {} events.", count);

            // Inform the listener manually, since the Processor is not used.
            getCollectingListener().onEventChanged(ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS, event.getEventId(), null, values, 1, null);
        } catch (Exception e) {
            getCollectingListener().onEventChanged(ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.FAILED, event.getEventId(), null, null, 1, e);
        }
    }

    private void markClean(EventRecord record, String href, String uid, String etag) {
        markClean(record, href, uid, etag, false);
    }

    /**
     * With onlyExport set, only the uid is written, and the dirty flag and sync columns are left
     * alone. Without it, href must be non-null.
     */
    private void markClean(EventRecord record, String href, String uid, String etag, boolean onlyExport) {
        ContentValues values = new ContentValues();

        if (!onlyExport) {
            values.put(EventColumns.DIRTY, 0);
            href = href.replace("@", "%40");
            values.put(EventColumns.SYNC_DATA2, href);
            values.put(EventColumns.SYNC_DATA1, etag);
            values.put(EventColumns.SYNC_DATA3, "keep");
        }

        if (uid != null) {
            // If there is no UID column, the uid is saved through EventImportContext for every id
            // of the record instead, so values may stay empty.
            if (EventColumns.UID_2445 != null)
                values.put(EventColumns.UID_2445, uid);
            else // Inserted if no uid column is available.
            {
                for (long exportedId : record.getAllIds())
                    logger.debug("Manual uid insertion succeeded: {}", EventImportContext.saveManualUid(getDatabaseHelper(), exportedId, uid));
            }
        }

        // Each row is updated only while it is not deleted, belongs to this calendar and still
        // matches the unsynced selection. The id is filled into selectionArgs[1] for each row.
        String selection = EventColumns.DELETED + " = 0 AND " + EventColumns.CALENDAR_ID + " = ? AND " +
                EventColumns.ID + " = ? AND " + RecurrenceResolver.UNSYNCED_SELECTION;
        String[] selectionArgs = new String[] {getCalendar().getIdString(), null};

        ContentValues markParentValues;

        // A parent of exceptions gets its own copy of the values, with its recurrence fields
        // added, so those fields do not leak into the child updates.
        if (record.hasChildren()) {
            logger.debug("Parent event: {}", record.getEventId());
            markParentValues = new ContentValues(values);

            copyParentFields(record.getEventId(), markParentValues);
        } else {
            logger.debug("No parent event: {}", record.getEventId());
            markParentValues = values;
        }

        int count = 0;

        // Mark parent as clean.
        selectionArgs[1] = Long.toString(record.getEventId());
        if (!onlyExport)
            markParentValues.put(EventColumns.SYNC_ID, href);
        // values can be empty in the onlyExport case when the uid went through the manual path.
        // The update is skipped then.
        if (markParentValues.size() > 0)
            count += getDatabaseHelper().update(EventColumns.CONTENT_URI, markParentValues, selection, selectionArgs);

        // If available, mark all exceptions as clean too, using the normal values.
        ContentValues markChildValues = new ContentValues(values);

        if (record.getChildIds() != null)
            for (long eventId : record.getChildIds()) {
                selectionArgs[1] = Long.toString(eventId);

                if (!onlyExport) {
                    // Each child reuses the same ContentValues, and its keys are overwritten on
                    // every loop pass. For example, href "/cal/x.ics" and child 42 give _sync_id
                    // "/cal/x.ics42" with original_sync_id "/cal/x.ics".
                    markChildValues.put("_sync_id", href + eventId);
                    markChildValues.put("original_sync_id", href);
                }
                if (markChildValues.size() > 0)
                    count += getDatabaseHelper().update(EventColumns.CONTENT_URI, markChildValues, selection, selectionArgs);
            }

        logger.debug("Events marked as clean: {}", count);
    }

    /**
     * Reads the parent's recurrence columns and adds the non-empty ones to its update values.
     * DTSTART is always added when the row is found. Nothing is added when the row is missing.
     */
    private void copyParentFields(long eventId, ContentValues markParentValues) {
        Cursor eventCursor = null;

        try {
            String[] projection = new String[] {
                    EventColumns.EXDATE, EventColumns.EXRULE,
                    EventColumns.RDATE, EventColumns.RRULE, EventColumns.DTSTART,
                    EventColumns.DURATION
            };

            eventCursor = getDatabaseHelper().query(CalendarUris.appendId(EventColumns.CONTENT_URI, eventId), projection, null, null, null);

            if (eventCursor.moveToNext()) {
                String exdate = eventCursor.getString(0);
                String exrule = eventCursor.getString(1);
                String rdate = eventCursor.getString(2);
                String rrule = eventCursor.getString(3);
                long dtstart = eventCursor.getLong(4);
                String duration = eventCursor.getString(5);

                if (!TextUtils.isEmpty(exdate)) {
                    markParentValues.put(EventColumns.EXDATE, exdate);
                }

                if (!TextUtils.isEmpty(exrule)) {
                    markParentValues.put(EventColumns.EXRULE, exrule);
                }

                if (!TextUtils.isEmpty(rdate)) {
                    markParentValues.put(EventColumns.RDATE, rdate);
                }

                if (!TextUtils.isEmpty(rrule)) {
                    markParentValues.put(EventColumns.RRULE, rrule);
                }

                if (!TextUtils.isEmpty(duration)) {
                    markParentValues.put(EventColumns.DURATION, duration);
                }

                markParentValues.put(EventColumns.DTSTART, dtstart);
            }
        } finally {
            // Closes the cursor even when reading it throws.
            IoUtils.close(eventCursor);
        }
    }

    /**
     * Prefers the ETag header of the last response. Otherwise it asks the server for the event at
     * the resolved href and takes the first result's etag. The result goes through stripWeakEtag.
     */
    private String fetchEtagForPath(String href, CalDavCalendar dirtyResource) {
        String eTag;

        if (getSardine().hasETag()) {
            eTag = getSardine().getETag();
            logger.debug("Last etag from http header: {}", eTag);
        } else { // Fetch etag from report if no response header is available.
            eTag = ((CalDavEvent) getSardine().getEvent(dirtyResource, toAbsoluteUri(href).toASCIIString()).get(0)).geteTag();
            logger.debug("Last etag from report: {}", eTag);
        }

        return stripWeakEtag(eTag);
    }

    /**
     * Same as fetchEtagForPath, except that href is already absolute and is passed through without
     * resolving.
     */
    private String fetchEtagForHref(String href, CalDavCalendar dirtyResource) {
        String eTag;

        if (getSardine().hasETag()) {
            eTag = getSardine().getETag();
            logger.debug("Last etag from http header: {}", eTag);
        } else { // Fetch etag from report if no response header is available.
            eTag = ((CalDavEvent) getSardine().getEvent(dirtyResource, href).get(0)).geteTag();
            logger.debug("Last etag from report: {}", eTag);
        }

        return stripWeakEtag(eTag);
    }

    /**
     * Drops a leading "W/", so W/"abc" becomes "abc" with its quotes kept. Null or empty values
     * are returned as given.
     */
    private String stripWeakEtag(String eTag) {
        if (!TextUtils.isEmpty(eTag) && eTag.startsWith("W/")) {
            logger.debug("Removed weak etag: {}", eTag);
            eTag = eTag.substring(2);
        }

        return eTag;
    }

    private URI eventUri(VEvent vEvent) {
        return createEventUri(vEvent, calDavCalendar);
    }

    public static URI createEventUri(VEvent vEvent, CalDavCalendar calDavCalendar) {
        String orgUrl = vEvent.getUid().getValue();
        String processedUrl = UriUtils.urlEncode(orgUrl.replace("/", ""));
        logger.trace("Created href from uid: {} -> {}", orgUrl, processedUrl);
        String calendarFullUrl = calDavCalendar.getFullUrl();
        // A separator is added only when the full URL does not already end with "/" and the
        // encoded uid does not start with one.
        if (!(processedUrl.startsWith("/") || calDavCalendar.getFullUrl().endsWith("/"))) {
            calendarFullUrl += "/";
        }

        return UriUtils.createUri(calendarFullUrl + processedUrl + ".ics");
    }
}
