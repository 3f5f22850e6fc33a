package tk.beldavio.ical.model.models.formatters;

import android.text.TextUtils;

import tk.beldavio.ical.processor.StatusContent;

/**
 * Writes the server side of a result as HTML: the address of the event on the server and, with an
 * error, the event data the server sent.
 */
public class StatusContentFormatter {

    /**
     * The event's address on the server.
     */
    public static void appendContent(StringBuilder builder, StatusContent<?> content) {
        builder.append("<i>").append(TextUtils.htmlEncode(content.getHref())).append("</i>");
    }

    /**
     * After the error text: the address and the raw event data, when the result has them, so the
     * failing entry can be found. The error itself is already worded by the caller.
     */
    public static void appendError(StringBuilder builder, StatusContent<?> content, Exception exception) {
        if (content == null) {
            return;
        }
        if (!TextUtils.isEmpty(content.getHref())) {
            builder.append("<br><small>").append(TextUtils.htmlEncode(content.getHref())).append("</small>");
        }
        if (!TextUtils.isEmpty(content.getRawValue())) {
            builder.append("<br><small>").append(TextUtils.htmlEncode(content.getRawValue()).replace("\n", "<br>"))
                    .append("</small>");
        }
    }
}
