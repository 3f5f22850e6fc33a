package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * The server refused the login with the given username and password.
 */
public class InvalidUsernamePasswordException extends IOException {
    public InvalidUsernamePasswordException() {
        super("Invalid username or password.");
    }
}
