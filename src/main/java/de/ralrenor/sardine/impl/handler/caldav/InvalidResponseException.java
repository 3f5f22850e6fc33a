/*
 * IOException subclass for a multistatus body that could not be parsed, carrying the underlying
 * cause.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import java.io.IOException;

public class InvalidResponseException extends IOException {
    private static final long serialVersionUID = -6403132467567547071L;

    public InvalidResponseException() {
        super();
    }

    public InvalidResponseException(Throwable t) {
        super(t);
    }
}
