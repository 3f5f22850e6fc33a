/*
 * Wraps an exception in a ResourceException shown through the incomplete-file string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class IncompleteFileException extends ResourceException {

    public IncompleteFileException(Exception e) {
        super(R.string.error_incomplete_file, e);
    }
}
