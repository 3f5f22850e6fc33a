/*
 * Imports iCalendar events into one Android calendar through a content provider accessor.
 * insertEvents runs the import: it records the calendar, takes an inter-process lock for
 * non-CalDAV runs, builds an EventBatch and loads its events, calls setup to create the accessor,
 * writers and converters, optionally purges or cleans up deleted rows, then passes each accepted
 * VEvent to importEvent. importEvent converts the event to ContentValues, finds matching existing
 * rows, and either updates them or inserts a new row. It then stores reminders and attendees
 * through AlarmWriter and AttendeeWriter, which must be built before the event row is written
 * because they set HAS_ALARM and HAS_ATTENDEE_DATA in those values. Per-event outcomes go to a
 * CountingProcessListener, while errors outside the per-event loop and cancellation end the run.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RecurrenceId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.converter.BaseConverter;
import tk.beldavio.ical.model.converter.VAlarmConverter;
import tk.beldavio.ical.model.converter.VAttendeeConverter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor._import.EventBatch;
import tk.beldavio.ical.processor._import.EventImportContext;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor._import.ReminderProcessor;
import tk.beldavio.ical.processor._import.StreamingImportContext;
import tk.beldavio.ical.processor._import.tag.TagHandler;
import tk.beldavio.ical.tasks.CalendarLoader;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.timezone.TimeZoneHelper;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;
import tk.beldavio.icalimportexport.premium.R;

public class InsertProcessor extends ProcessBase {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor.InsertProcessor");
	/**
	 * True when the whole calendar or the matched events are purged. In that mode, a writer built
	 * for an existing event starts from no rows instead of reading that event's old reminders or
	 * attendees, and it does not mark them for clearing.
	 */
	private boolean shouldDeleteExisting() {
		return configuration.isPurge() || configuration.isPurgeEvents();
	}

	/**
	 * Tries one provider delete for every event of the calendar. If that throws, it falls back to
	 * querying the row ids and applying one delete operation per row as a batch. Each path reports
	 * a single DELETE success with the deleted count and event id 0, and then starts the tag
	 * handler. If the fallback also throws, the exception propagates and the tag handler is not
	 * started.
	 */
	public static void deleteCalendarEvents(AndroidCalendar calendar,
			ProviderAccessor contentResolver,
			final CountingProcessListener listener,
			TagHandler tagSynchronizer) {
		String reservedWhere = EventColumns.CALENDAR_ID + " = ?";
		// Synced accounts keep rows already flagged DELETED, so only live rows are removed; local
		// accounts match every row of the calendar.
		if (!calendar.isLocalAccount()){
			reservedWhere = reservedWhere +  " AND "+EventColumns.DELETED + " = 0";
		}
		try {
			String[] args = { calendar.getIdString() };
			int deleteCount = contentResolver.delete(EventColumns.CONTENT_URI,
					reservedWhere, args);
			listener.onEventChanged(OPERATION.DELETE, STATE.SUCCESS, 0,
					null, null, deleteCount, null);

		} catch (Exception exception) {
			LOG.error("Complete calendar deleting failed, will use bulk delete…");
			ArrayList<ContentProviderOperation> delOps = new ArrayList<ContentProviderOperation>();
			Cursor cursor = null;
			try {
				String[] args = { calendar.getIdString() };
				cursor = contentResolver.query(EventColumns.CONTENT_URI,
						new String[] { EventColumns.ID }, reservedWhere,args, null);
				while (cursor.moveToNext()) {
					delOps.add(contentResolver.deleteOperation(CalendarUris
							.appendId(EventColumns.CONTENT_URI,
									cursor.getLong(0))).build());
				}
			} finally {
				IoUtils.closeQuietly(cursor);
			}

			// An empty result means nothing is applied and nothing is reported.
			if (delOps.size() > 0) {
				int[] count = contentResolver.applyBatchAndCount(
						AndroidCalendar.PROVIDER_AUTHORITY, delOps);

				// The second element of the counts returned by applyBatchAndCount is reported as
				// the deleted count.
				listener.onEventChanged(OPERATION.DELETE, STATE.SUCCESS, 0,
						null, null, count[1], null);

			}
		}
		tagSynchronizer.onStart();
	}
	
	/**
	 * Accessor used for every write. setup assigns it: a CalendarScopedAccessor wrapping
	 * rawResolver for local accounts, otherwise rawResolver itself.
	 */
	private ProviderAccessor resolver;
	private ProviderAccessor rawResolver;
	private AndroidCalendar calendar;
	/**
	 * Copied from the calendar at the start of each run and used for lookups and logging.
	 */
	private long calendarId;
	/**
	 * Passed to each event update; it stays null unless a calendar with a non-empty source id has
	 * been imported.
	 */
	private String sourceId = null;
	/**
	 * setup compares the configuration and calendar by identity to decide whether the converters
	 * and tag handler can be reused.
	 */
	private ImportConfiguration configuration; 
	/**
	 * The loaded events of the current run; setup hands it to both writers, and it is cleared when
	 * the run ends.
	 */
	private EventBatch importer;
	private EventImportContext eventWriter;
	private ReminderProcessor alarmWriter;
	private VEventConverter eventConverter;
	private VAlarmConverter alarmConverter;
	private VAttendeeConverter attendeeConverter;

	private CountingProcessListener listener;
	private TagHandler postProcessor;

	/**
	 * Only stores the raw accessor. resolver and the converters are unusable until insertEvents
	 * has called setup.
	 */
	public InsertProcessor(Context context, boolean reportProcessingStatus,
                           ProviderAccessor contentresolver, CountingProcessListener listener,
                           boolean isServiceRun) {
		super(context, isServiceRun, reportProcessingStatus);
		this.listener = listener;
		rawResolver = contentresolver;
	}

	/**
	 * Enables status reporting and marks the run as a service run.
	 */
	public InsertProcessor(Context baseContext, ProviderAccessor resolver,
                           CountingProcessListener listener) {
		this(baseContext, true, resolver, listener, true);
	}

	/**
	 * Reads events through the input adapter; the parsed-calendar argument is passed as null.
	 */
	public void insertFromInput(AndroidCalendar calendar, CredentialInputAdapter ca, ArrayList<Reminder> reminder,  ImportConfiguration configuration){
		insertEvents(calendar, ca, null, reminder, configuration);
	}

	/**
	 * Imports an already parsed Calendar; the input adapter is passed as null, so failure logging
	 * and input deletion see no adapter.
	 */
	public void insertFromCalendar(AndroidCalendar calendar, Calendar underlyingCalendar, ArrayList<Reminder> reminder,  ImportConfiguration configuration) {
		insertEvents(calendar, null, underlyingCalendar, reminder, configuration);
	}

	/**
	 * SneakyThrows lets checked exceptions such as ProcessingCancelledException escape without a
	 * throws clause; the catch block logs every failure before rethrowing it.
	 */
	@SneakyThrows
	private void insertEvents(AndroidCalendar calendar, CredentialInputAdapter ca, Calendar underlyingCalendar, ArrayList<Reminder> reminder, ImportConfiguration configuration) {
		Locker lock = null;
		try {
			if (calendar != null) {
				this.calendarId = calendar.getId();
				
				if (!TextUtils.isEmpty(calendar.getSourceId())){
					sourceId = calendar.getSourceId();
				}
				if (isEnabled()) {
					ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.IMPORT, ca, calendar);
					LOG.info(configuration.toString());
				}
				start();
				// CalDAV runs take no lock; any lock taken is released in the finally block.
				if (!configuration.isCaldav()) {
					lock = LockerHelper.lockWithListener("IMPORT", getContext(), calendar, listener);
				}
				listener.notifyDone();
				// Streaming mode reads from the adapter through StreamingImportContext; otherwise
				// the calendar is loaded through the cached loader with error recovery as
				// configured, or the given Calendar is wrapped.
				if (configuration.isUseStreamProcessing()){
					importer = new StreamingImportContext(getContext(), ca, listener, configuration);
				} else {
					if (ca != null){
						importer = new EventBatch(CalendarLoader.loadCalendarCached(getContext(), ca, configuration, new VEventParseListener(listener, getContext(), configuration.isUseErrorRecovery())));
					} else {
						importer = new EventBatch(underlyingCalendar);
					}
				}
				importer.loadEvents();
				// setup must follow the creation of importer because it passes importer to
				// EventImportContext and ReminderProcessor. It also sets this.calendar and
				// resolver, which the purge and cleanup steps below read.
				setup(configuration, calendar);

				// Adds this run's event count to the listener's total so progress can be measured
				// against it.
				listener.addCount(importer.getEventCount());

				if (isEnabled()) {
					LOG.info(
							"Found {} events. Inserting into calendar: {}, has reminder: {}",
							importer.getEventCount(), calendarId,
							reminder != null && !reminder.isEmpty());
				}
				
				// A full purge empties the calendar before inserting. Otherwise a calendar that
				// needs cleanup first loses its rows flagged as deleted, so those rows are not
				// matched and updated by the lookup in importEvent.
				if (configuration.isPurge()){
					listener.onStatus(getContext().getString(R.string.progress_deleting_vevents), true, false);
					deleteCalendarEvents(this.calendar, resolver, listener, postProcessor);	
				} else if (this.calendar.needsDeletedCleanup()) {
					deleteLocallyDeleted();
				}
				
				Iterable<VEvent> entries = importer.getEvents();
				final LinkedList<Long> imported = new LinkedList<Long>();
				
				Map<String, Integer> recurrenceIds = null;
				
				// A null map turns off UID-based recurrence linking for the whole run.
				if (configuration.isConnectWithSameUid()){
					recurrenceIds = new HashMap<String, Integer>();
				}
				
				for (VEvent event : entries) {
					// Rejected events are skipped without being reported, but the cancellation
					// check still runs after them.
					boolean keep = configuration.accepts(event);
					if (keep){
						try {
							if (recurrenceIds != null){
								assignRecurrenceId(recurrenceIds, event);
							}
							importEvent(event, reminder, imported);
							
						} catch (Exception exception) {
							listener.onEventChanged(OPERATION.INSERT, STATE.FAILED,
									0, event, null, 1, exception);
						}
					}
					// Cancellation is checked after each event. The exception goes through the
					// catch block below, so it is logged as a failure and rethrown.
					if (listener.isCancelled()) {
						throw new ProcessingCancelledException();
					}
				}
				
				// The list holds the id of each event row that was inserted, or updated without an
				// exception, during this run.
				this.postProcessor.syncTags(listener, imported);

				if (isEnabled()) {
					ProcessLogger.logFinish(
							ProcessLogger.PROCESSTYPE.IMPORT, ca, calendarId,
							listener.getSuccess());
				}
				// Reached only when the loop finished without an exception, so a failed or
				// cancelled import keeps its input.
				if (configuration.isDeleteFileAfterImport()){
					deleteInputSource(ca);
				}

			} else {
				throw new CalendarNotFoundException();
			}
		} catch (Exception exception) {
			if (isEnabled()) {
				ProcessLogger.logFailure(
						ProcessLogger.PROCESSTYPE.IMPORT, ca, exception, listener.getSuccess(), calendarId);
			}
			// Rethrown unchanged. SneakyThrows lets a checked one, such as the cancellation, out
			// without a throws clause.
			throw (exception);
		} finally {
			// Cleanup runs on success, failure and cancellation alike. The calendar-changed
			// notification is sent even when nothing was written.
			if (configuration != null && !configuration.isCaldav() && eventWriter != null){
				eventWriter.logMissingIds();
			}
			if (lock != null) {
				lock.unlock();
			}
			stop();
			if (importer != null) {
				importer.clear();
			}
			CalendarManager.notifyChanged(getContext());
		}
	}

	// A second event with the same UID and sequence but no recurrence id becomes an exception of the first one.
	private void assignRecurrenceId(Map<String, Integer> recurrenceIds, VEvent event) {
		// The map keeps the last seen sequence for each UID, with 0 when SEQUENCE is absent. For
		// example, event A (UID x, no SEQUENCE) stores x→0. A later B with UID x, no SEQUENCE and
		// no RECURRENCE-ID matches 0 and gets a RECURRENCE-ID equal to its own start. With
		// SEQUENCE 1, B is left alone and the map becomes x→1. Events without a UID are not
		// touched.
		if (event.getUid() != null){
			String uid = event.getUid().toString();
			if (event.getRecurrenceId() == null && recurrenceIds.containsKey(uid)){
				Integer storedSequence = recurrenceIds.get(uid);
				int seqeunce = event.getSequence() != null ? event.getSequence().getSequenceNo() : 0;
				if (storedSequence.intValue() == seqeunce){
					event.getProperties().add(new RecurrenceId(event.getStartDate().getDate()));
				}
				 
			}
			recurrenceIds.put(uid, event.getSequence() != null ? event.getSequence().getSequenceNo() : 0);
			 
		}
	}

	/**
	 * Removes rows of this calendar that are flagged DELETED=1. Ids are collected first, so the
	 * cursor is closed before any delete runs.
	 */
	private void deleteLocallyDeleted(){
		
		List<Pair<String, String>> localDeletedEventIds = new LinkedList<Pair<String, String>>();
		Cursor result = null;
		try {
			QueryBuilder builder = new QueryBuilder()
													.setUri(EventColumns.CONTENT_URI)
													.setProjection(new String[]{EventColumns.ID, EventColumns.SYNC_ID})
													.where(EventColumns.CALENDAR_ID, calendar.getId())
													.andWhere(EventColumns.DELETED, 1);
			result = builder.build().query(this.resolver);
			while (result.moveToNext()){
				// Before API 14 exceptions are matched through the second column instead of the row id.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					localDeletedEventIds.add(new Pair<String, String>(Long.toString(result.getLong(0)), result.getString(1)));
				} else {
					localDeletedEventIds.add(new Pair<String, String>(Long.toString(result.getLong(0)), Long.toString(result.getLong(0))));
				}
			}
		} finally {
			IoUtils.closeQuietly(result);
		}
		
		// When the second value of a pair is empty, only the row's own URI is deleted. Otherwise
		// the row and every row whose ORIGINAL_ID equals that value are deleted. For example, from
		// API 14 the pair ("42","42") removes row 42 and its exception rows. The args array is
		// reused for each pair.
		int count = 0;
		String[] args = new String[3];
		args[0] = calendar.getIdString(); 
		for (Pair<String, String> id: localDeletedEventIds){ 
			args[1] = id.first;
			args[2] = id.second;
			
			if (TextUtils.isEmpty(id.second)){
				count += resolver.delete(Uri.withAppendedPath(EventColumns.CONTENT_URI, id.first), null, null);
			} else {
				count += resolver.delete(EventColumns.CONTENT_URI, EventColumns.CALENDAR_ID + " = ? AND (" + EventColumns.ID + " = ? OR "+EventColumns.ORIGINAL_ID+" = ?)", args);
			}
		}
		if (count > 0){
			LOG.info("Deleted {} already deleted local events", count);
		}
	}

	/**
	 * A failed deletion is only logged, so it cannot turn a finished import into a failure.
	 */
	private void deleteInputSource(CredentialInputAdapter ca) {
		try {
			LOG.info("Deleted input source {}", ca.getConnectionHandle(getContext(), null).delete2(getContext()));
		} catch (Exception e){
			LOG.error("Deleting of input source failed. ", e);
		}
	}

	/**
	 * When the same configuration and calendar objects are passed again, only the two writers are
	 * rebuilt, because they are bound to the new importer. The accessor, tag handler, time zone
	 * helper and converters from the earlier run are kept.
	 */
	private void setup(ImportConfiguration configuration, AndroidCalendar calendar) {
		if (this.configuration == configuration && this.calendar == calendar){
			LOG.debug("Initialization not needed anymore…");
			this.eventWriter = new EventImportContext(resolver, importer, configuration, calendar);
			this.alarmWriter = new ReminderProcessor(resolver, importer, configuration);
			return;
		}
		this.calendar = calendar;
		this.configuration = configuration;
		
		if (calendar.isLocalAccount()){
			resolver = new CalendarScopedAccessor(rawResolver, calendar);
			LOG.debug("Inserting into local account.");
		}
		else {
			resolver = rawResolver;
			LOG.debug("Inserting into synced account.");
		}
		this.postProcessor = TagHandler.create(configuration, calendar, resolver, getContext());
		this.eventWriter = new EventImportContext(resolver, importer, configuration, calendar);
		this.alarmWriter = new ReminderProcessor(resolver, importer, configuration);
		// The helper gets a fresh ical4j time zone registry and the configured default VTIMEZONE;
		// only the event converter uses it.
		TimeZoneHelper timeZoneHelper = new TimeZoneHelper(TimeZoneRegistryFactory.getInstance().createRegistry(), getContext(), configuration.getDefaultVTimezone());
		this.eventConverter = new VEventConverter(configuration, calendar, timeZoneHelper, listener);
		this.alarmConverter = new VAlarmConverter();
		this.attendeeConverter = new VAttendeeConverter(configuration);
	}

	private void importEvent(VEvent event, ArrayList<Reminder> reminder,
							 final List<Long> imported) throws ParseException, DtEndMissing,
			DtStartMissing, TimeZoneNotFoundException {
		// Runs before the conversion, so changes the dispatch makes to the event are included in
		// the converted values.
		configuration.dispatchEvent(event);
		if (configuration.isFixT000000ToAllDay()){
			DtStart start = event.getStartDate();
			DtEnd end = event.getEndDate();

			if (start != null && end != null){
				String startValue = start.getValue();
				String endValue = end.getValue(); 
				// Both values must end in 000000. A value of the form yyyyMMddT000000 then loses
				// its T000000 and becomes a date-only yyyyMMdd, which marks the event as all-day.
				// A UTC value ending in Z does not qualify.
				if (startValue.endsWith("000000") && endValue.endsWith("000000")){
					start.setDate(new Date(startValue.replace("T000000", "")));
					end.setDate(new Date(endValue.replace("T000000", "")));
				}
			}

		}
		ContentValues values = eventConverter.convert(event);
		String uid = EventTools.getEventUid(event);

		long eventId;
		List<Long> eventIdList;
		// A preset event id skips the lookup and forces an update of that single row.
		if (configuration.hasEventId()){
			eventIdList = new ArrayList<Long>();
			eventIdList.add(configuration.getEventId());
			LOG.debug("Using preset eventid.");
		} else {
			// An exception instance carries its original instance time, and the lookup uses it to
			// find the matching row; other events search with 0.
			if (values.containsKey(EventColumns.ORIGINAL_INSTANCE_TIME)){
				eventIdList = EventTools.findEventIdsFiltered( resolver, values, values.getAsLong(EventColumns.ORIGINAL_INSTANCE_TIME).longValue(), calendarId, uid, !configuration.isDontUseExtendedSearch());
			} else {
				eventIdList = EventTools.findEventIdsFiltered( resolver, values, 0, calendarId, uid, !configuration.isDontUseExtendedSearch());
			}
		}
		
		LOG.trace("Found ids to update: {}", eventIdList.size());
		// Every match is updated; more than one is only logged.
		if (eventIdList.size() > 1) {
			LOG.warn("Multiple entries found for updateing: {}, this should not happen.", eventIdList.size());
		}
		// With purgeEvents, matched rows are deleted and the list is emptied, so the event falls
		// through to a fresh insert.
		if (configuration.isPurgeEvents() && eventIdList.size() > 0){
			deleteEventsByIds(eventIdList, event);	
			eventIdList.clear();
		}
		
		
		if (eventIdList.size() > 0){
			for (long eventId2 : eventIdList) {
				ContentValues valuesToUse = values;

				// Each target gets its own copy of the values, because the writers, the reminder
				// flag and the update all write into them.
				if (eventIdList.size() > 1){
					valuesToUse = new ContentValues(values);
				}
				
				// The writers are built before the row is written because their constructors set
				// HAS_ALARM and HAS_ATTENDEE_DATA in the values. Alarms and attendees are saved
				// only when updateEvent returns a non-zero id, which it does unless the update
				// threw.
				try {
					AlarmWriter alarmWriter = new AlarmWriter(event, valuesToUse, eventId2, reminder);
					AttendeeWriter attendeeWriter = new AttendeeWriter(event, valuesToUse, eventId2);
					applyHasReminderFor(uid, valuesToUse, eventId2); 
					eventId = updateEvent(event, valuesToUse, eventId2);
					if (eventId != 0){
						imported.add(eventId);
						alarmWriter.saveAlarms(eventId);
						attendeeWriter.saveAttendees(eventId);
					}
				} catch (Exception exception) {
					listener.onEventChanged(OPERATION.UPDATE, STATE.FAILED, eventId2, event, valuesToUse, 1, exception);
				}

			}
		} else {
			// First we create the Alarm Values
			try {
				// The writers get event id 0, so they read no existing rows and stamp the new row
				// id into each child row when saving.
				AlarmWriter alarmWriter = new AlarmWriter(event, values, reminder);
				AttendeeWriter attendeeWriter = new AttendeeWriter(event, values);
				applyHasReminder(uid, values);
				eventId = insertEvent(event, values);
				if (eventId != 0){
					imported.add(eventId);
					alarmWriter.saveAlarms(eventId);
					attendeeWriter.saveAttendees(eventId);
				}
			} catch (Exception exception) {
				listener.onEventChanged(OPERATION.INSERT,
						STATE.FAILED, 0, event, values, 1,
						exception);
			}

		}
	}

	/**
	 * Used for new rows, so no existing extended properties are looked up.
	 */
	private void applyHasReminder(String uid, ContentValues values){
		applyHasReminderFor(uid, values, 0);
	}
	
	/**
	 * Sets HAS_EXTENDED_PROPERTIES to 1 in three cases: the provider lacks the UID_2445 column and
	 * a uid exists; a tag is configured and the calendar supports extended properties; or an
	 * existing row already has extended property rows. For example, updating event 7 with no uid
	 * or tag case queries the rows where event_id = 7, and two rows give 1. A failing query is
	 * swallowed and leaves 0.
	 */
	private void applyHasReminderFor(String uid, ContentValues values, long eventId){
		boolean hasExtenders = false;
		Cursor result = null;
		if (EventColumns.UID_2445 == null && !TextUtils.isEmpty(uid)){
			hasExtenders = true;
		} else if (!TextUtils.isEmpty(configuration.getTag()) && calendar.supportsExtendedProperties()) {
			hasExtenders = true;
		} else if (eventId != 0){
			try {
				result = resolver.query(ExtendedProperties.contentUri, new String[]{ExtendedProperties.idColumn}, ExtendedProperties.eventIdColumn + " = " + eventId, null, null);
				hasExtenders = result.getCount() > 0;
			} catch (Exception e) {

			} finally {
				IoUtils.closeQuietly(result);
			}
		}

		values.put(EventColumns.HAS_EXTENDED_PROPERTIES, hasExtenders ? 1 : 0);
	}


	/**
	 * Each id is deleted separately, and a failure is reported for that id alone. The tag handler
	 * hears about every id, even a failed one, and the successes are reported once with their
	 * summed count.
	 */
	private void deleteEventsByIds(List<Long> eventIdList, VEvent event) {
		int count = 0;
		for (long eventid : eventIdList){
			try {
				count += resolver.delete(
						CalendarUris.appendId(EventColumns.CONTENT_URI, eventid), null, null);
			} catch (Exception e) {
				listener.onEventChanged(OPERATION.DELETE, STATE.FAILED, eventid, event, null, 1, e);
			}
			this.postProcessor.onEventDeleted(eventid);
		}
		if (count > 0){
			listener.onEventChanged(OPERATION.DELETE, STATE.SUCCESS, 0, event, null, count, null);
		}
	}
	
	/**
	 * Used when a reminder purge clears an updated event. Nothing is reported when no rows were
	 * removed; a failure is reported with count 1.
	 */
	private void deleteRemindersOf(long eventId){
		try {
			int removedCount = resolver.delete(Reminder.CONTENT_URI,
					Reminder.COLUMN_EVENT_ID + " = ?", new String[] {Long.toString(eventId)});
			if (removedCount > 0){
				listener.onAlarm(OPERATION.DELETE, STATE.SUCCESS, eventId, null, null, removedCount, null);
			}
		} catch (Exception e) {
			listener.onAlarm(OPERATION.DELETE, STATE.FAILED, eventId, null, null, 1, e);
		}
	}
	
	/**
	 * The attendee counterpart of deleteRemindersOf, with the same reporting rules.
	 */
	private void deleteAttendeesOf(long eventId){
		try {
			int removedCount = resolver.delete(AttendeeColumns.CONTENT_URI,
					AttendeeColumns.EVENT_ID + " = ?", new String[] {Long.toString(eventId)});
			if (removedCount > 0){
				listener.onAttendee(OPERATION.DELETE, STATE.SUCCESS, eventId, null, null, removedCount, null);
			}
		} catch (Exception e) {
			listener.onAttendee(OPERATION.DELETE, STATE.FAILED, eventId, null, null, 1, e);
		}
	}

	
	/**
	 * The row count is mapped to a state: above 0 is SUCCESS, 0 is QUITE_FAILED, and below 0 is
	 * SKIPPED. All three return the given id, so the caller still saves alarms and attendees; only
	 * an exception returns 0.
	 */
	private long updateEvent(VEvent event, ContentValues values, long eventId) {
		long eventId2 = eventId;
		LOG.debug(
				"This will be update: desc: [{}], uid: [{}]",
				event.getSummary(), event.getUid());
		
		try {
			int count = eventWriter.updateEvent(sourceId, eventId, values, event);
			
			if (count > 0) {
				listener.onEventChanged(OPERATION.UPDATE, STATE.SUCCESS,
						eventId, event, values, 1,
						null);
			} else if ( count == 0) {
				listener.onEventChanged(OPERATION.UPDATE, STATE.QUITE_FAILED,
						eventId, event, values, 1,
						null);
			} else {
				listener.onEventChanged(OPERATION.UPDATE, STATE.SKIPPED,
						eventId, event, values, 1,
						null);
			}
			
		} catch (Exception exception) {
			listener.onEventChanged(OPERATION.UPDATE, STATE.FAILED,
					eventId, event, values, 1, exception);
			eventId2 = 0;
		}
		return eventId2;
	}

	/**
	 * Returns the new row id, or 0 when the writer returned 0 (QUITE_FAILED) or threw (FAILED).
	 * The caller saves child rows only for a non-zero id.
	 */
	private long insertEvent(VEvent event, ContentValues values) {
		long eventId;
		try {
			eventId = eventWriter.insertEvent(event, values);
			if (eventId != 0){	
				listener.onEventChanged(OPERATION.INSERT, STATE.SUCCESS, eventId, event, values, 1, null);
			} else {
				listener.onEventChanged(OPERATION.INSERT, STATE.QUITE_FAILED, 0, event, values, 1, null);
			}
		} catch (Exception exception) {
			listener.onEventChanged(OPERATION.INSERT, STATE.FAILED, 0, event, values, 1, exception);
			eventId = 0;
		}
		return eventId;
	}

	/**
	 * Lets callers log the ids once more. insertEvents already does this for non-CalDAV runs.
	 */
	public void finish() {
		if (eventWriter != null){
			eventWriter.logMissingIds();
		}
	}
	
	public interface TimeZoneListener extends ProcessListener {
		public void onTimeZoneChanged(VEvent event, TimeZone icalTimeZone, TimeZone icalTimeZone2);
		
	}
	
	/**
	 * Decides in its constructor, before the event row exists, which reminder rows to insert,
	 * update, skip or delete, and sets HAS_ALARM. saveAlarms applies these decisions once the
	 * event id is known.
	 */
	private class AlarmWriter {

		private List<Exception> failures;
		/**
		 * In each pair, DEFAULT_ID means insert, INVALID_ID means the row is reported as skipped,
		 * and any other value is the id of the reminder row to update.
		 */
		private List<Pair<Long, ContentValues>> alarmPairs;
		private long eventId;
		/**
		 * The event's reminder rows read from the provider. Rows matched by an imported alarm are
		 * taken out, and what is left is deleted in CalDAV runs.
		 */
		private List<ContentValues> existingRows;
		private boolean clearExisting = false;
		/**
		 * The reminder rows the event will end up with. It decides HAS_ALARM and whether
		 * configured default reminders are added.
		 */
		private List<ContentValues> currentRows;
		private ArrayList<ContentProviderOperation> deleteOps; 
		private List<ContentValues> deletedValues;
		AlarmWriter(VEvent event, ContentValues values, long eventId,
				ArrayList<Reminder> reminder) {
			alarmPairs = new ArrayList<Pair<Long, ContentValues>>();
			failures = new ArrayList<Exception>();
			this.eventId = eventId;

			
			// New events start with no rows. An existing event with no purge of any kind reads its
			// reminders for matching. Otherwise the writer starts empty, and only a reminder purge
			// without a calendar or event purge sets clearExisting.
			if (eventId == 0 || !shouldDeleteExisting() && !configuration.isPurgeReminder()){
				if (eventId == 0){
					existingRows = new ArrayList<ContentValues>();	
				} else {
					QueryBuilder builder = new QueryBuilder(Reminder.CONTENT_URI).withProjection(Reminder.PROJECTION).whereAlso(Reminder.COLUMN_EVENT_ID, eventId);
					existingRows = new CursorTool(builder.build().query(resolver)).readAll();
				}
			} else {
				if (!shouldDeleteExisting()){
					clearExisting = true;
				}
				existingRows = new ArrayList<ContentValues>();
			}
			
			currentRows = new ArrayList<ContentValues>(existingRows);



			try {
				// This return still runs the finally block, so HAS_ALARM then reflects only the
				// rows kept from before.
				if (configuration.isSkipRemindersAllDay() && values.getAsInteger(EventColumns.ALL_DAY) == 1)
					return;

				// The event's own VALARMs come first, then the configured reminders. The order
				// matters because the reminder check below looks at what the alarms already added.
				List<Object> toConvert = new ArrayList<Object>();

				if (!configuration.isSkipReminders()){
					ComponentList rawAlarms = event.getAlarms();
					if (rawAlarms != null && !rawAlarms.isEmpty()) {
						toConvert.addAll(rawAlarms);
					}
				}

				if (reminder != null) {

					for (Reminder reminderToAdd : reminder) {
						toConvert.add(reminderToAdd);
					}
				}

				for (Object convertible : toConvert) {
					try {
						ContentValues converted;
						if (convertible instanceof VAlarm){
							converted = alarmConverter.convert((VAlarm) convertible, values, eventId, calendar);
						} else {
							// A configured reminder is added only when the event has no reminder
							// rows yet, or when alwaysAddReminder is set. The first one rejected
							// ends the loop. For example, one VALARM plus two configured reminders
							// gives currentRows size 1, so neither configured reminder is added.
							if (currentRows.size() == 0 || configuration.isAlwaysAddReminder()){
								converted = ((Reminder)convertible).toContentValues(eventId, calendar);
							} else {
								break;
							}
						}
						Pair<Long, ContentValues> toInsert = alarmConverter
								.buildResult(currentRows, converted);
						alarmPairs.add(toInsert);
						// A matched result is taken out of existingRows, so the CalDAV cleanup
						// below does not delete that row.
						if (toInsert.second != null){
							ViewUtils.removeItem(toInsert.second, existingRows);
						}

						if (toInsert.first != BaseConverter.INVALID_ID) {
							currentRows.add(toInsert.second);
						}

					} catch (Exception exception) {
						LOG.error("Alarm conversion failed.", exception);
						failures.add(exception);
					}
				}

				// Existing reminders that no imported alarm matched are removed.
				if (configuration.isCaldav() && !existingRows.isEmpty()){
					// Only rows that carry an id can be deleted. They are also taken out of
					// currentRows, so HAS_ALARM reflects the deletion, and the operations run
					// later in saveAlarms.
					deleteOps = new ArrayList<ContentProviderOperation>();
					deletedValues = new ArrayList<ContentValues>();
					for (ContentValues remaining : existingRows){
						if (remaining.containsKey(Reminder.COLUMN_ID)){
							deleteOps.add(new QueryBuilder(Reminder.CONTENT_URI, remaining.getAsLong(Reminder.COLUMN_ID)).build().buildDelete(resolver));
							deletedValues.add(remaining);
							currentRows.remove(remaining);
						}
					}

				}

			} finally {
				// Set in finally, so HAS_ALARM is written even after an early return or a failed
				// conversion.
				values.put(EventColumns.HAS_ALARM, currentRows.isEmpty() ? 0 : 1);
			}
		}
		
		AlarmWriter(VEvent event, ContentValues values, ArrayList<Reminder> reminder){
			this(event, values, 0, reminder);
		}

		/**
		 * Runs in a fixed order: clear old reminders, insert or update each pair, report
		 * conversion failures, then delete unmatched rows in one batch.
		 */
		private void saveAlarms(long eventId) {

			if (clearExisting){
				deleteRemindersOf(eventId);
			}
			for (Pair<Long, ContentValues> pair : alarmPairs) {
				long alarmId = pair.first;
				ContentValues values = pair.second;
				// Pairs built for a new event have no event id yet, so the id of the new row is
				// stamped in here.
				if (this.eventId == 0)
					values.put(Reminder.COLUMN_EVENT_ID, eventId);
				if (alarmId == BaseConverter.DEFAULT_ID) {
					try {
						long createdAlarmId = alarmWriter.insertReminder(eventId, values);
						listener.onAlarm(OPERATION.INSERT, createdAlarmId > 0 ? STATE.SUCCESS: STATE.QUITE_FAILED, eventId, null, values, 1, null);
					} catch (Exception exception) {
						listener.onAlarm(OPERATION.INSERT, STATE.FAILED, eventId, null, values, 1, exception);
					}
				} else if (alarmId == BaseConverter.INVALID_ID) {
					listener.onAlarm(OPERATION.UPDATE, STATE.SKIPPED, eventId, null, values, 1, null);
				} else {
					try {
						int count = alarmWriter.updateReminder(pair.first, values);
						listener.onAlarm(OPERATION.UPDATE, count > 0 ? STATE.SUCCESS: STATE.QUITE_FAILED, eventId, null, values, 1, null);
					} catch (Exception exception) {
						listener.onAlarm(OPERATION.UPDATE, STATE.FAILED, eventId, null, values, 1, exception);
					}
				}
			}
			for (Exception exception : failures) {
				listener.onAlarm(OPERATION.INSERT, STATE.FAILED, eventId, null, null, 1, exception);
			}

			// The batch is reported as a whole: one success per deleted row, or a single failure
			// counting every row in the batch.
			if (deleteOps != null && !deleteOps.isEmpty()){
				try {
					resolver.applyBatch(AndroidCalendar.PROVIDER_AUTHORITY, deleteOps);
					for (ContentValues values : deletedValues){
						listener.onAlarm(OPERATION.DELETE, STATE.SUCCESS, eventId, null, values, 1, null);
					}
				} catch (Exception e){
					listener.onAlarm(OPERATION.DELETE, STATE.FAILED, eventId, null, null, deletedValues.size(), e);
				}

			}


		}
	}

	/**
	 * Follows the AlarmWriter pattern for ATTENDEE properties and sets HAS_ATTENDEE_DATA. It adds
	 * no default entries and never deletes unmatched rows; attendees are converted only when
	 * useAttendees is set.
	 */
	private class AttendeeWriter {

		private List<Exception> failures;
		private List<Pair<Long, ContentValues>> attendeePairs;
		private long eventId;
		private List<ContentValues> existingRows;
		private boolean clearExisting = false;
		private List<ContentValues> currentRows;

		AttendeeWriter(VEvent event, ContentValues values, long eventId) {
			attendeePairs = new ArrayList<Pair<Long, ContentValues>>();
			failures = new ArrayList<Exception>();
			this.eventId = eventId;


			// Same three cases as for reminders, with the attendee purge flag in place of the
			// reminder one.
			if (eventId == 0 || !shouldDeleteExisting() && !configuration.isPurgeAttendee()){
				if (eventId == 0){
					existingRows = new ArrayList<ContentValues>();
				} else {
					QueryBuilder builder = new QueryBuilder(AttendeeColumns.CONTENT_URI).whereAlso(AttendeeColumns.EVENT_ID, eventId);
					existingRows = new CursorTool(builder.build().query(resolver)).readAll();
				}
			} else {
				if (!shouldDeleteExisting()){
					clearExisting = true;
				}
				existingRows = new ArrayList<ContentValues>();
			}

			currentRows = new ArrayList<ContentValues>(existingRows);



			try {

				if (configuration.isUseAttendees()) {
					PropertyList attendees = event.getProperties("ATTENDEE");
					if (attendees != null && attendees.size() != 0) {
						attendeePairs = new ArrayList<Pair<Long, ContentValues>>();
			        	for (int i = 0; i < attendees.size(); i++){
			        		try {
								Attendee attendee = (Attendee) attendees.get(i);
								ContentValues converted = attendeeConverter.convert(attendee, event, eventId);
			        			Pair<Long, ContentValues> toInsert = attendeeConverter.buildResult(currentRows, converted);
			        			
								attendeePairs.add(toInsert);
								// INVALID_ID results are reported as skipped when saving and do
								// not count toward HAS_ATTENDEE_DATA.
								if (toInsert.first != BaseConverter.INVALID_ID){
									currentRows.add(toInsert.second);
								}
							} catch (Exception e) {
								LOG.error("Attendee conversion failed.", e);
								failures.add(e);
							}
				        	
			        	}

					}

				}

			} finally {
				// Set in finally, so the flag is written even when reading the properties throws.
				values.put(EventColumns.HAS_ATTENDEE_DATA, currentRows.isEmpty() ? 0 : 1);
			}
		}

		AttendeeWriter(VEvent event, ContentValues values){
			this(event, values, 0);
		}

		/**
		 * Inserts and updates go straight through the accessor, with the attendee row id appended
		 * for updates. Conversion failures are reported after all pairs have been written.
		 */
		public void saveAttendees(long eventId) {
			if (clearExisting){
				deleteAttendeesOf(eventId);
			}
			
			for (Pair<Long, ContentValues> pair : attendeePairs) {
				long attendeeId = pair.first;
				ContentValues values = pair.second;
				
				if (this.eventId == 0)
					values.put(AttendeeColumns.EVENT_ID, eventId);
				
				if (attendeeId == BaseConverter.DEFAULT_ID) {
					try {
						long createdAttendeeId = CalendarUris.parseId(resolver.insert(AttendeeColumns.CONTENT_URI,
										values));
						listener.onAttendee(OPERATION.INSERT,
								createdAttendeeId > 0 ? STATE.SUCCESS : STATE.QUITE_FAILED, eventId,
								null, values, 1, null);
					} catch (Exception exception) {
						listener.onAttendee(OPERATION.INSERT, STATE.FAILED,
								eventId, null, values, 1, exception);
					}
				} else if (attendeeId == BaseConverter.INVALID_ID) {
					listener.onAttendee(OPERATION.UPDATE, STATE.SKIPPED, eventId,
							null, values, 1, null);
				} else {
					try {
						int count = resolver.update( CalendarUris.appendId(AttendeeColumns.CONTENT_URI, pair.first), values, null, null);
						listener.onAttendee(OPERATION.UPDATE, count > 0 ? STATE.SUCCESS: STATE.QUITE_FAILED, eventId, null, values, 1, null);
					} catch (Exception exception) {
						listener.onAttendee(OPERATION.UPDATE, STATE.FAILED,
								eventId, null, values, 1, exception);
					}

				}
			}
			for (Exception failure : failures) {
				listener.onAttendee(OPERATION.INSERT, STATE.FAILED, eventId, null, null, 1, failure);
			}
			
		}
	}

}
