package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The server accepted the connection but is not available for commands.
 */
public class CouldNotConnectException extends IOException {
    public CouldNotConnectException() {
        super("Could not connect.");
    }
}
