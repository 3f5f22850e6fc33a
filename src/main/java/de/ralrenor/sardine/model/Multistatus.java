package de.ralrenor.sardine.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root element of a WebDAV multistatus answer (RFC 4918, 14.16): one response per resource.
 */
@Root(name = "multistatus", strict = false)
public class Multistatus {

    @ElementList(entry = "response", inline = true, required = false)
    private List<Response> response = new ArrayList<>();

    public List<Response> getResponse() {
        return response;
    }
}
