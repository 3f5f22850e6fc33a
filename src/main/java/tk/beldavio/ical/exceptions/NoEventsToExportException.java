/*
 * Causeless ResourceException whose message comes from the no-events-to-export string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class NoEventsToExportException extends ResourceException {

    public NoEventsToExportException() {
        super(R.string.error_no_events_to_export);
    }
}
