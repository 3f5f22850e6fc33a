package tk.beldavio.ical.model.models.formatters;

import android.content.ContentValues;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Date;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Writes an event row of the calendar provider as HTML: title, time, location and description,
 * the texts cut to the text limit (0: no limit). A row that only carries a message under TEXT
 * gives that message.
 */
public class EventTextFormatter {

    /**
     * Key of a plain message in the values, used where a result is about no single event.
     */
    public static final String TEXT = "ical_status_text";

    private final int textLimit;
    private final Resources resources;

    public EventTextFormatter(int textLimit, Resources resources) {
        this.textLimit = textLimit;
        this.resources = resources;
    }

    public void append(StringBuilder builder, ContentValues values) {
        if (values.containsKey(TEXT)) {
            builder.append(values.getAsString(TEXT));
            return;
        }

        Long start = values.getAsLong(EventColumns.DTSTART);
        Integer allDay = values.getAsInteger(EventColumns.ALL_DAY);
        Long end = values.getAsLong(EventColumns.DTEND);
        appendFields(builder, values.getAsString(EventColumns.TITLE), start, allDay != null && allDay == 1,
                end != null && end != 0 ? end : null, values.getAsString(EventColumns.EVENT_LOCATION),
                values.getAsString(EventColumns.DESCRIPTION));
    }

    /**
     * Title in bold, the time (a date with "all day", or start - end), location in italics and a
     * small description; empty parts are left out.
     */
    void appendFields(StringBuilder builder, String title, Long start, boolean allDay, Long end, String location,
                      String description) {
        if (!TextUtils.isEmpty(title)) {
            builder.append("<b>").append(shorten(title)).append("</b><br>");
        }

        if (start != null) {
            if (allDay) {
                // All-day events are stored at midnight UTC, which dateFormat keeps.
                builder.append(AppConstants.dateFormat.format(new Date(start))).append(" ")
                        .append(resources.getString(R.string.pretty_print_all_day));
            } else {
                builder.append(DateFormatHelper.format(start));
                if (end != null) {
                    builder.append(" - ").append(DateFormatHelper.format(end));
                }
            }
            builder.append("<br>");
        }

        if (!TextUtils.isEmpty(location)) {
            builder.append("<i>").append(shorten(location)).append("</i><br>");
        }

        if (!TextUtils.isEmpty(description)) {
            builder.append("<small>").append(shorten(description)).append("</small>");
        }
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
