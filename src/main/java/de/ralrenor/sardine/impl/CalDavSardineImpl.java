/*
 * Implements a CalDAV client on top of SardineImpl by building unbuilt OkHttp request builders
 * (PROPFIND, REPORT, PUT, DELETE, GET) with XML or iCalendar bodies and handing them to
 * executeHandler with a response handler, or to execute followed by handleResponse. Reads follow a
 * discovery chain: principal, then calendar homes, then calendars, then event hrefs with ETags and
 * an optional sync token, and finally event bodies through a calendar-multiget with a per-event
 * GET fallback. Writes use conditional headers built from ETags. handleResponse stores the ETag
 * and DAV headers of the latest response it handles in instance fields, and hasETag/getETag read
 * that state back.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.impl.handler.caldav.CalendarEventsHandler;
import de.ralrenor.sardine.impl.handler.caldav.CalendarHomeSetHandler;
import de.ralrenor.sardine.impl.handler.caldav.CalendarListHandler;
import de.ralrenor.sardine.impl.handler.caldav.EventBodyHandler;
import de.ralrenor.sardine.impl.handler.caldav.PrincipalHandler;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CalDavSardineImpl extends SardineImpl {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CalDavSardineImpl.class);

    /**
     * Values for the Depth header: "0" limits a request to the target resource, "1" adds its
     * direct children.
     */
    enum DEPTH {
        ZERO("0"),
        ONE("1"),
        INFINITY("infinity");

        String depth;

        DEPTH(String depth) {
            this.depth = depth;
        }

        public String getDepth() {
            return depth;
        }
    }

    /**
     * Media types used both for the Accept header and, with "; charset=utf-8" appended, for the
     * request body type.
     */
    enum CONTENT_TYPE {
        TEXTXML("application/xml"),
        TEXTCALENDAR("text/calendar");

        String contentType;

        CONTENT_TYPE(String contentType) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Names of the conditional request headers that carry an ETag value or "*".
     */
    enum ETAG_MATCH_HEADER {
        IF_MATCH("If-Match"),
        IF_NONE_MATCH("If-None-Match");

        String headerKey;

        ETAG_MATCH_HEADER(String headerKey) {
            this.headerKey = headerKey;
        }

        public String getHeaderKey() {
            return headerKey;
        }
    }

    /**
     * ETag of the latest response passed through handleResponse; it is null when that response had
     * no ETag header or an empty one.
     */
    private String etag;

    /**
     * DAV header of the latest response passed through handleResponse, following the same null
     * rules as etag.
     */
    private String davHeader;

    public CalDavSardineImpl() {
        super();
    }

    public CalDavSardineImpl(String username, String password) {
        super(username, password);
    }

    /**
     * A null acceptType adds no headers at all, which is how the short putRequest form sends an
     * upload without an Accept header.
     */
    protected void applyAcceptHeaders(Request.Builder request, CONTENT_TYPE acceptType) {
        if (acceptType != null) {
            request.addHeader("Accept", acceptType.getContentType());
            request.addHeader("Accept-Charset", "UTF-8");
        }
    }

    /**
     * depth and contentType are dereferenced, so both must be non-null. An XML body goes out as
     * "application/xml; charset=utf-8". The builder is returned unbuilt so callers can still add
     * to it before execution.
     */
    protected Request.Builder propfindRequest(String url, DEPTH depth, CONTENT_TYPE acceptType, CONTENT_TYPE contentType, String content) {
        Request.Builder request = new Request.Builder().url(url)
                .addHeader("Depth", depth.getDepth());
        applyAcceptHeaders(request, acceptType);
        request.method("PROPFIND", RequestBody.create(MediaType.parse(contentType.getContentType() + "; charset=utf-8"), content));
        return request;
    }

    /**
     * Defaults both the Accept type and the body type to XML, which is what every PROPFIND in this
     * class sends.
     */
    protected Request.Builder propfindRequest(String url, DEPTH depth, String content) {
        return propfindRequest(url, depth, CONTENT_TYPE.TEXTXML, CONTENT_TYPE.TEXTXML, content);
    }

    /**
     * Same shape as propfindRequest but with the REPORT method. It is used for sync-collection and
     * calendar-multiget queries.
     */
    protected Request.Builder reportRequest(String url, DEPTH depth, CONTENT_TYPE acceptType, CONTENT_TYPE contentType, String content) {
        Request.Builder request = new Request.Builder().url(url)
                .addHeader("Depth", depth.getDepth());
        applyAcceptHeaders(request, acceptType);
        request.method("REPORT", RequestBody.create(MediaType.parse(contentType.getContentType() + "; charset=utf-8"), content));
        return request;
    }

    protected Request.Builder reportRequest(String url, DEPTH depth, String content) {
        return reportRequest(url, depth, CONTENT_TYPE.TEXTXML, CONTENT_TYPE.TEXTXML, content);
    }

    /**
     * toASCIIString percent-encodes any non-ASCII characters in the URI. The conditional header is
     * always added, with etagName as its value.
     */
    protected Request.Builder putRequest(URI uri, CONTENT_TYPE acceptType, CONTENT_TYPE contentType, String content, ETAG_MATCH_HEADER etagHeaderType, String etagName) {
        Request.Builder request = new Request.Builder().url(uri.toASCIIString())
                .put(RequestBody.create(MediaType.parse(contentType.getContentType() + "; charset=utf-8"), content))
                .addHeader(etagHeaderType.getHeaderKey(), etagName);
        applyAcceptHeaders(request, acceptType);
        return request;
    }

    /**
     * Uploads iCalendar data and asks for no particular response type.
     */
    protected Request.Builder putRequest(URI uri, String content, ETAG_MATCH_HEADER etagHeaderType, String etagName) {
        return putRequest(uri, null, CONTENT_TYPE.TEXTCALENDAR, content, etagHeaderType, etagName);
    }

    /**
     * If-Match makes the server delete only while the stored version still carries this ETag.
     */
    protected Request.Builder deleteRequest(URI uri, String etag) {
        return new Request.Builder().addHeader(ETAG_MATCH_HEADER.IF_MATCH.getHeaderKey(), etag)
                .url(uri.toASCIIString())
                .delete();
    }

    protected Request.Builder getRequest(String url, CONTENT_TYPE acceptType) {
        Request.Builder request = new Request.Builder().url(url);
        applyAcceptHeaders(request, acceptType);
        return request.get();
    }

    /**
     * Event bodies are fetched as iCalendar, so this form asks for text/calendar.
     */
    protected Request.Builder getRequest(String url) {
        return getRequest(url, CONTENT_TYPE.TEXTCALENDAR);
    }

    /**
     * Propfind to retrieve user principal (well known dav/caldav endpoint)
     * @param url Well known dav/caldav endpoint
     * @return Principal
     */
    public CalDavPrincipal getUserPrincipal(String url) {
        // Asks only for the current-user-principal and principal-URL properties. Depth 0 keeps the
        // query on the well-known URL itself.
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\"><d:prop><d:current-user-principal /><d:principal-URL /></d:prop></d:propfind>";
        logger.debug("[getUserPrincipal()] Propfind: {}, entity: {}", url, entity);
        Request.Builder request = propfindRequest(url, DEPTH.ZERO, entity);
        return (CalDavPrincipal) executeHandler(request, new PrincipalHandler());
    }

    /**
     * Propfind the principal name url for the calendar home
     * @param principal User principal URL
     * @return Calendar home url
     */
    public List<String> getCalendarHomes(CalDavPrincipal principal) {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><c:calendar-home-set/></d:prop></d:propfind>";
        logger.debug("[getCalendarHomes()] Propfind: {}, entity: {}", principal.getFullPrincipalName(), entity);
        // The principal's full name is used as the request URL, and only that resource is queried.
        Request.Builder request = propfindRequest(principal.getFullPrincipalName(), DEPTH.ZERO, entity);
        return (List<String>) executeHandler(request, new CalendarHomeSetHandler(principal));
    }

    /**
     * Propfind for calendars
     * @param url Calendar home url
     * @return Calendar list
     */
    public List<CalDavCalendar> getCalendars(String url, boolean youOnly) {
        // Requests display name, type, component set, timezone, color, sync token, privileges and
        // ctag for each collection. Depth ONE returns the home plus each child collection. The
        // handler receives the home url and the youOnly flag.
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><d:displayname /><d:resourcetype /><c:supported-calendar-component-set /><c:calendar-timezone/><ic:calendar-color /><d:sync-token/><d:current-user-privilege-set/><cs:getctag /></d:prop></d:propfind>";
        logger.debug("[getCalendars()] Propfind: {}, entity: {}", url, entity);
        Request.Builder request = propfindRequest(url, DEPTH.ONE, entity);
        return (List<CalDavCalendar>) executeHandler(request, new CalendarListHandler(url, youOnly));
    }

    /**
     * Report events with sync token
     * @param calendar Calendar
     * @param syncToken Previous sync token
     * @return Pair(Events, Sync token)
     */
    public Pair<List<CalDavEvent>, String> getEventsWithSyncToken(CalDavCalendar calendar, String syncToken) {
        // Only getetag is requested, so bodies are fetched afterwards with getMultiEventBodies. %s
        // receives the sync token.
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:sync-collection xmlns:D=\"DAV:\"><D:sync-token>%s</D:sync-token><D:sync-level>1</D:sync-level><D:prop><D:getetag/></D:prop></D:sync-collection>";
        logger.debug("[getEventsWithSyncToken()] Report: {}, entity: {}, sync_token: {}", new Object[]{calendar.getFullUrl(), entity, syncToken});
        Request.Builder request = reportRequest(calendar.getFullUrl(), DEPTH.ONE,
                String.format(entity, syncToken == null ? "" : TextUtils.htmlEncode(syncToken)));
        return (Pair<List<CalDavEvent>, String>) executeHandler(request, new CalendarEventsHandler(calendar));
    }

    /**
     * Propfind events
     * @param calendar Calendar
     * @return Events
     */
    public List<CalDavEvent> getEvents(CalDavCalendar calendar) {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
        logger.debug("[getEvents()] Propfind: {}, entity: {}", calendar.getFullUrl(), entity);
        Request.Builder request = propfindRequest(calendar.getFullUrl(), DEPTH.ONE, entity);
        // The same handler as the sync report is reused. A plain PROPFIND carries no sync token,
        // so only the event list is kept.
        return ((Pair<List<CalDavEvent>, String>) executeHandler(request, new CalendarEventsHandler(calendar))).first;
    }

    /**
     * Propfind single event
     * @param calendar Calendar
     * @param eventName Event name
     * @return Events
     */
    public List<CalDavEvent> getEvent(CalDavCalendar calendar, String eventName) {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
        logger.debug("[getEvent()] Propfind: {}, entity: {}", eventName, entity);
        // eventName itself is the request URL and is not joined to the calendar URL, so it must
        // already be a full URL.
        Request.Builder request = propfindRequest(eventName, DEPTH.ONE, entity);
        return ((Pair<List<CalDavEvent>, String>) executeHandler(request, new CalendarEventsHandler(calendar))).first;
    }

    /**
     * Fill the given events with their bodies through a calendar-multiget report
     * @param calendar Calendar
     * @param events List of events
     */
    public void getMultiEventBodies(CalDavCalendar calendar, List<CalDavEvent> events) {
        // Builds one href element per event. These become the multiget targets.
        StringBuilder eventListBuilder = new StringBuilder();
        for (CalDavEvent event : events) {
            eventListBuilder.append("<D:href>");
            eventListBuilder.append(TextUtils.htmlEncode(event.getRelativeHref().replaceAll("@", "%40")));
            eventListBuilder.append("</D:href>\n");
        }
        // The filter returns every VCALENDAR property, only the listed VEVENT properties plus
        // VALARM, and full VTIMEZONE components. The href list fills %s after the prop element. An
        // empty events list yields a multiget without hrefs.
        String entity = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n<D:prop>\n<D:getetag/>\n<C:calendar-data>\n<C:comp name=\"VCALENDAR\">\n<C:allprop/><C:comp name=\"VEVENT\">\n<C:prop name=\"UID\"/>\n<C:prop name=\"DTSTART\"/>\n<C:prop name=\"DTEND\"/>\n<C:prop name=\"DURATION\"/>\n<C:prop name=\"EXDATE\"/>\n<C:prop name=\"EXRULE\"/>\n<C:prop name=\"RDATE\"/>\n<C:prop name=\"RRULE\"/>\n<C:prop name=\"LOCATION\"/>\n<C:prop name=\"SUMMARY\"/>\n<C:prop name=\"RECURRENCE-ID\"/>\n<C:prop name=\"DESCRIPTION\"/>\n<C:comp name=\"VALARM\"/>\n<C:prop name=\"ATTENDEE\"/>\n<C:prop name=\"URL\"/>\n</C:comp>\n<C:comp name=\"VTIMEZONE\">\n<C:allprop/><C:allcomp/></C:comp>\n</C:comp>\n</C:calendar-data>\n</D:prop>\n%s</C:calendar-multiget>",
                eventListBuilder.toString());
        logger.debug("[getMultiEventBodies()] Report: {}, body: {}", calendar.getFullUrl(), entity);
        Request.Builder request = reportRequest(calendar.getFullUrl(), DEPTH.ONE, entity);
        // EventBodyHandler writes bodies into the given event objects. The return value is not
        // needed.
        executeHandler(request, new EventBodyHandler(events));

        // Each event still lacking a body after the multiget costs one extra GET request.
        for (CalDavEvent event : events) {
            if (TextUtils.isEmpty(event.getVevent())) {
                logger.error("Empty event body found…");
                getEventBodyFallback(event);
            }
        }
    }

    /**
     * Fetches a single event body with a plain GET when the multiget left it empty
     */
    private void getEventBodyFallback(CalDavEvent event) {
        logger.debug("[getEventBodyFallback()] get {}", event.getAbsoluteHref());
        // Applies the same @ to %40 replacement as the multiget hrefs. replace is literal, and for
        // "@" it gives the same result as the regex form.
        Request.Builder request = getRequest(event.getAbsoluteHref().replace("@", "%40"));
        Response response = execute(request);
        // force=false turns a failed body read into a null body rather than an exception. With no
        // codes given, a 404 still surfaces as FileNotFoundException through the default status
        // switch.
        event.setVevent(handleResponse("getEventBodyFallback()", response, false));
    }

    /**
     * Store (create) a new event
     * @param uri Event url
     * @param event Vevent content
     * @throws de.ralrenor.sardine.impl.SardineException Expects statuscode 201
     */
    public void createEvent(URI uri, String event) {
        logger.debug("[createEvent()] Put: {}, entity: VEVENT", uri);
        // If-None-Match "*" makes the server refuse the PUT when a resource already exists at uri.
        // Any status other than 201, including 412, throws SardineException.
        Request.Builder request = putRequest(uri, event, ETAG_MATCH_HEADER.IF_NONE_MATCH, "*");
        Response response = execute(request);
        handleResponse("createEvent()", response, true, 201);
    }

    /**
     * Store (update) an existing event
     * @param uri Event url
     * @param event Vevent content
     * @param etag ETag
     * @throws de.ralrenor.sardine.impl.SardineException Expects statuscode 201, 200, 204
     */
    public void updateEvent(URI uri, String event, String etag) {
        logger.debug("[updateEvent()] put: {}, entity: VEVENT", uri);
        // If-Match makes the update conditional on the stored ETag. 412 is not accepted, so a
        // concurrent change throws SardineException.
        Request.Builder request = putRequest(uri, event, ETAG_MATCH_HEADER.IF_MATCH, etag);
        Response response = execute(request);
        handleResponse("updateEvent()", response, true, 200, 201, 204);
    }

    /**
     * Delete calendar event
     * @param uri Event url
     * @param etag ETag
     * @throws de.ralrenor.sardine.impl.SardineException Expects statuscode 202, 204, 404, 200, 412
     */
    public void deleteEvent(URI uri, String etag) {
        logger.debug("[deleteEvent()] delete: {}", uri);
        Request.Builder request = deleteRequest(uri, etag);
        Response response = execute(request);
        // Because 404 and 412 are accepted, deleting an event that is already gone or whose ETag
        // no longer matches returns normally.
        handleResponse("deleteEvent()", response, true, 202, 204, 404, 200, 412);
    }

    /**
     * Check if the last call returned an ETag header
     * @return ETag header value exists
     */
    public boolean hasETag() {
        // Reflects only the latest call that went through handleResponse, such as createEvent,
        // updateEvent, deleteEvent or the GET fallback.
        return etag != null;
    }

    /**
     * Get ETag header
     * @return ETag header
     */
    public String getETag() {
        return etag;
    }

    /**
     * A null response yields null. An IOException while reading is rethrown only when force is
     * true; otherwise it is dropped and null is returned. An OkHttp body can be consumed once, so
     * this is the only read.
     */
    private String readBody(Response response, boolean force) throws IOException {
        if(response != null) {
            try {
                String content = response.body().string();
                logger.trace("Consumed: {}", content);
                return content;
            } catch (IOException e) {
                if (force) {
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Records headers, reads the body, then checks the status. When codes are given, the status
     * must be one of them, so deleteEvent returns on 412 while updateEvent throws. With no codes,
     * 200/201/204/207 pass, 404 throws FileNotFoundException and anything else throws
     * SardineException carrying the body.
     */
    private String handleResponse(String methodName, Response response, boolean force, int ...codes) {
        try {
            int statusCode = response.code();
            // A missing or empty header resets etag to null, so a value from an earlier response
            // never carries over.
            if (!TextUtils.isEmpty(response.header("ETag"))) {
                etag = response.header("ETag");
                if (TextUtils.isEmpty(etag)) {
                    etag = null;
                } else {
                    logger.trace("Retrieved ETag: {}", etag);
                }
            } else {
                etag = null;
            }
            if (!TextUtils.isEmpty(response.header("DAV"))) {
                davHeader = response.header("DAV");
                if (TextUtils.isEmpty(davHeader)) {
                    davHeader = null;
                } else {
                    logger.trace("Retrieved DAV: {}", davHeader);
                }
            } else {
                davHeader = null;
            }
            logger.debug("{} Statuscode: {}", methodName, statusCode);
            // The body is read before the status check so a SardineException can include the
            // server's error text.
            String body = readBody(response, force);

            if(codes != null && codes.length > 0) {
                for(int code : codes) {
                    if(code == statusCode) {
                        return body;
                    }
                }
                throw new SardineException(methodName, statusCode, body);
            } else {
                switch (statusCode) {
                    case 200:
                    case 201:
                    case 204:
                    case 207:
                        break;
                    case 404:
                        throw new FileNotFoundException();
                    default:
                        throw new SardineException(methodName, statusCode, body);
                }
                return body;
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked IOException or FileNotFoundException, is rethrown
            // unchanged, although this method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
