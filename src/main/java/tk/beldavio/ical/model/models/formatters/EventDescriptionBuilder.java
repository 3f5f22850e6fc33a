package tk.beldavio.ical.model.models.formatters;

import android.content.res.Resources;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.tools.EventTools;

/**
 * Writes an iCalendar event as HTML: summary, time, location and description, the texts cut to
 * the text limit (0: no limit).
 */
public class EventDescriptionBuilder {

    private final EventTextFormatter formatter;

    public EventDescriptionBuilder(int textLimit, Resources resources) {
        this.formatter = new EventTextFormatter(textLimit, resources);
    }

    public void appendDescription(StringBuilder builder, VEvent event) {
        Long start = null;
        Long end = null;
        boolean allDay = false;
        if (event.getStartDate() != null) {
            start = EventTools.getDateMillis(event.getStartDate());
            // Dates without time are read as midnight UTC.
            allDay = EventTools.isDateOnly(event.getStartDate());
            if (event.getEndDate() != null) {
                end = EventTools.getDateMillis(event.getEndDate());
            }
        }
        formatter.appendFields(builder, value(event.getProperty(Property.SUMMARY)), start, allDay, end,
                value(event.getProperty(Property.LOCATION)), value(event.getProperty(Property.DESCRIPTION)));
    }

    private static String value(Property property) {
        return property == null ? null : property.getValue();
    }
}
