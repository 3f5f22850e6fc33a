package de.ralrenor.sardine.impl;

import java.io.IOException;

/**
 * A server answer with an unexpected status code. It is an IOException, so callers' I/O error
 * handling also catches it.
 */
public class SardineException extends IOException {
    private static final long serialVersionUID = -3900043433469104564L;

    private final int statusCode;
    private final String responsePhrase;

    /**
     * @param msg            what was going on
     * @param statusCode     the HTTP status code of the answer
     * @param responsePhrase the reason phrase or the body of the answer
     */
    public SardineException(String msg, int statusCode, String responsePhrase) {
        super(msg);
        this.statusCode = statusCode;
        this.responsePhrase = responsePhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return String.format("%s (%d %s)", super.getMessage(), statusCode, responsePhrase);
    }
}
