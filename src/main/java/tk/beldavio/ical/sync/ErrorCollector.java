/*
 * Gathers the outcome of a sync run: one overall exception plus, for each calendar, a Collector
 * holding that calendar's exception and its import and export counting listeners. Collectors are
 * created on first use through the setters, and hasFailures and hasConnectionError scan them
 * afterwards. Before serializing, attachContext hands a Context to each collector, wraps the
 * overall exception in SerializableException and trims the listeners to failed events. Each
 * Collector's exception field is transient and is written by hand in writeObject, wrapped with
 * that context.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;

public class ErrorCollector implements Serializable {
    private static final long serialVersionUID = 1L;

    private Exception overallException;
    /**
     * Keyed by CalendarInfo in a HashMap, so lookups depend on its equals and hashCode; entries
     * are added only through getCollector.
     */
    private Map<CalendarInfo, Collector> collectorMap = new HashMap<>();

    public Exception getOverallException() {
        return overallException;
    }

    public void setOverallException(Exception overallException) {
        this.overallException = overallException;
    }

    /**
     * Calling any setter creates the calendar's collector even when the value passed is null.
     */
    public void setCollectorException(CalendarInfo cal, Exception exception) {
        getCollector(cal).exception = exception;
    }

    public void setImportListener(CalendarInfo cal, CountingProcessListener importListener) {
        getCollector(cal).importListener = importListener;
    }

    public void setExportListener(CalendarInfo cal, CountingProcessListener exportListener) {
        getCollector(cal).exportListener = exportListener;
    }

    public Map<CalendarInfo, Collector> getCollectorMap() {
        return collectorMap;
    }

    private Collector getCollector(CalendarInfo cal) {
        Collector result = collectorMap.get(cal);
        if (result == null) {
            result = new Collector();
            collectorMap.put(cal, result);
        }
        return result;
    }

    /**
     * Changes the listeners in place: after this call they keep only failed events, which also
     * shrinks what gets serialized.
     */
    public void attachContext(Context context) {
        // Wraps only exceptions that are not yet SerializableException, passing the new context.
        if (overallException != null && !(overallException instanceof SerializableException)) {
            overallException = new SerializableException(overallException, context);
        }

        if (collectorMap != null) {
            for (Collector collector : collectorMap.values()) {
                collector.setContext(context);
                removeNonFailed(collector.importListener);
                removeNonFailed(collector.exportListener);
            }
        }
    }

    /**
     * A collector's own exception counts only if ExceptionToString treats it as a connection
     * exception, but any exception reported by a listener counts. The overall exception is not
     * checked here.
     */
    public boolean hasConnectionError() {
        if (collectorMap != null) {
            for (Collector collector : collectorMap.values()) {
                if (ExceptionToString.isConnectionException(collector.exception)) {
                    return true;
                } else if (collector.importListener != null && collector.importListener.hasException()) {
                    return true;
                } else if (collector.exportListener != null && collector.exportListener.hasException()) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * The overall exception alone is enough; otherwise a single failing collector decides it, and
     * an empty map gives false.
     */
    public boolean hasFailures() {
        if (overallException != null) {
            return true;
        }

        if (collectorMap != null && collectorMap.size() != 0) {
            for (Collector collector : collectorMap.values()) {
                if (collector.hasFailure()) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Keeps only events in the FAILED or QUITE_FAILED state; the iterator's remove drops entries
     * during the loop without a ConcurrentModificationException.
     */
    private void removeNonFailed(CountingProcessListener listener) {
        if (listener != null && listener.getEvents() != null) {
            Iterator<StatusObject<VEvent>> iter = listener.getEvents().iterator();
            while (iter.hasNext()) {
                final StatusObject<VEvent> eventStatus = iter.next();
                if (eventStatus.getState() != ProcessListener.STATE.FAILED && eventStatus.getState() != ProcessListener.STATE.QUITE_FAILED) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Non-static inner class, so each collector is tied to its ErrorCollector, and serializing a
     * collector also serializes that outer object.
     */
    public class Collector implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Neither transient field goes through default serialization: the context is never stored,
         * and the exception is written separately in writeObject.
         */
        private transient Context context;
        private transient Exception exception;
        private CountingProcessListener importListener;
        private CountingProcessListener exportListener;

        public Exception getException() {
            return exception;
        }

        public CountingProcessListener getExportListener() {
            return exportListener;
        }

        public CountingProcessListener getImportListener() {
            return importListener;
        }

        public boolean hasFailure() {
            return exception != null || hasFailed(exportListener) || hasFailed(importListener);
        }

        /**
         * Sums FAILED and QUITE_FAILED counts from the listener's success tally; for example, 0
         * FAILED and 1 QUITE_FAILED give 1, which is a failure.
         */
        private boolean hasFailed(CountingProcessListener listener) {
            if (listener != null) {
                return listener.getSuccess().getCountByState(ProcessListener.STATE.FAILED) +
                        listener.getSuccess().getCountByState(ProcessListener.STATE.QUITE_FAILED) > 0;
            }

            return false;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * The context is pushed into both listeners before defaultWriteObject, so it is set on
         * them when they are written with this object's fields. The exception goes after the
         * default fields, which is the position readObject reads it from. Clearing the context at
         * the end means a later serialization gets a null context unless setContext or
         * attachContext runs again.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            if (importListener != null) {
                importListener.setContext(context);
            }
            if (exportListener != null) {
                exportListener.setContext(context);
            }
            out.defaultWriteObject();

            if (exception != null && !(exception instanceof SerializableException)) {
                out.writeObject(new SerializableException(exception, context));
            } else {
                out.writeObject(exception);
            }
            context = null;

        }

        /**
         * Reads back the exception in the position writeObject put it; it comes back as null or as
         * the SerializableException that was written.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();

            exception = (Exception) in.readObject();
        }
    }
}
