/*
 * Maps one WebDAV response element onto Java objects with the Simple XML library: the href, then a
 * list of propstats, each holding a prop with the raw property strings and a resourcetype. Unknown
 * elements are skipped because every class sets strict = false. DavResource walks these objects to
 * read a resource's date, size and type.
 */
package de.ralrenor.sardine.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One resource of a WebDAV multistatus answer (RFC 4918, 14.24): its href and the properties the
 * server returned for it, grouped by status.
 */
@Root(name = "response", strict = false)
public class Response {

    /**
     * Unlike the other elements, href is required, so a response without one fails to parse.
     */
    @Element(name = "href")
    private String href;

    /**
     * Inline means the propstat elements sit directly inside response, with no wrapping list
     * element.
     */
    @ElementList(entry = "propstat", inline = true, required = false)
    private List<Propstat> propstat = new ArrayList<>();

    public String getHref() {
        return href;
    }

    public List<Propstat> getPropstat() {
        return propstat;
    }

    @Root(name = "propstat", strict = false)
    public static class Propstat {
        /**
         * Without a prop element this stays null, and DavResource skips that propstat.
         */
        @Element(name = "prop", required = false)
        private Prop prop;

        public Prop getProp() {
            return prop;
        }
    }

    /**
     * The live properties that a listing reads. A property the server does not have is left null.
     */
    @Root(name = "prop", strict = false)
    public static class Prop {
        @Element(name = "getlastmodified", required = false)
        private String getlastmodified;

        /**
         * Kept as text; DavResource trims and parses it and keeps -1 when it is not a number.
         */
        @Element(name = "getcontentlength", required = false)
        private String getcontentlength;

        @Element(name = "getcontenttype", required = false)
        private String getcontenttype;

        @Element(name = "resourcetype", required = false)
        private Resourcetype resourcetype;

        public String getGetlastmodified() {
            return getlastmodified;
        }

        public String getGetcontentlength() {
            return getcontentlength;
        }

        public String getGetcontenttype() {
            return getcontenttype;
        }

        public Resourcetype getResourcetype() {
            return resourcetype;
        }
    }

    @Root(name = "resourcetype", strict = false)
    public static class Resourcetype {
        @Element(name = "collection", required = false)
        private Collection collection;

        /**
         * True only when an empty collection element appears inside resourcetype.
         */
        public boolean isCollection() {
            return collection != null;
        }
    }

    @Root(name = "collection", strict = false)
    public static class Collection {
    }
}
