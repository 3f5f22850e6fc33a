/*
 * Wraps an exception in a ResourceException shown through the empty-file string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class EmptyFileException extends ResourceException {

    public EmptyFileException(Exception e) {
        super(R.string.error_empty_file, e);
    }
}
