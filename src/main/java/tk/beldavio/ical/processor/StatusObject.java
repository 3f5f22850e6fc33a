/*
 * Records the result of processing one event: a running count, the event id, a StatusContent
 * payload, operation, state, direction and any exception, plus optional nested results for alarms
 * and attendees. Serialization writes the exception separately, wrapping it in a
 * SerializableException with the Context from setContext. writeObject hands that same Context to
 * the content before its fields are written, so the nested StatusContent can wrap its own
 * exception the same way. statusType and context are transient, so neither survives a round trip.
 */
package tk.beldavio.ical.processor;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.exceptions.SerializableException;

/**
 * Simple class, containing information about a processed status.
 */


public class StatusObject<E> implements Serializable {
    /**
     * Stored as given by the constructor; no method here changes it.
     */
    private int count;
    private long eventId;

    private StatusContent<E> content;

    private ProcessListener.OPERATION operation;
    private ProcessListener.STATE state;

    private DIRECTION direction = DIRECTION.NONE;


    private transient Context context;
    /**
     * Transient and serialized in no other way, so it reads back as null after deserialization.
     */
    private transient CountingProcessListener.STATUSTYPE statusType;

    /**
     * Transient so it can be written by hand in writeObject, wrapped if needed.
     */
    private transient Exception exception;

    /**
     * Both lists stay null until the first add call, so their getters can return null.
     */
    private List<StatusObject<VAlarm>> alarms;
    private List<StatusObject<Attendee>> attendees;

    private static final long serialVersionUID = 1L;


    public DIRECTION getDirection() {
        return direction;
    }

    public void setDirection(DIRECTION direction) {
        this.direction = direction;
    }

    public CountingProcessListener.STATUSTYPE getStatusType() {
        return statusType;
    }

    public void setStatusType(CountingProcessListener.STATUSTYPE statusType) {
        this.statusType = statusType;
    }

    public StatusObject(int count, long eventId, StatusContent<E> content, ProcessListener.OPERATION operation, ProcessListener.STATE state,
                        Exception exception) {
        this.count = count;
        this.eventId = eventId;
        this.content = content;
        this.operation = operation;
        this.state = state;
        this.exception = exception;
    }

    public int getCount() {
        return count;
    }

    /**
     * Lazily creates a LinkedList on first use, then appends; duplicates are kept.
     */
    protected void addAlarm(StatusObject<VAlarm> alarm) {
        if (alarms == null) {
            alarms = new LinkedList<>();
        }

        alarms.add(alarm);
    }

    protected void addAttendee(StatusObject<Attendee> attendee) {
        if (attendees == null) {
            attendees = new LinkedList<>();
        }

        attendees.add(attendee);
    }

    public List<StatusObject<VAlarm>> getAlarms() {
        return alarms;
    }

    public List<StatusObject<Attendee>> getAttendees() {
        return attendees;
    }

    public long getEventId() {
        return eventId;
    }

    public StatusContent<E> getContent() {
        return content;
    }

    public ProcessListener.OPERATION getOperation() {
        return operation;
    }

    public ProcessListener.STATE getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Must run before defaultWriteObject, because writing the content field triggers
        // StatusContent.writeObject, which needs the context already set.
        if (content != null) {
            content.setContext(context);
        }

        out.defaultWriteObject();

        if (exception != null && !(exception instanceof SerializableException) ) {
            out.writeObject(new SerializableException(exception, context));
        } else {
            out.writeObject(exception);
        }

        // Cleared after each write, so each serialization needs a fresh setContext to wrap
        // exceptions with a context.
        context = null;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Reads the exception that writeObject placed right after the default fields.
        exception = (Exception) in.readObject();
    }

    public enum DIRECTION {
        FROM_SERVER,
        TO_SERVER,
        NONE
    }
}
