package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

/**
 * Has no cause, so getMessage never appends parser event data.
 */
public class ProcessingCancelledException extends ResourceException {
    public ProcessingCancelledException() {
        super(R.string.error_processing_cancelled);
    }
}
