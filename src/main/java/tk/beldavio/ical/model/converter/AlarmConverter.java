/*
 * Builds an iCalendar VAlarm from one reminder row of a cursor. convert stores a CursorTool for
 * the row and a new alarm in fields, and each add method then appends one property to that alarm.
 * Those fields are only meaningful during a convert call. The action is set first because the
 * EMAIL check in convert decides whether a summary and an attendee are also added.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;

import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.CursorTool;

public class AlarmConverter {

    private CursorTool cursorValues;
    private VAlarm alarm;

    /**
     * Each call overwrites both fields, so one converter instance handles one cursor row at a
     * time.
     */
    public VAlarm convert(Cursor cursor) {
        cursorValues = new CursorTool(cursor);

        alarm = new VAlarm();

        addAction();
        noOpB();
        addTrigger();
        // This relies on addAction having already run. The comparison is by reference against the
        // same Action.EMAIL constant that addAction adds.
        if (alarm.getAction() == Action.EMAIL) {
            addSummary();
            addAttendee();
        }
        addDescription();

        return alarm;
    }

    private void addAction() {
        // Any method value other than METHOD_EMAIL yields a DISPLAY alarm.
        if (cursorValues.getIntOrZero(Reminder.COLUMN_METHOD) == Reminder.METHOD_EMAIL) {
            alarm.getProperties().add(Action.EMAIL);
        } else {
            alarm.getProperties().add(Action.DISPLAY);
        }
    }

    private void noOpB() {
    }

    private void addTrigger() {
        // The trigger is a negative duration, so the alarm fires before the event start. A
        // 15-minute reminder becomes Dur(0, 0, -15, 0), which is minus fifteen minutes.
        Trigger trigger = new Trigger(
                new Dur(0, 0, -cursorValues.getIntOrZero(Reminder.COLUMN_MINUTES), 0));
        alarm.getProperties().add(trigger);
    }

    private void addDescription() {
        alarm.getProperties().add(new Description());
    }

    private void addSummary() {
        alarm.getProperties().add(new Summary());
    }

    private void addAttendee() {
        alarm.getProperties().add(new Attendee());
    }
}
