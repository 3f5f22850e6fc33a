package tk.beldavio.ical.model;

import android.util.Pair;

import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Sequence;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.ical.tools.EventTools;

/**
 * This class provides processing of exports.
 */
public class ExportFinalizer {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ExportFinalizer.class.getName());

    /**
     * Finalizes an export.
     *
     * @param eventsSet the set of all to be exported events
     * @param calendar  the output calendar
     */
    public static void finalizeExport(ExportEvents eventsSet, Calendar calendar) {
        long start = System.currentTimeMillis();
        log.debug("Started export finalizing…");
        // Time zones are added first so VTIMEZONE components come before the events. Recurrences
        // are processed before addEvents because they reorder allEvents and change parent
        // properties.
        addTimeZones(eventsSet, calendar);
        log.debug("Added timezones…");
        processRecurrences(eventsSet, calendar);
        log.debug("Post processed…");
        addEvents(eventsSet, calendar);
        log.debug("Finished export finalizing {}ms…", System.currentTimeMillis() - start);
    }

    /**
     * Processes all captured recurrence events.
     *
     * @param eventsSet the set of all to be exported events
     * @param calendar  the output calendar
     */
    private static void processRecurrences(ExportEvents eventsSet, Calendar calendar) {
        Iterator<Pair<VEvent, ExportEvents.RecurrenceRef>> it = eventsSet.getRecurrences().iterator();

        while (it.hasNext()) {
            Pair<VEvent, ExportEvents.RecurrenceRef> pair = it.next();

            if (pair.second.instanceTime != 0) {
                log.debug("Found exdate event.");
                applyExDateException(eventsSet, pair);
            } else {
                log.debug("Found rdate event.");
                addRDateToParent(eventsSet, pair);
            }
        }
    }

    /**
     * Applies an exception to an exdate
     *
     * @param eventsSet (all events)
     * @param pair      (event pair, consisting of event and recurrence info)
     */
    private static void applyExDateException(ExportEvents eventsSet, Pair<VEvent, ExportEvents.RecurrenceRef> pair) {

        Pair<VEvent, ExportEvents.RecurrenceRef> parent = findParent(eventsSet, pair);

        if (parent != null) {
            moveAfterParent(eventsSet, parent, pair);

            // The child takes the parent's UID, so it is linked through UID plus RECURRENCE-ID.
            pair.first.getUid().setValue(parent.first.getUid().getValue());

            Date exDate = null;
            // An all-day instance or a date-only parent gets a DATE recurrence id; otherwise it
            // gets a UTC DATE-TIME built from the same milliseconds.
            if (pair.second.allDay || EventTools.isDateOnly(parent.first.getStartDate())) {
                exDate = new Date(pair.second.instanceTime);
            } else {
                DateTime dateTime = new DateTime(true);
                dateTime.setTime(pair.second.instanceTime);
                exDate = dateTime;
            }

            pair.first.getProperties().add(new RecurrenceId(exDate));

            pair.first.getProperties().add(new Sequence(1));

            // If the parent already excludes this occurrence, one equal date is removed from its
            // EXDATE so the override still shows. An EXDATE left without dates is removed
            // entirely.
            ExDate exdate = (ExDate) parent.first.getProperty(Property.EXDATE);

            if (exdate != null) {
                Object deleteDate = null;
                for (Object date : exdate.getDates()) {
                    if (exDate.equals(date)) {
                        deleteDate = date;
                    }
                }

                if (deleteDate != null) {
                    exdate.getDates().remove(deleteDate);
                }

                if (exdate.getDates().size() == 0) {
                    parent.first.getProperties().remove(exdate);
                }
            }
        }
    }

    /**
     * Add a RDate to the parent.
     *
     * @param eventsSet (events set)
     * @param pair      (event recurrence ref pair)
     */
    private static void addRDateToParent(ExportEvents eventsSet, Pair<VEvent, ExportEvents.RecurrenceRef> pair) {

        Pair<VEvent, ExportEvents.RecurrenceRef> parent = findParent(eventsSet, pair);

        if (parent != null) {

            moveAfterParent(eventsSet, parent, pair);
            pair.first.getUid().setValue(parent.first.getUid().getValue());

            // Only the parent's first RDATE is extended. One is created in UTC when none exists.
            RDate rDate = (RDate) parent.first.getProperty(Property.RDATE);
            if (rDate == null) {
                rDate = new RDate();
                rDate.setUtc(true);
                parent.first.getProperties().add(rDate);
            }

            DtStart dtstart = pair.first.getStartDate();

            try {
                // If the start cannot be converted, the child has still been moved and given the
                // parent's UID.
                rDate.getDates().add(new DateTime(EventTools.getDateMillis(dtstart)));
                log.debug("Successfully added rdate to original event, originalInstanceTime[{}]-originalId[{}]", pair.second.instanceTime, pair.second.originalId);
            } catch (Exception e) {
                log.error("rdate could not be converted to utc.", e);
            }
        }
    }

    /**
     * This method moves a recurrence event directly after its parent.
     *
     * @param eventsSet (event set)
     * @param parent    (parent event)
     * @param child     (child event)
     */
    private static void moveAfterParent(ExportEvents eventsSet, Pair<VEvent, ExportEvents.RecurrenceRef> parent,
                                        Pair<VEvent, ExportEvents.RecurrenceRef> child) {

        int currentPosition = ViewUtils.indexOf(child, eventsSet.getAllEvents());
        int parentPosition = ViewUtils.indexOf(parent, eventsSet.getAllEvents());

        // Worked example: parent at 5, child at 2. Removing index 2 shifts the parent to 4, so
        // inserting at 5 places the child directly after it. With parent at 2 and child at 7, the
        // child is inserted at 3.
        if (currentPosition != parentPosition + 1) {
            eventsSet.getAllEvents().remove(currentPosition);

            if (parentPosition > currentPosition) {
                // one before (since current pos got missing)
                eventsSet.getAllEvents().add(parentPosition, child);
            } else {
                eventsSet.getAllEvents().add(parentPosition + 1, child);
            }
        }
    }

    /**
     * Returns the parent event of a given event.
     *
     * @param eventsSet (All events)
     * @param child     (the child event)
     * @return Returns the parent event, if found
     */
    private static Pair<VEvent, ExportEvents.RecurrenceRef> findParent(ExportEvents eventsSet,
                                                                       Pair<VEvent, ExportEvents.RecurrenceRef> child) {

        // The parent is looked up first by originalId in the instance-time index, then by the
        // child's own UID.
        Pair<VEvent, ExportEvents.RecurrenceRef> parent =
                eventsSet.getEventsByInstanceTime().get(child.second.originalId);

        log.debug("original_id: {}, uuid: {}", child.second.originalId, child.first.getUid().getValue());
        if (parent == null) {
            parent = eventsSet.getEventsByUid().get(child.first.getUid().getValue());
        }

        // A child never counts as its own parent. Without a parent the child keeps its position
        // and UID.
        if (parent == null || parent == child) {
            log.error("Could not find parent event.");
            parent = null;
        }
        return parent;
    }

    /**
     * Add all time zones to the exported calendar.
     *
     * @param eventsSet (all events)
     * @param calendar  (output calendar)
     */
    private static void addTimeZones(ExportEvents eventsSet, Calendar calendar) {
        ComponentList list = calendar.getComponents();

        for (TimeZone tz : eventsSet.getTimeZones()) {
            // One VTIMEZONE is added per distinct registered time zone ID.
            list.add(tz.getVTimeZone());
        }

    }

    /**
     * Adds all events to the calendar.
     *
     * @param eventsSet (event set)
     * @param calendar  (output calendar)
     */
    private static void addEvents(ExportEvents eventsSet, Calendar calendar) {
        ComponentList list = calendar.getComponents();

        for (Pair<VEvent, ExportEvents.RecurrenceRef> pair : eventsSet.getAllEvents()) {
            list.add(pair.first);
        }

        // The count includes the time zone components added earlier.
        log.debug("Added {} events to calendar. Postprocessed: {}", list.size(), eventsSet.getRecurrences().size());
    }
}
