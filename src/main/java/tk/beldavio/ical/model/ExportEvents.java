package tk.beldavio.ical.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * This class represents all events which are exported.
 */
public class ExportEvents {

    /**
     * The order of allEvents is the output order. ExportFinalizer reorders this list in place.
     */
    private List<Pair<VEvent, RecurrenceRef>> allEvents = new ArrayList<>();
    private List<Pair<VEvent, RecurrenceRef>> recurrences = new ArrayList<>();
    private Map<String, net.fortuna.ical4j.model.TimeZone> timeZones = new HashMap<>();
    /**
     * Only events added through addEvent are indexed. A later event with the same instance time or
     * UID replaces the earlier one in the index but stays in allEvents.
     */
    private Map<Long, Pair<VEvent, RecurrenceRef>> eventsByInstanceTime = new HashMap<>();
    private Map<String, Pair<VEvent, RecurrenceRef>> eventsByUid = new HashMap<>();


    /**
     * Returns a list of all events.
     *
     * @return Returns all to export events.
     */
    public List<Pair<VEvent, RecurrenceRef>> getAllEvents() {
        return allEvents;
    }

    /**
     * Returns all events that were added as recurrence instances.
     *
     * @return List of recurrence instances
     */
    public List<Pair<VEvent, RecurrenceRef>> getRecurrences() {
        return recurrences;
    }

    /**
     * Returns all events by its instance time.
     *
     * @return Returns all events by instance time.
     */
    public Map<Long, Pair<VEvent, RecurrenceRef>> getEventsByInstanceTime() {
        return eventsByInstanceTime;
    }

    /**
     * Returns a map of all events by it's UUID.
     *
     * @return Returns all events by it's UUID.
     */
    public Map<String, Pair<VEvent, RecurrenceRef>> getEventsByUid() {
        return eventsByUid;
    }

    /**
     * Adds a new events to the events set.
     *
     * @param event        (the event which is added)
     * @param instanceTime (the instance time)
     */
    public void addEvent(VEvent event, long instanceTime) {
        // Plain events carry a null RecurrenceRef and are indexed, so recurrences can find them as
        // parents.
        Pair<VEvent, RecurrenceRef> pair = new Pair<VEvent, RecurrenceRef>(event, null);
        allEvents.add(pair);
        indexEvent(pair, instanceTime);
    }

    /**
     * Adds an event to the recurrence rule set.
     *
     * @param event               (event)
     * @param instanceTime        (instance time)
     * @param originalId          (original id)
     * @param originalInstanceTime (original instance time)
     * @param allDay              (flag whether the original event was allday or not)
     */
    public void addRecurrence(VEvent event, long instanceTime, long originalId, long originalInstanceTime, boolean allDay) {
        // Recurrence instances go into both lists but are never indexed, so they cannot serve as a
        // parent.
        Pair<VEvent, RecurrenceRef> pair = new Pair<VEvent, RecurrenceRef>(event, new RecurrenceRef(originalId, originalInstanceTime, allDay));

        allEvents.add(pair);
        recurrences.add(pair);
    }

    /**
     * Indexes an event.
     *
     * @param pair        (event pair)
     * @param instanceTime (the instance time)
     */
    private void indexEvent(Pair<VEvent, RecurrenceRef> pair, long instanceTime) {
        // The event must have a UID property.
        eventsByUid.put(pair.first.getUid().getValue(), pair);
        eventsByInstanceTime.put(instanceTime, pair);
    }

    /**
     * Register a timezone
     *
     * @param timeZone (ical4j timezone)
     */
    public void addTimeZone(TimeZone timeZone) {
        // Time zones are keyed by ID, so registering the same ID twice keeps the last one.
        timeZones.put(timeZone.getID(), timeZone);
    }

    /**
     * Get a list of all finally exported time zones.
     *
     * @return All exported time zones
     */
    public Collection<TimeZone> getTimeZones() {
        return timeZones.values();
    }

    /**
     * Wrapper class for all original and instant ids.
     */
    public class RecurrenceRef {
        public long originalId;
        /**
         * A non-zero instanceTime is handled as a replaced occurrence (RECURRENCE-ID); 0 is
         * handled as an added date (RDATE).
         */
        public long instanceTime;
        public boolean allDay;


        public RecurrenceRef(long originalId, long instanceTime, boolean allDay) {
            this.originalId = originalId;
            this.instanceTime = instanceTime;
            this.allDay = allDay;
        }
    }
}
