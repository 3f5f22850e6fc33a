package tk.beldavio.ical.exceptions;

/**
 * The device cannot derive the key or round-trip a value with the AES cipher.
 */
public class CipherUnsupportedException extends Exception {
    public CipherUnsupportedException(String message) {
        super(message);
    }

    public CipherUnsupportedException(Throwable cause) {
        super(cause);
    }
}
