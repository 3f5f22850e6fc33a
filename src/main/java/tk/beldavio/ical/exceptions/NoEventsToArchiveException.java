/*
 * Causeless ResourceException whose message comes from the no-events-to-archive string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class NoEventsToArchiveException extends ResourceException {

    public NoEventsToArchiveException() {
        super(R.string.error_archive_no_events);
    }
}
