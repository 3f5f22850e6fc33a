/*
 * Wraps a causing throwable in a ResourceException shown through the master-password encryption
 * error string.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class EncryptionMasterPasswordException extends ResourceException {

    public EncryptionMasterPasswordException(Throwable throwable) {
        super(R.string.error_encryption_master, throwable);
    }
}
