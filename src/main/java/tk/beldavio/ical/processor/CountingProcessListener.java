/*
 * Collects the outcome of a processing run. Each event, alarm and attendee callback is counted
 * into a Success tally, stored as a StatusObject and then forwarded to an optional
 * ProcessListener. Events with a local id are indexed in a map so that later alarm and attendee
 * callbacks can attach to them; an event's callback must therefore come before its alarms and
 * attendees. The whole listener can be written gzip-compressed to a per-job cache file and read
 * back, with the map rebuilt on load. Subclasses hook their progress display into recordStatus,
 * onStatus and mergeFrom.
 */
package tk.beldavio.ical.processor;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor._import.ParseErrorListener;
import tk.beldavio.ical.tools.Success;

public class CountingProcessListener implements Serializable, InsertProcessor.TimeZoneListener {

    /**
     * Set just before serialization so writeObject can hand it to each event, and cleared again
     * afterwards.
     */
    private transient Context context;

    private static final Logger LOG = LoggerFactory.getLogger(CountingProcessListener.class
            .getName());

    private static final long serialVersionUID = 1L;
    /**
     * Serialized; keeps every outcome in arrival order, including entries whose id is -1 or 0.
     */
    private List<StatusObject<VEvent>> events = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private transient Map<Long, StatusObject<VEvent>> eventMap = new HashMap<>();
    /**
     * Taken when the listener is constructed; a deserialized listener keeps the stored value
     * instead, since field initializers do not run on deserialization.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Updated on each onStatus call, so it holds the time of the latest status message.
     */
    private long endTime;
    private Success success = new Success();
    private transient ProcessListener listener;
    /**
     * Receives time zone changes; it is the same object as listener whenever that listener also
     * handles time zones.
     */
    private transient InsertProcessor.TimeZoneListener delegate;

    public CountingProcessListener() {
    }

    /**
     * A TimeZoneListener is itself a ProcessListener, so one object becomes both the forward
     * target and the time zone delegate.
     */
    public CountingProcessListener(InsertProcessor.TimeZoneListener delegate) {
        this();
        this.delegate = delegate;
        this.listener = delegate;
    }

    public static File cacheFile(Context context, Job job) {
        // For schedule 3 and job 7 this resolves to process_results/3/7 inside the app cache
        // directory; persist writes to the same path.
        return new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/" + job.getId());
    }

    public static boolean hasCache(Context context, Job job) {
        return cacheFile(context, job).exists();
    }

    public static boolean deleteResultFile(final File cacheDir, final long scheduleId, final long jobId) {
        // Builds the same path as cacheFile from raw ids. Returns false when the file is absent or
        // could not be deleted.
        File cacheFile = new File(cacheDir, "process_results/" + scheduleId + "/" + jobId);

        return cacheFile.exists() && cacheFile.delete();
    }

    public static boolean deleteJobResults(final File cacheDir, final long scheduleId) {
        File cacheFolder = new File(cacheDir, "process_results/" + scheduleId + "/");

        // Removes the whole schedule folder, which covers every job file in it; the method returns
        // true whatever the outcome.
        IoUtils.deleteRecursive(cacheFolder);

        return true;
    }

    public void resetSuccess() {
        success = new Success();
    }

    public void clearEvents() {
        events.clear();
        eventMap.clear();
    }

    public void setListener(ProcessListener listener) {
        // A null listener also clears the delegate. A non-null listener that does not handle time
        // zones leaves any earlier delegate in place.
        if (listener == null) {
            this.listener = null;
            this.delegate = null;
        } else {
            this.listener = listener;
            if (listener instanceof InsertProcessor.TimeZoneListener) {
                this.delegate = (InsertProcessor.TimeZoneListener) listener;
            }
        }
    }

    @Override
    public void notifyDone() {
        if (listener != null)
            listener.notifyDone();
    }

    public void addCount(int count) {
        // Raises the expected total, which NotificationProcessListener measures progress against.
        this.success.overallCount += count;
    }

    @Override
    public void onStatus(String status, boolean important, boolean advance) {
        endTime = System.currentTimeMillis();
        if (listener != null)
            listener.onStatus(status, important, advance);
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean isCancelled() {
        // Without a listener this is always false, so the run cannot be cancelled through this
        // object.
        return listener != null && listener.isCancelled();
    }

    @Override
    public void onTimeZoneChanged(VEvent event, TimeZone tzOld, TimeZone tzNew) {
        // The pair is recorded in the tally even when no delegate is set.
        success.addTimezonePair(tzOld, tzNew);
        if (delegate != null)
            delegate.onTimeZoneChanged(event, tzOld, tzNew);
    }

    @Override
    public void onEvent(final OPERATION op, final STATE outcome,
                        String remoteId, String rawEvent, final int count, Exception exc) {

        // The outcome is counted before the entry is stored, so a subclass hook in recordStatus
        // sees the new tally but not yet the new list entry.
        recordStatus(TYPE.EVENT, op, outcome, count);

        // Gets id -1 and is never put in eventMap, so alarms and attendees cannot attach to it.
        StatusObject<VEvent> statusObject = new StatusObject<>(
                count,
                -1L,
                new StatusContent<VEvent>(remoteId, rawEvent),
                op,
                outcome,
                exc);

        events.add(statusObject);
        if (exc != null)
            LOG.error("Event, Op: {}, State: {}, id: {}, exc: {}", op, outcome,
                    remoteId, ViewUtils.stackTraceToString(exc));
        else
            LOG.trace("Event, Op: {}, State: {}, id: {}", op, outcome, remoteId);

        if (listener != null)
            listener.onEvent(op, outcome, remoteId, rawEvent, count, exc);
    }

    @Override
    public void onEventChanged(final OPERATION op, final STATE outcome,
                               final long eventId, final VEvent eventChanged, final ContentValues values, final int count, Exception exc) {
        VEvent eventCopy = eventChanged;

        // When ContentValues are given, the VEvent is dropped from both the stored entry and the
        // forwarded call, so only the values remain.
        if (values != null) {
            eventCopy = null;
        }

        recordStatus(TYPE.EVENT, op, outcome, count);

        StatusObject<VEvent> event = new StatusObject<>(
                count,
                eventId,
                new StatusContent<>(eventCopy, values),
                op,
                outcome,
                exc);
        events.add(event);

        // A repeated id replaces the earlier map entry while the list keeps both; later alarms and
        // attendees attach to the newest one.
        if (eventId != 0L)
            eventMap.put(eventId, event);

        if (exc != null)
            LOG.error("Event, Op: {}, State: {}, id: {}, exc: {}", op, outcome,
                    eventId, ViewUtils.stackTraceToString(exc));
        else
            LOG.trace("Event, Op: {}, State: {}, id: {}", op, outcome, eventId);

        if (listener != null)
            listener.onEventChanged(op, outcome, eventId, eventCopy, values, count, exc);
    }

    @Override
    public void onAlarm(final OPERATION op, final STATE outcome,
                        final long eventId, final VAlarm eventChanged, final ContentValues values, final int count, Exception exc) {
        VAlarm eventCopy = eventChanged;

        if (values != null) {
            eventCopy = null;
        }

        // The alarm is counted even when no parent event is found below.
        recordStatus(TYPE.REMINDER, op, outcome, count);

        // With id 0, or an id that no earlier onEventChanged indexed, the alarm is not stored but
        // is still logged and forwarded.
        if (eventId == 0L) {
            LOG.warn("Will not find alarmmapping for eventId 0.");
        } else if (eventMap.containsKey(eventId)) {
            StatusObject<VEvent> event = eventMap.get(eventId);
            StatusObject<VAlarm> object = new StatusObject<>(
                    count,
                    eventId,
                    new StatusContent<>(eventCopy, values),
                    op,
                    outcome,
                    exc);

            event.addAlarm(object);
        } else {
            LOG.warn("Not found alarmmapping for eventId {}.", eventId);
        }
        if (exc != null)
            LOG.error("Alarm, Op: {}, State: {}, id: {}, exc: {}", op, outcome,
                    eventId, ViewUtils.stackTraceToString(exc));
        else
            LOG.trace("Alarm, Op: {}, State: {}, id: {}", op, outcome, eventId);

        if (listener != null)
            listener.onAlarm(op, outcome, eventId, eventCopy, values, count, exc);
    }

    @Override
    public void onAttendee(OPERATION op, STATE outcome, final long eventId, Attendee eventChanged, final ContentValues values, final int count, Exception exc) {
        Attendee eventCopy = eventChanged;

        if (values != null) {
            eventCopy = null;
        }

        recordStatus(TYPE.ATTENDEE, op, outcome, count);

        // Uses the same lookup as onAlarm: without a mapped parent, the attendee is only counted,
        // logged and forwarded.
        if (eventId == 0L) {
            LOG.warn("Will not find attendeemapping for eventId 0.");
        } else if (eventMap.containsKey(eventId)) {
            StatusObject<VEvent> relatedEvent = eventMap.get(eventId);
            StatusObject<Attendee> attendee = new StatusObject<>(
                    count,
                    eventId,
                    new StatusContent<>(eventCopy, values),
                    op,
                    outcome,
                    exc);
            relatedEvent.addAttendee(attendee);
        } else {
            LOG.warn("Not found attendeemapping for eventId {}.", eventId);
        }
        if (exc != null)
            LOG.error("Attendee, Op: {}, State: {}, id: {}, exc: {}", op,
                    outcome, eventId, ViewUtils.stackTraceToString(exc));
        else
            LOG.trace("Attendee, Op: {}, State: {}, id: {}", op, outcome,
                    eventId);

        if (listener != null)
            listener.onAttendee(op, outcome, eventId, eventCopy, values, count, exc);
    }

    public List<StatusObject<VEvent>> getEvents() {
        // Returns the live list rather than a copy, so any change a caller makes alters this
        // listener.
        return events;
    }

    public Map<Long, StatusObject<VEvent>> getEventMap() {
        return eventMap;
    }

    public Success getSuccess() {
        return success;
    }

    /**
     * Copies this listener's start and end times into from, then takes over from's indexed events,
     * list entries and tally. Map entries from from replace local entries that have the same id.
     */
    public void mergeFrom(CountingProcessListener from) {
        from.startTime = startTime;
        from.endTime = endTime;
        this.eventMap.putAll(from.getEventMap());
        this.events.addAll(from.getEvents());
        this.success.merge(from.getSuccess());
    }

    protected void recordStatus(TYPE type, OPERATION operation, STATE outcome, final int count) {
        // The single point where every outcome reaches the tally; overriding subclasses call super
        // and then report progress.
        this.success.addProgress(type, operation, outcome, count);
    }

    public boolean hasException() {
        // True only when some stored event carries an exception that ExceptionToString classes as
        // a connection exception; other exceptions do not count.
        return this.getConnectionException() != null;
    }

    public int countConnectionErrors() {
        // Counts entries, not distinct exceptions: three events that each failed with a connection
        // error give 3.
        int count = 0;
        if (this.getEvents() != null)
            for (StatusObject<VEvent> event : this.getEvents()) {
                count += (ExceptionToString.isConnectionException(event.getException())) ? 1 : 0;
            }
        return count;
    }

    public Exception getConnectionException() {
        // Returns the first such exception in list order, or null when there is none.
        if (this.getEvents() != null)
            for (StatusObject<VEvent> event : this.getEvents()) {
                if (ExceptionToString.isConnectionException(event.getException()))
                    return event.getException();
            }
        return null;
    }

    public <E extends Exception> void onGlobalException(Context context, E exception) {
        ParseErrorListener.showParseError(context, exception);
    }

    public static CountingProcessListener load(
            Context context, Job job) {
        CountingProcessListener listener = null;

        // Returns null when no cache file exists. Any read failure, including a wrong class in the
        // file, deletes the file and rethrows the original exception unchecked, so callers may see
        // an IOException or ClassNotFoundException even though no throws clause declares it.
        File file = cacheFile(context, job);
        if (file.exists()) {
            ObjectInputStream input = null;
            FileInputStream fileInput = null;
            try {
                fileInput = new FileInputStream(file);
                input = new ObjectInputStream(new GZIPInputStream(
                        fileInput));

                listener = (CountingProcessListener) input.readObject();
            } catch (Exception e) {
                // drop the unreadable cache file, then pass the failure on
                file.delete();
                throw CountingProcessListener.<RuntimeException>sneakyThrow(e);
            } finally {
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(fileInput);
            }
        }

        return listener;
    }

    public void persistQuietly(Context context, Job job) {
        // Every exception from persist is swallowed, so the caller never learns that a write
        // failed.
        try {
            persist(context, job);
        } catch (Exception e) {

        }
    }

    public void persist(Context context, Job job) throws IOException {
        // An id of 0 for the job or the schedule skips writing entirely, so no cache file is
        // created.
        if (job.getId() == 0
                || job.getScheduleId() == 0) {
            return;
        }

        ObjectOutputStream output = null;

        if (job.getException() != null) {
            // keep the job's exception together with the persisted events
            StatusObject<VEvent> exceptionEvent = new StatusObject<>(1, 0L,
                    new StatusContent<VEvent>(job.getException()), null, null, null);
            // Each call appends another such entry. Its id of 0 keeps it out of the map that
            // readObject rebuilds, and its operation and state are null.
            this.events.add(exceptionEvent);
        }

        File cacheDir = new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/");
        // Needed because FileOutputStream does not create missing parent folders.
        cacheDir.mkdirs();
        File cacheFile = new File(cacheDir, Long.toString(job.getId()));

        try {
            LOG.debug("Persisting listener…");
            output = new ObjectOutputStream(new GZIPOutputStream(
                    new FileOutputStream(cacheFile)));

            // Set immediately before writing so that writeObject can pass the context on to every
            // event.
            this.setContext(context);
            output.writeObject(this);
        } finally {
            IoUtils.closeQuietly(output);
            LOG.debug("Persisting listener finished…");
        }
    }

    public void applyDirection(StatusObject.DIRECTION direction) {
        // Sets the same direction on every stored event; the enums in ProcessListener use that
        // direction to choose their server or local wording.
        List<StatusObject<VEvent>> events = getEvents();
        if (events != null)
            for (StatusObject<VEvent> event : events) {
                event.setDirection(direction);
            }
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Runs during output.writeObject(this). context is null here unless setContext was called
     * first, and it is cleared once writing ends.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (events != null) {
            for (StatusObject<VEvent> event : events) {
                event.setContext(context);
            }
        }

        out.defaultWriteObject();
        context = null;
    }

    // the event map is transient, rebuild it from the restored events
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();

        // Needed because field initializers do not run on deserialization, which would leave
        // eventMap null. Entries with id 0, such as a persisted job exception, are skipped, while
        // entries from onEvent all carry -1 and share that one key, so the last one wins.
        eventMap = new HashMap<>();
        if (events != null)
            for (StatusObject<VEvent> event : events) {
                if (event.getEventId() != 0L) {
                    eventMap.put(event.getEventId(), event);
                }
            }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves unchanged. The RuntimeException return type
        // lets load put throw in front of the call so the compiler sees that path end.
        throw (T) thrown;
    }

    public enum STATUSTYPE {
        IMPORT, EXPORT, GLOBAL_EXCEPTION
    }

}
