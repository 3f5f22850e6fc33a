package tk.beldavio.ical.exceptions;

import tk.beldavio.ical.licensing.LicenseController;

/**
 * Thrown when a job needs a licence that the licence check did not give. The message is user
 * text; it already words the licence the check gave.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message, LicenseController.LICENSE license) {
        super(message);
    }
}
