/*
 * Causeless ResourceException whose message comes from the disclaimer-not-accepted string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class DisclaimerNotAcceptedException extends ResourceException {

    public DisclaimerNotAcceptedException() {
        super(R.string.error_disclaimer_not_accepted);
    }
}
