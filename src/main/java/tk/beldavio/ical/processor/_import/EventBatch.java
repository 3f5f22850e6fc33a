/*
 * Collects the VEVENT components of one parsed iCalendar Calendar. As each event is stored, it
 * records the row id and content values, plus a UID-to-id lookup for events without a
 * RECURRENCE-ID. loadEvents must run before getEvents or getEventCount, since it creates the list
 * they read; it also orders masters ahead of overrides.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Uid;

public class EventBatch {

    private Calendar calendar;
    private Map<Long, ContentValues> valuesById = new HashMap<Long, ContentValues>();
    private Map<String, Long> idByUid = new HashMap<String, Long>();
    private List<VEvent> events;

    public EventBatch(Calendar calendar) {
        this.calendar = calendar;
    }

    public void loadEvents() {
        ComponentList eventList = calendar.getComponents("VEVENT");
        // A null or empty component list still yields an empty list, so later iteration and
        // counting work on zero events.
        if (eventList != null && eventList.size() > 0) {
            this.events = new ArrayList<VEvent>(eventList.size());
            addEvents(eventList);
        } else {
            this.events = new ArrayList<VEvent>(0);
        }
    }

    private void addEvents(ComponentList eventList) {
        for (Object object : eventList) {
            VEvent event = (VEvent) object;
            events.add(event);
        }
        sortEvents();
    }

    /**
     * Orders events without recurrence id before those with one.
     */
    private void sortEvents() {
        // Masters compare lower than overrides, and events of the same kind compare equal, so
        // [override, master] becomes [master, override]. Iteration over getEvents then reaches
        // every master before any override.
        Collections.sort(events, new Comparator<VEvent>() {

            @Override
            public int compare(VEvent lhs, VEvent rhs) {
                boolean lhsHasRecurrenceId = lhs.getRecurrenceId() != null;
                boolean rhsHasRecurrenceId = rhs.getRecurrenceId() != null;

                if (lhsHasRecurrenceId != rhsHasRecurrenceId) {
                    if (lhsHasRecurrenceId) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * values is stored for any id and replaces earlier values for that id. Only a master with a
     * non-empty UID enters idByUid, and a later master with the same UID replaces the earlier id.
     */
    public void registerEvent(long id, ContentValues values, VEvent event) {
        valuesById.put(id, values);
        if (event.getRecurrenceId() == null) {
            Uid uid = event.getUid();
            if(uid != null && !TextUtils.isEmpty(uid.getValue())) {
                idByUid.put(uid.getValue(), id);
            }
        }
    }

    public Map<Long, ContentValues> getValuesById() {
        return valuesById;
    }

    public Map<String, Long> getIdsByUid() {
        return idByUid;
    }

    public Iterable<VEvent> getEvents() {
        return events;
    }

    public int getEventCount() {
        return events.size();
    }

    public void clear() {

    }
}
