/*
 * Converts floating recurrence ids of exception events to UTC when the series master starts on a
 * date only. A first pass over the VEVENTs indexes, by uid, those with no recurrence id and a
 * date-only start. A second pass finds events with a recurrence id whose uid is in that index and
 * whose value has neither UTC nor a time zone. It replaces each such value in place with a UTC
 * DateTime. The calendar is changed directly and nothing is returned.
 */
package tk.beldavio.ical.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RecurrenceId;

import tk.beldavio.ical.tools.EventTools;

/**
 * Utility class used as Calendar Fixer.
 */
public class CalendarFixer {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CalendarFixer.class.getName());

    /**
     * Fixes recurrenceIds of a given calendar.
     *
     * @param calendar (ical4j Calendar)
     */
    public static void fix(Calendar calendar) {
        if (calendar != null) {
            ComponentList vevents = calendar.getComponents(Component.VEVENT);
            // A single event cannot be both a master and its exception, so lists of fewer than two
            // events are skipped.
            if (vevents != null && vevents.size() > 1) {
                fixRecurrenceIds(vevents);
            }
        }
    }

    /**
     * Fixes recurrenceIds inside the component list.
     *
     * @param vevents (all vevents)
     */
    private static void fixRecurrenceIds(ComponentList vevents) {
        Map<String, VEvent> dateOnlyEvents = new HashMap<String, VEvent>();

        for (VEvent event : ((Iterable<VEvent>) vevents)) {
            if (event.getRecurrenceId() == null && EventTools.isDateOnly(event.getStartDate())) {
                String uid = EventTools.getEventUid(event);
                if (uid != null) {
                    // If two date-only masters share a uid, the later one replaces the earlier;
                    // only the key is used afterwards.
                    dateOnlyEvents.put(uid, event);
                }
            }
        }

        // With no date-only master indexed, no exception can match, so the second pass is skipped.
        if (dateOnlyEvents.size() != 0) {
            for (VEvent event : ((Iterable<VEvent>) vevents)) {
                if (event.getRecurrenceId() != null) {
                    String uid = EventTools.getEventUid(event);
                    if (uid != null && dateOnlyEvents.containsKey(uid)) {
                        RecurrenceId rid = event.getRecurrenceId();
                        net.fortuna.ical4j.model.Date date = rid.getDate();
                        if (date instanceof net.fortuna.ical4j.model.DateTime) {
                            net.fortuna.ical4j.model.DateTime dateTime = (net.fortuna.ical4j.model.DateTime) date;
                            if (!dateTime.isUtc() && dateTime.getTimeZone() == null) {
                                DateTime newDateTime = new DateTime(true);

                                try {
                                    // The milliseconds come from parsing the floating value's text
                                    // with the shared EventTools format.
                                    newDateTime.setTime(EventTools.getDateFormat().parse(dateTime.toString()).getTime());
                                    rid.setDate(newDateTime);
                                    log.debug("DATETIME: {}", newDateTime);
                                } catch (ParseException e) {
                                    // On a parse failure the recurrence id keeps its old value and
                                    // the loop goes on.
                                    log.error("Recurrence id could not be fixed: {}", e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
