package tk.beldavio.ical.exceptions;

import tk.beldavio.ical.licensing.LicenseController;

/**
 * Thrown when a job needs a licence that the licence check did not give. The message is user
 * text.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final LicenseController.LICENSE license;

    public LicenseException(String message, LicenseController.LICENSE license) {
        super(message);
        this.license = license;
    }

    public LicenseController.LICENSE getLicense() {
        return license;
    }
}
