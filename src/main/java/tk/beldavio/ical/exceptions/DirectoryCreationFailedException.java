/*
 * Causeless ResourceException whose message comes from the directory-creation-failed string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class DirectoryCreationFailedException extends ResourceException {

    public DirectoryCreationFailedException() {
        super(R.string.error_directory_creation_failed);
    }
}
