/*
 * Wraps a causing throwable in a ResourceException shown through the two-step error string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class ICloudTwoStepException extends ResourceException {

    public ICloudTwoStepException(Throwable throwable) {
        super(R.string.error_icloud_twostep, throwable);
    }
}
