/*
 * Imports one CalDAV calendar into its local Android calendar. syncCalendar calls initialize
 * first, then fetches either the changes since the stored sync token or, on a first sync or token
 * failure, the full event list. It deletes local copies of remotely deleted events and sorts the
 * rest by comparing hrefs and ETags against local rows. Changed bodies are then loaded in chunks
 * through loadRemoteEvents and importEvent. Outcomes go to the collecting listener, and
 * flushListener finishes the InsertProcessor and merges the counts even when an exception escapes.
 * One ImportConfiguration is reused for every calendar and event, so per-event settings such as
 * the preset event id are reset before each import.
 */
package tk.beldavio.ical.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.CalendarFixer;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.CalDavEventMapper;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.premium.R;

public class ImportSyncUtils extends AbstractSyncUtils<CountingProcessListener> {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.ImportSyncUtils");

    private ImportConfiguration importConfiguration;
    private InsertProcessor importProcessor;
    private TimeZoneAwareCalendarBuilder icalParser;
    private CalDavEventMapper importEventHandler;

    public ImportSyncUtils(SignalBroadcaster broadcaster, SyncManager syncManager, Context context,
                           ProviderAccessor databaseHelper, CalDavSardineImpl sardine) {
        super(broadcaster, syncManager, context, databaseHelper, sardine);

        configureImport();
    }

    private void configureImport() {
        // Built once per instance, so the skip-insert-check preference read here only takes effect
        // for a newly created instance.
        importConfiguration = new ImportConfiguration();
        importConfiguration.setUseAttendees(true);
        importConfiguration.setDontUseExtendedSearch(true);
        importConfiguration.setSkipUselessUpdates(false);
        importConfiguration.setSkipInsertCheck(Preferences.getInstance(getContext()).isSkipInsertCheck());
    }

    public void syncCalendar(final CalDavCalendar calDavCalendar, AndroidCalendar androidCalendar, int chunkSize) {

        // Must come first: it sets the calendar that every query below filters on and creates the
        // processor that flushListener finishes.
        initialize(androidCalendar, calDavCalendar);

        try {

            getBroadcaster().notifyProgress(R.string.syncer_progress_loading_remote_events);
            List<CalDavEvent> calDavEvents = null;

            boolean firstSync = false;

            // With a stored token only the changes since it are requested; the new token from the
            // server is stored on the remote calendar object, not on androidCalendar.
            if (!TextUtils.isEmpty(androidCalendar.getSyncToken())) {
                try {
                    Pair<List<CalDavEvent>, String> localData = getSardine().getEventsWithSyncToken(calDavCalendar, androidCalendar.getSyncToken());
                    calDavEvents = localData.first;

                    LOG.debug("Setting sync token from {} to {}", getCalendar().getSyncToken(), localData.second);

                    if (!TextUtils.isEmpty(localData.second)) {
                        calDavCalendar.setSyncToken(localData.second);
                    }
                } catch (Exception e) {
                    LOG.error("Retrieving sync token failed…", e);
                    // Any failure of the delta request falls back to a full sync instead of
                    // aborting this calendar.
                    firstSync = true;
                }
            } else {
                firstSync = true;
            }

            if (firstSync) {
                // On a full sync every local event of the calendar is first tagged "delete" in
                // SYNC_DATA3, and events found unchanged below are re-tagged "keep" in one batch.
                deleteTaggedEvents();
                calDavEvents = getSardine().getEvents(calDavCalendar);
            }

            List<Pair<Long, CalDavEvent>> calDavEventsToLoad = new LinkedList<>();

            List<CalDavEvent> deletedRemoteEvents = new LinkedList<>();

            ArrayList<ContentProviderOperation> callbackLocalEvents = new ArrayList<>();

            // findLocalEventId sorts each event: -2 means unchanged locally, and anything else
            // goes to the load list with its local row id, or -1 for an event with no local row.
            for (CalDavEvent calDavEvent : calDavEvents) {
                if (calDavEvent.isDeleted()) {
                    deletedRemoteEvents.add(calDavEvent);
                    continue;
                }

                long localId = findLocalEventId(calDavEvent);

                if (localId == -2l) {
                    if (firstSync) {
                        // Unchanged events only need the keep tag on a full sync, because only
                        // then was everything tagged "delete".
                        callbackLocalEvents.add(buildKeepOperation(calDavEvent.getRelativeHref()));
                    }
                } else {
                    calDavEventsToLoad.add(new Pair<>(localId, calDavEvent));
                }
            }

            // The events to import are counted up front; importEvent takes one off per success
            // before merging that event's own counts.
            getCollectingListener().addCount(calDavEventsToLoad.size());

            for (CalDavEvent event : deletedRemoteEvents) {
                // Matches both the plain and the fixed href form, the same pair findLocalEventId
                // looks up.
                QueryBuilder.Request query = new QueryBuilder()
                    .setUri(EventColumns.CONTENT_URI)
                    .where(EventColumns.CALENDAR_ID, getCalendar().getId())
                    .andWhereGroup(EventColumns.SYNC_DATA2, event.getRelativeHref())
                    .orWhere(EventColumns.SYNC_DATA2, event.getFixedRelativeHref())
                    .closeGroup().build();

                // The row is read before it is deleted only when an overview is stored, so the
                // report can show the deleted event's values; otherwise only the remote href is
                // reported.
                ContentValues last =
                    isStoreOverview() ? CursorTool.queryFirstValues(getDatabaseHelper(), query) : null;

                // Nothing is reported when no local row matched, for example a remote delete for
                // an event that was never imported.
                if (query.delete(getDatabaseHelper()) > 0) {
                    if (last == null) {
                        getCollectingListener().onEvent(ProcessListener.OPERATION.DELETE,
                            ProcessListener.STATE.SUCCESS, event.getAbsoluteHref(), null, 1, null);
                    } else {
                        getCollectingListener().onEventChanged(ProcessListener.OPERATION.DELETE,
                            ProcessListener.STATE.SUCCESS, last.getAsLong(EventColumns.ID), (VEvent) null, last, 1, null);
                    }
                }
            }

            // Applied after the deletes and before any body is fetched or imported.
            markEventsToKeep(callbackLocalEvents);

            // Guava's partition needs chunkSize above zero and yields consecutive views; for
            // example 250 events with chunkSize 100 become batches of 100, 100 and 50, each
            // fetched in one multi-get.
            List<List<Pair<Long, CalDavEvent>>> split = Lists.partition(calDavEventsToLoad, chunkSize);

            for (List<Pair<Long, CalDavEvent>> batch : split) {
                loadRemoteEvents(calDavCalendar, batch);
            }
        } finally {
            // Runs even when fetching or a query throws, so the counts gathered so far still reach
            // the total.
            flushListener();
        }
    }

    private void deleteTaggedEvents() {
        // Only tags rows: it sets SYNC_DATA3 to "delete" on every event of the calendar, and the
        // count is of updated rows.
        int deleted = new QueryBuilder()
            .setUri(EventColumns.CONTENT_URI)
            .where(EventColumns.CALENDAR_ID, getCalendar().getId())
            .putValue(EventColumns.SYNC_DATA3, "delete")
            .build().update(getDatabaseHelper());

        if (deleted > 0) {
            LOG.debug("Events tagged for deletion, {}", deleted);
        }
    }

    private void markEventsToKeep(ArrayList<ContentProviderOperation> callbackLocalEvents) {
        if (!callbackLocalEvents.isEmpty()) {
            // Sent as one batch against the Android calendar provider's authority; the returned
            // array holds the success, overall and failed counts in that order, as logged.
            int[] success = getDatabaseHelper().applyBatchAndCount("com.android.calendar", callbackLocalEvents);
            LOG.debug("Marked events to keep: success: {}, overall marked: {}, failed: {}", success[0], success[1], success[2]);
        }
    }

    private void loadRemoteEvents(CalDavCalendar calDavCalendar, List<Pair<Long, CalDavEvent>> toLoadEvents) {
        if (toLoadEvents.size() == 0) {
            LOG.debug("Nothing to load from server.");
            return;
        }

        // Lists.transform passes a lazy view of the remote events; the loop below reads the bodies
        // back from those same CalDavEvent objects.
        getSardine().getMultiEventBodies(calDavCalendar, Lists.transform(toLoadEvents,
            new Function<Pair<Long, CalDavEvent>, CalDavEvent>() {
                @Override
                public CalDavEvent apply(Pair<Long, CalDavEvent> pair) {
                    return pair.second;
                }
            }));

        int bodyMissing = 0;

        for (Pair<Long, CalDavEvent> localAndRemote : toLoadEvents) {
            long localId = localAndRemote.first;
            CalDavEvent remoteEvent = localAndRemote.second;

            // An event whose body is still empty is skipped and only counted for the warning
            // below, so it is neither imported nor reported as failed.
            if (TextUtils.isEmpty(localAndRemote.second.getVevent())) {
                bodyMissing++;
                continue;
            }

            LOG.debug("{} event locally: {}", localId == -1l ? "insert" : "update", remoteEvent.getRelativeHref());
            importEvent(localId, remoteEvent);
            // Frees the body text once imported, so it is not held for the rest of the sync.
            remoteEvent.setVevent(null);
        }

        // Reports the collecting listener's running success after each batch, so progress rises
        // batch by batch.
        getBroadcaster().notifyProgressResource(R.string.syncer_progress_importing,
            getCollectingListener().getSuccess());

        if (bodyMissing > 0) {
            LOG.warn("Body of {} events could not be retrieved.", bodyMissing);
        }
    }


    // Returns the local id to update, -1 if the event is unknown locally, -2 if it is up to date.
    private long findLocalEventId(CalDavEvent remoteEvent) {
        Cursor cursor = null;
        List<Long> wrongHrefEvents = null;
        try {
            cursor = new QueryBuilder()
                .setUri(EventColumns.CONTENT_URI)
                .setProjection(EventColumns.ID, EventColumns.SYNC_DATA1, EventColumns.SYNC_DATA2)
                .where(EventColumns.CALENDAR_ID, getCalendar().getId())
                .andWhereGroup(EventColumns.SYNC_DATA2, remoteEvent.getRelativeHref())
                .orWhere(EventColumns.SYNC_DATA2, remoteEvent.getFixedRelativeHref())
                .closeGroup().build().query(getDatabaseHelper());

            // Both branches below return, so only the first matching row is examined and any
            // duplicate rows are ignored.
            while (cursor.moveToNext()) {
                LOG.debug("Local href: {}, remote href: {}", cursor.getString(2), remoteEvent.getRelativeHref());

                // A row found only through the fixed href is remembered, so the finally block
                // rewrites its SYNC_DATA2 to the plain relative href even after this method has
                // returned.
                if (!TextUtils.equals(remoteEvent.getRelativeHref(), cursor.getString(2))) {
                    LOG.debug("Sync href needs update…");

                    if (wrongHrefEvents == null) {
                        wrongHrefEvents = new LinkedList<>();
                    }
                    wrongHrefEvents.add(cursor.getLong(0));
                }

                // Equality of the remote ETag and SYNC_DATA1 decides the result: equal gives -2,
                // otherwise the row id is returned; for example local "a1" against remote "a2"
                // returns that row's id.
                if (TextUtils.equals(remoteEvent.geteTag(), cursor.getString(1))) {
                    LOG.debug("etags match, no update required.");
                    return -2l;
                } else {
                    LOG.debug("etags don't match, update required: local: {}, remote: {}", cursor.getString(1), remoteEvent.geteTag());
                    return cursor.getLong(0);
                }
            }
        } finally {
            // Closing and the href rewrite run on every exit path, including both early returns.
            IoUtils.close(cursor);

            if (wrongHrefEvents != null) {
                for (long id : wrongHrefEvents) {
                    new QueryBuilder()
                        .setUri(CalendarUris.appendId(EventColumns.CONTENT_URI, id))
                        .putValue(EventColumns.SYNC_DATA2, remoteEvent.getRelativeHref())
                        .build().update(getDatabaseHelper());
                }
            }
        }

        return -1l;
    }

    private ContentProviderOperation buildKeepOperation(String relativeHref) {
        // Matches on the plain href and the calendar only; a row stored under the fixed form is
        // still found, because findLocalEventId has already rewritten its href before this
        // operation is built.
        return new QueryBuilder()
            .setUri(EventColumns.CONTENT_URI)
            .where(EventColumns.SYNC_DATA2, relativeHref)
            .andWhere(EventColumns.CALENDAR_ID, getCalendar().getId())
            .build().updateBuilder(getDatabaseHelper())
            .withValue(EventColumns.SYNC_DATA3, "keep")
            .build();
    }

    @Override
    protected void flushListener() {
        // The processor is finished before the collecting counts are merged; it is null until
        // initialize has run.
        if (importProcessor != null) {
            importProcessor.finish();
        }

        super.flushListener();
    }

    protected void initialize(AndroidCalendar androidCalendar, CalDavCalendar calDavCalendar) {
        super.setCalendar(androidCalendar);
        // A new processor per calendar reports into the per-event listener, which importEvent
        // clears before every event.
        importProcessor = new InsertProcessor(getContext(), false, getDatabaseHelper(), getListener(), false);
        icalParser = new TimeZoneAwareCalendarBuilder();
        importEventHandler = new CalDavEventMapper();

        // These overwrite the calendar-specific parts of the shared configuration, including the
        // mapper that receives each CalDavEvent and the remote calendar's default time zone.
        importConfiguration.setCaldav(true);
        importConfiguration.setListener(importEventHandler);
        importConfiguration.setDefaultVTimezone(calDavCalendar.getDefaultVTimeZone());
        importConfiguration.setDontUseExtendedSearch(true);
    }

    private void importEvent(long localId, CalDavEvent remoteEvent) {
        // A local id of -1 means there is no local row, so the import counts as an insert; any
        // other id counts as an update.
        ProcessListener.OPERATION operation = localId == -1l
            ?
            ProcessListener.OPERATION.INSERT
            :
            ProcessListener.OPERATION.UPDATE;

        try {
            // Clears the per-event listener so the checks below see only this event's result.
            finishListener();

            if (localId != -1l) {
                // events carrying a RECURRENCE-ID get no preset event id
                if (remoteEvent.getVevent().contains("RECURRENCE-ID")) {
                    LOG.info("Wont preset id.");
                    importConfiguration.clearEventId();
                } else {
                    LOG.debug("Presetting event id: {}", localId);
                    importConfiguration.setEventId(localId);
                }
            } else {
                // The id is cleared in every branch that does not preset it, because the shared
                // configuration would otherwise keep the previous event's id.
                importConfiguration.clearEventId();
            }

            // The mapper set as the configuration's listener in initialize is pointed at this
            // remote event before the import runs.
            importEventHandler.setCalDavEvent(remoteEvent);

            // A parse failure lands in the catch below and counts as one failed event.
            Calendar calendar = icalParser.buildCalendar(remoteEvent.getVevent());
            CalendarFixer.fix(calendar);

            importProcessor.insertFromCalendar(getCalendar(), calendar, null, importConfiguration);

            // When the processor recorded any failure, every status it holds for this event
            // becomes a FAILED entry carrying the remote href and body.
            if (getListener().getSuccess().getFailedCount() > 0) {
                for (StatusObject<VEvent> status : getListener().getEvents()) {
                    getCollectingListener().onEvent(operation,
                        ProcessListener.STATE.FAILED,
                        remoteEvent.getAbsoluteHref(),
                        remoteEvent.getVevent(),
                        1, status.getException());
                }
            } else {
                // This event was already counted by addCount in syncCalendar, so one is taken off
                // overallCount before the per-event listener's counts are merged in.
                getCollectingListener().getSuccess().overallCount--;
                getCollectingListener().mergeFrom(getListener());
            }

        } catch (Exception e) {
            // The body is still set here because loadRemoteEvents clears it only after importEvent
            // returns.
            getCollectingListener().onEvent(operation,
                ProcessListener.STATE.FAILED,
                remoteEvent.getAbsoluteHref(),
                remoteEvent.getVevent(),
                1, e);
        }
    }

    @Override
    protected CountingProcessListener createListener() {
        return new CountingProcessListener();
    }
}
