/*
 * Builds an iCalendar object from the events of one Android calendar and, when an input adapter is
 * given, writes it to the adapter's connection and reads it back to compare digests. Each event
 * row from the query gets a UID, is converted to a VEvent by a converter that collects into an
 * ExportEvents, and has its reminders and attendees attached through separate queries. The
 * ExportEvents is then finalized into the Calendar. Events that had no UID can have the generated
 * one stored after the loop. The counting listener receives the event total, per-item results,
 * status lines and the success record. The lock, the event cursor and stop() are released in a
 * finally block.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.NoEventsToExportException;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.BasicConnectionHandle;
import tk.beldavio.ical.model.ExportEvents;
import tk.beldavio.ical.model.ExportFinalizer;
import tk.beldavio.ical.model.converter.AlarmConverter;
import tk.beldavio.ical.model.converter.AttendeeConverter;
import tk.beldavio.ical.model.converter.CEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.model.models.formatters.EventTextFormatter;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.EventImportContext;
import tk.beldavio.ical.processor.hashing.HashingInputStream;
import tk.beldavio.ical.processor.hashing.HashingOutputStream;
import tk.beldavio.ical.processor.general.PairQuery;
import tk.beldavio.ical.tools.BackupCleaner;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.calendar.CalendarWriter;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.icalimportexport.premium.R;

public class ExportProcessor extends ProcessBase {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ExportProcessor.class.getName());
    /**
     * The calendar to export; when null, exportCalendar throws CalendarNotFoundException before
     * any query runs.
     */
    private AndroidCalendar calendar;
    private CountingProcessListener listener;
    private ProviderAccessor database;
    /**
     * Created on the first export and kept, so later exports on the same instance reuse the
     * registry.
     */
    private TimeZoneRegistry timeZones;

    /**
     * Uses true for both pushEvents and callActivityListeners.
     */
    public ExportProcessor(Context context, ProviderAccessor database, AndroidCalendar calendar, CountingProcessListener listener) {
        this(context, true, database, calendar, listener, true);

    }

    public ExportProcessor(Context context, boolean pushEvents, ProviderAccessor database, AndroidCalendar calendar,
                           CountingProcessListener listener, boolean callActivityListeners) {

        super(context, callActivityListeners, pushEvents);
        this.calendar = calendar;
        this.listener = listener;
        this.database = database;
    }

    /**
     * Delegates with an ExportConfiguration built from 0; only that configuration's writeBackUid
     * flag is read by the export.
     */
    public Calendar exportCalendar(EventQuery eventQuery, CredentialInputAdapter inputAdapter,
                                   boolean continueOnParserExceptions, boolean isExportAll) {
        return exportCalendar(eventQuery, inputAdapter, continueOnParserExceptions, isExportAll,
                new ExportConfiguration(0));
    }

    /**
     * SneakyThrows lets the checked exceptions thrown and rethrown below leave the method without
     * a throws clause, so callers must still be ready for them.
     */
    @SneakyThrows
    public Calendar exportCalendar(EventQuery eventQuery, CredentialInputAdapter inputAdapter,
                                   boolean continueOnParserExceptions, boolean isExportAll, ExportConfiguration exportConfiguration) {

        final String tag = "EXPORT";
        Cursor eventCursor = null;

        Locker locker = null;
        Calendar calendar = null;

        try {
            if (this.calendar == null) {
                throw new CalendarNotFoundException();
            }

            // With no query given, every event of the calendar whose DELETED column is 0 is
            // exported, ordered by start time ascending.
            if (eventQuery == null) {
                eventQuery = new EventQuery() {

                    @Override
                    public Cursor queryEvents() {
                        String where =
                                EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 0";

                        String[] whereArgs = {ExportProcessor.this.calendar.getIdString()};

                        return database.query(EventColumns.CONTENT_URI, null, where, whereArgs,
                                EventColumns.DTSTART + " ASC");
                    }
                };
            }

            if (isEnabled()) {
                ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, this.calendar);
                LOG.info(exportConfiguration.toString());
            }
            start();
            listener.notifyDone();
            ExportEvents result = new ExportEvents();

            // Only calendars whose account type equals the app's package prefix get the
            // addStandardBinder flag set on the converter.
            boolean addStandardBinder = AppConstants.packagePrefix.equals(this.calendar.getAccountType());

            if (timeZones == null) {
                timeZones = TimeZoneRegistryFactory.getInstance().createRegistry();
            }

            CEventConverter vEventConverter = new CEventConverter(timeZones, result,
                    continueOnParserExceptions, addStandardBinder);
            AlarmConverter alarmConverter = new AlarmConverter();
            AttendeeConverter attendeeConverter = new AttendeeConverter();

            // The events are queried before the lock is taken; a lock is taken only when
            // isExportAll is false.
            eventCursor = eventQuery.queryEvents();
            if (!isExportAll) {
                locker = LockerHelper.lockWithListener(tag, getContext(), this.calendar, listener);
            }

            // The full row count is added to the listener up front, so progress counts include
            // rows that later fail to convert.
            listener.addCount(eventCursor.getCount());
            calendar = new Calendar();
            calendar.getProperties().add(new ProdId("iCal Import/Export CalDAV 3.1"));
            calendar.getProperties().add(Version.VERSION_2_0);

            // Stays null unless the configuration asks for UID write-back, which also turns off
            // queuing in the loop below.
            List<PendingEvent> beUpdated = null;

            if (exportConfiguration.isWriteBackUid()) {
                beUpdated = new ArrayList<PendingEvent>();
            }

            if (eventCursor.getCount() > 0) {

                // Each row is handled in its own try, so a failed conversion is reported as FAILED
                // and the loop moves on to the next row.
                while (eventCursor.moveToNext()) {
                    long eventId = EventTools.getIdFromCursor(eventCursor);
                    try {
                        CursorTool eventTool = new CursorTool(eventCursor);
                        String uid = resolveUid(database, eventTool);

                        VEvent vEvent = vEventConverter.convert(eventTool, uid);
                        // Only events with no stored UID are queued; later the UID is read from
                        // the converted VEvent and saved for that event id.
                        if (beUpdated != null && uid == null) {
                            beUpdated.add(new PendingEvent(eventId, vEvent));
                        }

                        this.listener.onEventChanged(ProcessListener.OPERATION.SAVE,
                                ProcessListener.STATE.SUCCESS, eventId, vEvent, null, 1, null);
                        // Alarms and attendees are attached after SUCCESS is reported; both
                        // methods catch their own errors, so they never turn the event into a
                        // failure.
                        addAlarms(alarmConverter, vEvent, eventId);
                        addAttendees(attendeeConverter, vEvent, eventId);
                    } catch (Exception e) {
                        LOG.error("Saving vevent failed.", e);

                        this.listener.onEventChanged(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED,
                                eventId, (VEvent) null, (ContentValues) null, 1, e);
                    }
                    // Cancellation is checked after every row, failed ones included; the exception
                    // reaches the outer catch, which clears the listener's events and success.
                    if (listener.isCancelled()) {
                        LOG.info("Listener decided to cancel: " + String.valueOf(listener.getClass()));
                        throw new ProcessingCancelledException();
                    }

                }

                // UIDs are written back in one pass after the loop, so a cancelled export stores
                // none of them.
                if (beUpdated != null && !beUpdated.isEmpty()) {
                    updateUids(beUpdated);
                }

                listener.onStatus(null, true, true);

                // The finalized calendar goes to the onCalendarCreated hook before anything is
                // written.
                ExportFinalizer.finalizeExport(result, calendar);
                onCalendarCreated(calendar);

                // Without an input adapter the calendar is only returned, not written or verified.
                if (inputAdapter != null) {

                    BasicConnectionHandle connectionHandle = null;

                    try {
                        connectionHandle = inputAdapter.getConnectionHandle(getContext(), this.calendar);
                        OutputStream connectionOutputStream = connectionHandle.getOutputStream2(getContext());

                        OutputStream outputStream;

                        // If the hashing stream cannot be built, the raw stream is used and the
                        // read-back check below is skipped, because the instanceof test fails.
                        try {
                            outputStream = new HashingOutputStream(connectionOutputStream);
                        } catch (Exception e) {
                            LOG.error("Digest stream could not be generated…", e);
                            outputStream = connectionOutputStream;
                        }

                        CalendarWriter.write(calendar, outputStream, new ProgressCallback() {
                            @Override
                            public void onProgress(int percent) {
                                listener.onStatus(getContext().getString(R.string.task_save_write, percent),
                                        percent == 100, false);
                            }
                        });

                        // Pending work for the write is completed before the same handle is asked
                        // for an input stream to read the data back.
                        connectionHandle.completePending();

                        // Read the written data back and compare its digest with the one computed while writing
                        if (outputStream instanceof HashingOutputStream) {

                            HashingOutputStream hashingOutputStream = (HashingOutputStream) outputStream;
                            String hexDigest = hashingOutputStream.getHexDigest();

                            InputStream inputStream = null;

                            try {
                                inputStream = new HashingInputStream(connectionHandle.getInputStream(getContext()));

                                // The digest taken while writing is compared with one computed
                                // from the read-back data; the written byte count is passed along
                                // with the progress callback.
                                if (TextUtils.equals(hexDigest,
                                        ((HashingInputStream) inputStream).computeDigest(new ProgressCallback() {
                                    @Override
                                    public void onProgress(int i) {
                                        listener.onStatus(
                                                getContext().getString(R.string.task_save_veryify, i), i == 100,
                                                false);
                                    }
                                }, hashingOutputStream.getCount()))) {
                                    listener.onStatus(getContext().getString(R.string.task_save_veryify_success), true,
                                            false);
                                } else {
                                    LOG.warn("MD5sums do not match…");
                                    // A mismatch marks verification as failed on the success
                                    // record but does not throw, so the export itself still ends
                                    // normally.
                                    listener.getSuccess().markVerificationFailed();
                                    listener.onStatus(getContext().getString(R.string.task_save_veryify_fail), true,
                                            false);

                                }
                            } catch (Exception e) {
                                listener.getSuccess().markVerificationFailed();
                                listener.onStatus(getContext().getString(R.string.task_save_veryify_fail), true, false);
                                LOG.error("MD5Sum of input could not be generated…", e);
                            } finally {
                                IoUtils.close(inputStream);
                                // Completed again after reading; a failure here is only logged.
                                try {
                                    connectionHandle.completePending();
                                } catch (Exception e) {
                                    LOG.error("MD5 stream retrieval pendingCommand could not be completed…", e);
                                }
                            }
                        }

                        // Old backups are pruned only after writing and checking; rollFiles
                        // catches its own errors.
                        BackupCleaner fileRoller = inputAdapter.getFileRollerType();
                        if (fileRoller != null) {
                            rollFiles(fileRoller, connectionHandle);
                        }
                    } catch (Exception e) {
                        // For a FILE adapter, a FileNotFoundException whose lowercased message
                        // contains "permission denied" (for example "Permission denied") becomes
                        // NoFsWritePermission; every other error is rethrown unchanged.
                        if (inputAdapter.getType() == CredentialInputAdapter.TYPE.FILE &&
                                e instanceof FileNotFoundException) {
                            if (e.getMessage() != null &&
                                    e.getMessage().toLowerCase().contains("permission denied")) {

                                throw new NoFsWritePermission(e);
                            }
                        }

                        throw e;
                    } finally {
                        // The connection handle is closed on every path, including the rethrows
                        // above.
                        IoUtils.close(connectionHandle);
                    }
                }
            } else if (listener.getEvents() == null || listener.getEvents().isEmpty()) {
                throw new NoEventsToExportException();
            }

            if (isEnabled()) {
                ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, this.calendar.getId(),
                        listener.getSuccess());
            }
        } catch (Exception e) {
            if (isEnabled()) {
                ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, e,
                        listener.getSuccess(), this.calendar == null ? -1 : this.calendar.getId());
            }

            if (listener != null) {
                listener.clearEvents();
                listener.resetSuccess();
            }

            throw e;
        } finally {
            // The lock is released and the cursor closed even when the export fails or is
            // cancelled.
            if (locker != null) {
                locker.unlock();
            }
            IoUtils.close(eventCursor);
            stop();
        }

        return calendar;
    }

    /**
     * Queries the reminders of one event with the reminder projection and adds each converted
     * VAlarm to the event. A failed reminder is reported as FAILED with a null exception, and the
     * loop continues. A failed query is reported once with its exception. Nothing is thrown to the
     * caller.
     */
    private void addAlarms(AlarmConverter alarmConverter, VEvent vEvent, long eventId) {
        Cursor reminderCursor = null;

        try {
            reminderCursor = new QueryBuilder(Reminder.CONTENT_URI).whereAlso(Reminder.COLUMN_EVENT_ID, eventId)
                    .withProjection(Reminder.PROJECTION).query(database);

            while (reminderCursor.moveToNext()) {
                try {
                    VAlarm vAlarm = alarmConverter.convert(reminderCursor);
                    vEvent.getAlarms().add(vAlarm);

                    listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS,
                            eventId, vAlarm, null, 1, null);
                } catch (Exception ex) {
                    listener.onAlarm(ProcessListener.OPERATION.SAVE,
                            ProcessListener.STATE.FAILED, eventId, (VAlarm) null, (ContentValues) null, 1,
                            (Exception) null);
                }
            }
        } catch (Exception e) {
            LOG.error("Retrieving of valarms failed", e);
            listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED,
                    eventId, (VAlarm) null, (ContentValues) null, 1, e);
        } finally {
            IoUtils.close(reminderCursor);
        }
    }


    /**
     * Attaches each attendee row of the event as an Attendee property, using the same error
     * handling as addAlarms; this query sets no projection, so all columns are read.
     */
    private void addAttendees(AttendeeConverter attendeeConverter, VEvent vEvent, long eventId) {
        Cursor attendeesCursor = null;

        try {
            attendeesCursor = new QueryBuilder(AttendeeColumns.CONTENT_URI)
                    .whereAlso(AttendeeColumns.EVENT_ID, eventId).query(database);

            while (attendeesCursor.moveToNext()) {
                try {
                    Attendee attendee = attendeeConverter.convert(attendeesCursor);
                    vEvent.getProperties().add(attendee);

                    listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS,
                            eventId, attendee, null, 1, null);
                } catch (Exception ex) {
                    listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED,
                            eventId, (Attendee) null, (ContentValues) null, 1, (Exception) null);
                }
            }
        } catch (Exception e) {
            LOG.error("Retrieving of attendees failed", e);
            listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED,
                    eventId, (Attendee) null, (ContentValues) null, 1, e);
        } finally {
            IoUtils.close(attendeesCursor);
        }
    }

    /**
     * Stores the result of pruning old backups on the success record; on failure the file-rolling
     * state is reset instead of stopping the export.
     */
    private void rollFiles(BackupCleaner fileRoller, BasicConnectionHandle connectionHandle) {
        listener.onStatus(getContext().getString(R.string.progress_filerolling_progress), true, false);

        try {
            listener.getSuccess().setFileRolling(fileRoller.pruneOldBackups(
                    connectionHandle.createDialog(getContext())));
        } catch (Exception e) {
            LOG.error("Filerolling failed…", e);
            listener.getSuccess().resetFileRolling();
        }
    }

    /**
     * Empty hook that subclasses can override to receive the finalized calendar before it is
     * written.
     */
    protected void onCalendarCreated(Calendar calendar) {

    }

    /**
     * Stores the UID generated for each queued event. When the UID_2445 column exists, the updates
     * are sent as one batch. Otherwise each event is saved one by one through EventImportContext.
     * If anything escapes, a single FAILED report covering every queued event is sent.
     */
    private void updateUids(List<PendingEvent> pendingEvents) {
        ArrayList<ContentProviderOperation> uidUpdates = new ArrayList<ContentProviderOperation>();

        try {
            // Example: 5 queued events, one UID cannot be read, and the batch of 4 returns 3 in
            // result[0] and 1 in result[2]; that gives 3 successes and 2 failures.
            if (EventColumns.UID_2445 != null) {
                int failed = 0;
                for (PendingEvent pendingEvent : pendingEvents) {
                    try {
                        String uid2445Val = EventTools.getEventUid(pendingEvent.event);
                        uidUpdates.add(new QueryBuilder(EventColumns.CONTENT_URI, pendingEvent.id)
                                .putValue(EventColumns.UID_2445, uid2445Val).build().updateOperation());
                    } catch (Exception e) {
                        failed++;
                    }
                }

                int[] result = database.applyBatchAndCount(AndroidCalendar.PROVIDER_AUTHORITY, uidUpdates);

                int success = result[0];

                failed += result[2];

                reportExportUidUpdate(success, failed);
            } else {
                int success = 0;
                int failed = 0;

                for (PendingEvent pendingEvent : pendingEvents) {
                    try {
                        String uid2445Val = EventTools.getEventUid(pendingEvent.event);
                        if (EventImportContext.saveManualUid(database, pendingEvent.id, uid2445Val)) {
                            success++;
                        } else {
                            failed++;
                        }
                    } catch (Exception e) {
                        failed++;
                    }
                }

                reportExportUidUpdate(success, failed);
            }
        } catch (Exception e) {
            ContentValues updateResult = new ContentValues();
            updateResult.put(EventTextFormatter.TEXT,
                    getContext().getString(R.string.export_processor_uid_updated_failed, pendingEvents.size()));

            // The processed-event counter is lowered once for each summary report sent through
            // onEventChanged, as reportExportUidUpdate does as well.
            listener.getSuccess().overallEventsProcessed--;

            listener.onEventChanged(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, 0, (VEvent) null,
                    updateResult, pendingEvents.size(), e);
        }
    }

    /**
     * Sends at most two summary reports, one for successes and one for failures; a zero count
     * sends nothing, so 0 and 0 reports nothing.
     */
    private void reportExportUidUpdate(int success, int failed) {
        if (success > 0) {
            ContentValues updateResult = new ContentValues();
            updateResult.put(EventTextFormatter.TEXT, getContext()
                    .getString(R.string.export_processor_uid_updated_success, success));

            listener.getSuccess().overallEventsProcessed--;
            listener.onEventChanged(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SUCCESS, 0,
                    (VEvent) null, updateResult, success, (Exception) null);
        }

        if (failed > 0) {
            ContentValues updateResult = new ContentValues();
            updateResult.put(EventTextFormatter.TEXT, getContext()
                    .getString(R.string.export_processor_uid_updated_failed, failed));

            listener.getSuccess().overallEventsProcessed--;
            listener.onEventChanged(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, 0,
                    (VEvent) null, updateResult, failed, (Exception) null);
        }
    }

    /**
     * Returns the event's stored UID or null. In the column branch the value is returned as read.
     * In the lookup branch a missing pair or an empty value gives null, which queues the event for
     * write-back.
     */
    private String resolveUid(ProviderAccessor database, CursorTool eventTool) {
        String uid = null;

        if (EventColumns.UID_2445 != null) {
            uid = eventTool.getStringValue(EventColumns.UID_2445);
        } else {
            // Without a UID column the uid is looked up separately by event id
            Pair<?, String> pair = PairQuery.query(database, eventTool.getLongValue(EventColumns.ID));

            if (pair != null && !TextUtils.isEmpty(pair.second)) {
                uid = pair.second;
            }
        }

        return uid;
    }

    /**
     * Supplies the event cursor to export; exportCalendar closes the returned cursor itself.
     */
    public interface EventQuery {
        public Cursor queryEvents();
    }

    /**
     * Pairs an event's provider id with its converted VEvent, whose UID updateUids stores for that
     * id.
     */
    private class PendingEvent {
        private VEvent event;
        private long id;

        PendingEvent(long id, VEvent event) {
            this.event = event;
            this.id = id;
        }
    }
}
