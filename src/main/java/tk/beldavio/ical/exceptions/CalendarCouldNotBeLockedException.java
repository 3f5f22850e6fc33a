package tk.beldavio.ical.exceptions;

/**
 * Thrown when the inter-process calendar lock could not be taken in time.
 */
public class CalendarCouldNotBeLockedException extends Exception {
    public CalendarCouldNotBeLockedException() {
        super("Calendar could not be locked.");
    }
}
