/*
 * Signals a missing start date by passing the error_missing_startdate string resource to
 * MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.premium.R;

public class DtStartMissing extends MissingPropertyException {
    public DtStartMissing() {
        super(R.string.error_missing_startdate);
    }
}
