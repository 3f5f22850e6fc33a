/*
 * Wraps another counting listener and passes every callback and query on to it, so counts, events
 * and persistence all live in the wrapped sink; this object only adds throttled progress
 * broadcasts. onStatus, recordStatus, mergeFrom and the four outcome callbacks reach the sink
 * first and then try to broadcast. Getters such as getSuccess answer from the sink, so each
 * broadcast carries the sink's tally. The type bound X requires the sink to be both a
 * CountingProcessListener and a MessageCallback.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.Throttle;

public class BroadcastingProcessListenerWrapper<X extends CountingProcessListener & MessageCallback> extends CountingProcessListener implements MessageCallback {
    /**
     * Holds all the state that matters here; the getters below return the sink's values rather
     * than the fields this class inherits from the superclass.
     */
    private X listenerSink;

    /**
     * Separate from any throttle the sink may own, so the wrapper and the sink rate-limit
     * independently of each other.
     */
    private transient Throttle throttle = new Throttle(1500L);
    private transient SignalBroadcaster broadcaster;

    public BroadcastingProcessListenerWrapper(SignalBroadcaster broadcaster, X listenerSink) {
        this.broadcaster = broadcaster;
        this.listenerSink = listenerSink;
    }

    @Override
    public void onStatus(String status, boolean important, boolean advance) {
        listenerSink.onStatus(status, important, advance);
        broadcast(status, important, advance);
    }

    @Override
    protected void recordStatus(TYPE type, OPERATION operation, STATE state, int count) {
        // recordStatus is protected but reachable because both classes share a package. Calling it
        // directly updates only the sink's tally, without the sink's event callbacks, before the
        // broadcast.
        listenerSink.recordStatus(type, operation, state, count);
        broadcast(null, false, true);
    }

    @Override
    public void mergeFrom(CountingProcessListener from) {
        listenerSink.mergeFrom(from);
        broadcast(null, false, true);
    }

    /**
     * getSuccess is overridden to return the sink's tally, so the message carries the sink's
     * counts. When withSuccess is false, only the status text is sent.
     */
    private void broadcast(final String status, boolean important, boolean withSuccess) {
        if (throttle.tryAcquire(important)) {
            broadcaster.notifyProgressMessage(status, withSuccess ? getSuccess() : null);
        }
    }

    @Override
    public void report(String title, int progressResId) {
        // Passes the title and progress resource straight to the sink; no broadcast follows.
        listenerSink.report(title, progressResId);
    }

    @Override
    public void resetSuccess() {
        listenerSink.resetSuccess();
    }

    @Override
    public void clearEvents() {
        listenerSink.clearEvents();
    }

    @Override
    public void setListener(ProcessListener listener) {
        listenerSink.setListener(listener);
    }

    @Override
    public void notifyDone() {
        listenerSink.notifyDone();
    }

    @Override
    public void addCount(int count) {
        listenerSink.addCount(count);
    }

    @Override
    public long getStartTime() {
        return listenerSink.getStartTime();
    }

    @Override
    public boolean isCancelled() {
        return listenerSink.isCancelled();
    }

    @Override
    public void onTimeZoneChanged(VEvent event, TimeZone timeZoneOld, TimeZone timeZoneNew) {
        listenerSink.onTimeZoneChanged(event, timeZoneOld, timeZoneNew);
    }

    @Override
    public void onEvent(OPERATION operation, STATE state, String id, String rawEvent, int count, Exception exception) {
        // The sink's onEvent records the outcome through its own recordStatus, not this class's,
        // so each event leads to exactly one broadcast attempt here rather than two.
        listenerSink.onEvent(operation, state, id, rawEvent, count, exception);
        broadcast(null, false, true);
    }

    @Override
    public void onEventChanged(OPERATION operation, STATE state, long eventid, VEvent changedEvent, ContentValues values, int count, Exception exception) {
        listenerSink.onEventChanged(operation, state, eventid, changedEvent, values, count, exception);
        broadcast(null, false, true);
    }

    @Override
    public void onAlarm(OPERATION operation, STATE state, long eventid, VAlarm changedEvent, ContentValues values, int count, Exception exception) {
        listenerSink.onAlarm(operation, state, eventid, changedEvent, values, count, exception);
        broadcast(null, false, true);
    }

    @Override
    public void onAttendee(OPERATION operation, STATE state, long eventid, Attendee changedEvent, ContentValues values, int count, Exception exception) {
        listenerSink.onAttendee(operation, state, eventid, changedEvent, values, count, exception);
        broadcast(null, false, true);
    }

    @Override
    public List<StatusObject<VEvent>> getEvents() {
        return listenerSink.getEvents();
    }

    @Override
    public Map<Long, StatusObject<VEvent>> getEventMap() {
        return listenerSink.getEventMap();
    }

    @Override
    public Success getSuccess() {
        return listenerSink.getSuccess();
    }

    @Override
    public boolean hasException() {
        return listenerSink.hasException();
    }

    @Override
    public int countConnectionErrors() {
        return listenerSink.countConnectionErrors();
    }

    @Override
    public Exception getConnectionException() {
        return listenerSink.getConnectionException();
    }

    @Override
    public <E extends Exception> void onGlobalException(Context context, E exception) {
        // The sink decides how the error is shown; no broadcast is sent for it.
        listenerSink.onGlobalException(context, exception);
    }

    @Override
    public void persistQuietly(Context context, Job job) {
        listenerSink.persistQuietly(context, job);
    }

    @Override
    public void persist(Context context, Job job) throws IOException {
        // Serializes the sink, not this wrapper, into the job's cache file, so a later load
        // returns the sink's type and state.
        listenerSink.persist(context, job);
    }

    @Override
    public void applyDirection(StatusObject.DIRECTION direction) {
        listenerSink.applyDirection(direction);
    }
}
