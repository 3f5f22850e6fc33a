package de.ralrenor.sardine.impl.handler;

import de.ralrenor.sardine.impl.SardineException;

import java.io.InputStream;

import lombok.SneakyThrows;

import tk.beldavio.android.utils.IoUtils;

/**
 * <p>Abstract response handler for {@link de.ralrenor.sardine.impl.SardineImpl}.
 * Classes can extend this class for custom handling of the results from a HTTP call of Sardine.</p>
 *
 */
public abstract class ResponseHandler<T> {

    /**
     * Checks the status code of a response. Anything but a 2xx status or a
     * missing response body closes the body and throws.
     *
     * @param statusCode The status code from the response
     * @param response   The response body
     * @param reason     The reason phrase from the response
     *
     * @return null
     */
    @SneakyThrows
    public T handleResponse( int statusCode, InputStream response, String reason ) {
        // first, check for status code
        if ( statusCode < 200 || statusCode >= 300 || response == null ) {
            // The body is closed before throwing, so callers need not close it on error.
            IoUtils.closeQuietly( response );
            // An expected response code was not returned.
            throw new SardineException( "Unexpected response", statusCode, reason );
        }

        // no objects expected. these are methods like PUT/DELETE/MKCOL etc.
        return null;
    }

}
