/*
 * Handler for requests with no expected body, such as DELETE and MKCOL, that only applies the base
 * status check.
 */
package de.ralrenor.sardine.impl.handler;

import java.io.InputStream;

public class VoidHandler extends ResponseHandler<Void> {
    @Override
    public Void handleResponse(int statusCode, InputStream response, String reason) {
        // first, check for status code
        return super.handleResponse(statusCode, response, reason);
    }
}
