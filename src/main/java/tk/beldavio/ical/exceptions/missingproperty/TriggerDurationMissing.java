/*
 * Signals a missing trigger duration by passing the error_trigger_duration_missing string resource
 * to MissingPropertyException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.icalimportexport.premium.R;

public class TriggerDurationMissing extends MissingPropertyException {

    public TriggerDurationMissing() {
        super(R.string.error_trigger_duration_missing);
    }
}
