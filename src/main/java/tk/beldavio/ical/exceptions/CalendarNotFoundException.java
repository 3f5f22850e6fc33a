/*
 * Causeless ResourceException whose message comes from the calendar-does-not-exist string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class CalendarNotFoundException extends ResourceException {
    public CalendarNotFoundException() {
        super(R.string.error_calendar_does_not_exist);
    }
}
