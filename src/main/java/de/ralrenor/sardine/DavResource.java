package de.ralrenor.sardine;

import de.ralrenor.sardine.model.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of a WebDAV listing: the resource's path and the properties the server sent for it.
 */
public class DavResource {

    /**
     * Content type that marks a collection.
     */
    private static final String COLLECTION_CONTENT_TYPE = "httpd/unix-directory";

    private final URI href;
    private Date modified;
    private long contentLength = -1;
    private String contentType;

    /**
     * Reads the first value of each property over all propstats of the response.
     *
     * @throws URISyntaxException the href is no valid URI
     */
    public DavResource(Response response) throws URISyntaxException {
        this.href = new URI(response.getHref());
        for (Response.Propstat propstat : response.getPropstat()) {
            final Response.Prop prop = propstat.getProp();
            if (prop == null) {
                continue;
            }
            if (modified == null && prop.getGetlastmodified() != null) {
                modified = parseDate(prop.getGetlastmodified());
            }
            if (contentLength == -1 && prop.getGetcontentlength() != null) {
                try {
                    contentLength = Long.parseLong(prop.getGetcontentlength().trim());
                } catch (NumberFormatException e) {
                    // stays unknown
                }
            }
            if (contentType == null) {
                if (prop.getResourcetype() != null && prop.getResourcetype().isCollection()) {
                    contentType = COLLECTION_CONTENT_TYPE;
                } else if (prop.getGetcontenttype() != null) {
                    contentType = prop.getGetcontenttype();
                }
            }
        }
    }

    /**
     * getlastmodified is an RFC 1123 date, e.g. "Mon, 12 Jan 1998 09:25:56 GMT". Other forms give
     * null.
     */
    private static Date parseDate(String value) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the last modification date, or null when the server sent none.
     */
    public Date getModified() {
        return modified;
    }

    /**
     * @return the size in bytes, or -1 when the server sent none.
     */
    public long getContentLength() {
        return contentLength;
    }

    public boolean isDirectory() {
        return COLLECTION_CONTENT_TYPE.equals(contentType);
    }

    /**
     * @return the last segment of the path, without a trailing slash.
     */
    public String getName() {
        String path = getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the decoded path of the href, e.g. "/dav/calendars/".
     */
    public String getPath() {
        return href.getPath();
    }
}
