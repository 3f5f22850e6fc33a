package de.ralrenor.sardine.impl.handler;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * A response handler that checks the status code and then
 * parses the response body.
 */
public abstract class ParsingHandler<T> extends ResponseHandler<T> {

    /**
     * super throws on a non-2xx status or a null stream, so parse only sees successful bodies.
     */
    @Override
    @SneakyThrows
    public T handleResponse( int statusCode, InputStream response, String reason ) {
        // first, check for status code
        super.handleResponse( statusCode, response, reason );

        return parse( response );
    }

    /**
     * Allow client objects to parse the response.
     *
     * @param response The response to parse
     *
     * @return the parsed object
     */
    protected abstract T parse( InputStream response ) throws IOException;
}
