package tk.beldavio.ical.model.models.formatters;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Date;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Writes an iCalendar event as HTML: summary, time, location and description, the texts cut to
 * the text limit (0: no limit).
 */
public class EventDescriptionBuilder {

    private final int textLimit;
    private final Resources resources;

    public EventDescriptionBuilder(int textLimit, Resources resources) {
        this.textLimit = textLimit;
        this.resources = resources;
    }

    public void appendDescription(StringBuilder builder, VEvent event) {
        String summary = value(event.getProperty(Property.SUMMARY));
        if (!TextUtils.isEmpty(summary)) {
            builder.append("<b>").append(shorten(summary)).append("</b><br>");
        }

        if (event.getStartDate() != null) {
            long start = EventTools.getDateMillis(event.getStartDate());
            if (EventTools.isDateOnly(event.getStartDate())) {
                // Dates without time are read as midnight UTC, which dateFormat keeps.
                builder.append(AppConstants.dateFormat.format(new Date(start))).append(" ")
                        .append(resources.getString(R.string.pretty_print_all_day));
            } else {
                builder.append(DateFormatHelper.format(start));
                if (event.getEndDate() != null) {
                    builder.append(" - ").append(DateFormatHelper.format(EventTools.getDateMillis(event.getEndDate())));
                }
            }
            builder.append("<br>");
        }

        String location = value(event.getProperty(Property.LOCATION));
        if (!TextUtils.isEmpty(location)) {
            builder.append("<i>").append(shorten(location)).append("</i><br>");
        }

        String description = value(event.getProperty(Property.DESCRIPTION));
        if (!TextUtils.isEmpty(description)) {
            builder.append("<small>").append(shorten(description)).append("</small>");
        }
    }

    /**
     * The same as appendDescription.
     */
    public void append(StringBuilder builder, VEvent event) {
        appendDescription(builder, event);
    }

    private static String value(Property property) {
        return property == null ? null : property.getValue();
    }

    /**
     * HTML-encoded, cut to the limit with an ellipsis.
     */
    private String shorten(String text) {
        if (textLimit > 0 && text.length() > textLimit) {
            text = text.substring(0, textLimit) + "\u2026";
        }
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }
}
