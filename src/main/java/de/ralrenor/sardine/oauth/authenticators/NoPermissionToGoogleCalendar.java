package de.ralrenor.sardine.oauth.authenticators;

import java.io.IOException;

/**
 * Google's token endpoint refused a token for the stored authorization, so the calendar cannot be
 * reached until the user grants access again.
 */
public class NoPermissionToGoogleCalendar extends IOException {
    private static final long serialVersionUID = 2468246373254046517L;

    public NoPermissionToGoogleCalendar(Throwable cause) {
        super(cause);
    }
}
