package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.ical.exceptions.ResourceException;

/**
 * An event or alarm lacks a property that the calendar provider needs; the resource names it.
 */
public class MissingPropertyException extends ResourceException {
    public MissingPropertyException(int errorRes) {
        super(errorRes);
    }
}
