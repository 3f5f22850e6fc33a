package tk.beldavio.ical.exceptions;

/**
 * Carries a checked exception through code that can only throw unchecked ones; the cause is
 * what gets shown and matched.
 */
public class NestedRuntimeException extends RuntimeException {
    public NestedRuntimeException(Throwable cause) {
        super(cause);
    }
}
