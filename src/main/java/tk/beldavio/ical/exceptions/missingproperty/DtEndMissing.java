/*
 * Signals a missing end date by passing the error_missing_enddate string resource to
 * MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.premium.R;

public class DtEndMissing extends MissingPropertyException {
    public DtEndMissing() {
        super(R.string.error_missing_enddate);
    }
}
