/*
 * Checks the status through the base handler, then parses a WebDAV multistatus XML body into a
 * Multistatus with Simple XML. Before parsing, it drops repeated getcontenttype lines within one
 * prop element.
 */
package de.ralrenor.sardine.impl.handler;

import android.util.Log;

import de.ralrenor.sardine.model.Multistatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MultistatusHandler extends ResponseHandler<Multistatus> {
    @Override
    public Multistatus handleResponse(int statusCode, InputStream response, String reason) {
        // first, check for status code
        super.handleResponse(statusCode, response, reason);

        return parseMultistatus(response);
    }

    @SneakyThrows
    protected Multistatus parseMultistatus(InputStream response) {
        final Serializer s = new Persister();

        // InputStreamReader without a charset decodes with the platform default.
        final BufferedReader r = new BufferedReader(new InputStreamReader(response));
        final StringBuilder str = new StringBuilder();

        String line = null;
        // prop marks being inside a D:prop element, and type marks that a getcontenttype line has
        // already been kept there.
        boolean prop = false;
        boolean type = false;
        // drop repeated getcontenttype lines within one prop element
        while ((line = r.readLine()) != null) {
            // Example: within one D:prop block, the first line with D:getcontenttype is kept and
            // the second is skipped. The next line containing <D:prop or </D:prop resets the flag,
            // and filtering is line based only.
            if (prop && line.contains( "D:getcontenttype" )) {
                if (type) {
                    continue;
                }
                type = true;
            }
            if (line.contains( "<D:prop" )) {
                type = false;
                prop = true;
            }
            if (line.contains( "</D:prop" )) {
                type = false;
                prop = false;
            }
            // Lines are joined with no separator, so the XML text loses its line breaks.
            str.append(line);
        }

        Multistatus multi = null;

        // Parsing is non-strict, so unknown elements are skipped. A failure is logged and
        // rethrown.
        try {
            // false makes parsing non-strict, so elements unknown to Multistatus are skipped.
            multi =
                    s.read(Multistatus.class, str.toString(), false);
        } catch (Exception e) {
            Log.e("Sardine", "Error", e);
            throw e;
        }

        return multi;
    }
}
