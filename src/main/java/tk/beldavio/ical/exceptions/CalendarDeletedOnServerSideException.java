/*
 * Checked exception with no cause whose user-facing text is the calendar-deleted-on-server-side
 * string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class CalendarDeletedOnServerSideException extends ResourceException {
    public CalendarDeletedOnServerSideException() {
        super(R.string.syncer_calendardeleted_on_serverside);
    }
}
