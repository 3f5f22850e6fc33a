package tk.beldavio.ical.model.models.formatters;

import java.util.Date;

import tk.beldavio.ical.AppConstants;

/**
 * Date and time of event fields as the lists show them, e.g. "24.12.2016 18:00".
 */
public class DateFormatHelper {

    public static String format(long millis) {
        return AppConstants.dateTimeFormat.format(new Date(millis));
    }
}
