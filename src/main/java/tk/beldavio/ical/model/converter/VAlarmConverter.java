/*
 * Builds the content values for one reminder row from a VAlarm and decides whether it duplicates a
 * stored reminder. convert writes the event ID, then the method, then the minute offset. The
 * offset step reads DTSTART from the supplied event values, so those values must already hold it.
 * buildResult then scans the stored reminders for one with the same method and minutes.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.util.Pair;

import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;

import tk.beldavio.ical.exceptions.missingproperty.TriggerDurationMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.EventTools;

public class VAlarmConverter extends BaseConverter {
    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.VAlarmConverter");

    /**
     * Throws TriggerDurationMissing before returning when the alarm has no usable trigger, so no
     * partially filled values reach the caller.
     */
    public ContentValues convert(VAlarm alarm,
            ContentValues event,
            long eventId,
            AndroidCalendar calendar) throws TriggerDurationMissing {
        ContentValues values = new ContentValues();
        putEventId(values, eventId);
        putMethod(alarm, calendar, values);
        putMinutesBefore(values, alarm, event);

        return values;
    }

    private void putEventId(ContentValues values, long eventId) {
        values.put(Reminder.COLUMN_EVENT_ID, eventId);
    }

    private void putMinutesBefore(ContentValues values, VAlarm alarm, ContentValues event)
            throws TriggerDurationMissing {
        // A trigger needs either an absolute date-time or a relative duration; with neither there
        // is no offset to store.
        if (alarm.getTrigger() == null || (alarm.getTrigger()
                                                   .getDateTime() == null && alarm.getTrigger()
                                                                                  .getDuration() == null)) {
            throw new TriggerDurationMissing();
        }

        long minutes;
        // A relative duration wins when both are present. Math.abs drops the sign, so a trigger
        // before the start and one after it give the same positive count.
        if (alarm.getTrigger()
                 .getDuration() != null) {
            minutes = Math.abs(EventTools.durationToMinutes(alarm.getTrigger()
                                                                 .getDuration()));
        } else {
            long startMillis = EventTools.getTimeMillis(alarm.getTrigger()
                                                             .getDateTime());
            // Unboxing here requires the event values to contain DTSTART in milliseconds.
            long eventStartMillis = event.getAsLong(EventColumns.DTSTART);


            // For an absolute trigger, the minutes are the distance to the event start, truncated.
            // A trigger at 10:00 for an event starting at 10:30 gives 1,800,000 ms / 60000 = 30.
            minutes = Math.abs(eventStartMillis - startMillis) / 60000L;
        }

        values.put(Reminder.COLUMN_MINUTES, minutes);
    }

    private void putMethod(VAlarm alarm, AndroidCalendar calendar, ContentValues values) {
        if (isEmailAlarm(alarm, calendar)) {
            values.put(Reminder.COLUMN_METHOD, Reminder.METHOD_EMAIL);
        } else {
            values.put(Reminder.COLUMN_METHOD, Reminder.METHOD_ALERT);
        }
    }

    private boolean isEmailAlarm(VAlarm alarm, AndroidCalendar calendar) {
        boolean isEmail = false;

        // Email reminders are chosen only when the calendar supports them; otherwise every alarm
        // becomes an alert. An EMAIL action matches by identity. Any other action matches when its
        // lower-cased value contains "email", so a value of X-EMAIL-NOTE also counts.
        if (calendar.isSupportsReminderEmail()) {
            Action action = alarm.getAction();

            if (action == null) {
                return isEmail;
            }

            if (action == Action.EMAIL) {
                isEmail = true;
            } else {
                String value = action.getValue() != null ? action.getValue() : null;
                if (value != null) {
                    isEmail = value.toLowerCase()
                                   .contains("email");
                }
            }
        }

        return isEmail;
    }

    @Override
    public Pair<Long, ContentValues> buildResult(List<ContentValues> existingList,
            ContentValues newValues) {
        if (existingList.size() == 0) {
            return new Pair<Long, ContentValues>(DEFAULT_ID, newValues);
        } else {
            // The first stored reminder with the same method and minutes is returned with
            // INVALID_ID. If none matches, the new values go back with DEFAULT_ID, just as they do
            // for an empty list.
            for (ContentValues existingReminder : existingList) {
                if (isSameValue(existingReminder, newValues, Reminder.COLUMN_METHOD) && isSameValue(
                        existingReminder,
                        newValues,
                        Reminder.COLUMN_MINUTES)) {
                    return new Pair<Long, ContentValues>(INVALID_ID, existingReminder);
                }
            }

            return new Pair<Long, ContentValues>(DEFAULT_ID, newValues);
        }
    }
}
