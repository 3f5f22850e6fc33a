/*
 * Causeless ResourceException whose message comes from the wrong-password encryption string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class EncryptionWrongPasswordException extends ResourceException {
    public EncryptionWrongPasswordException() {
        super(R.string.error_encryption_wrong_password);
    }
}
