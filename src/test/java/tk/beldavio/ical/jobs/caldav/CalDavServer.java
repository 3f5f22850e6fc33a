/*
 * Acts as an in-memory CalDAV and OAuth token server for tests. A MockWebServer passes each
 * request to dispatch. CONNECT and token calls are answered without a login check; every other
 * request must carry an Authorization header matching the chosen scheme and is then served from an
 * in-memory calendar. Two threads share the event and ETag maps: the test thread seeds or removes
 * events through put and delete, and the server thread answers requests, so the methods touching
 * them are synchronized. One change counter feeds both new ETags and the calendar's CTag. The
 * constructor starts the server, so port and url work right after construction.
 */
package tk.beldavio.ical.jobs.caldav;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import tk.beldavio.ical.Servers;

/**
 * A small CalDAV server on 127.0.0.1 for the user alice with one calendar, "Work". It keeps the
 * events it is sent and answers PROPFIND (principal, calendar home, calendars, events), REPORT
 * (calendar-multiget), GET, PUT and DELETE from them, behind Basic, Digest or Bearer
 * authentication; a wrong password gets a 401. Over TLS it shows the certificate of
 * caldav/server.p12. As Google's stand-in it is reached through a proxy tunnel (CONNECT) and also
 * answers Google's token endpoint: an authorization code for a refresh token, that one for an
 * access token.
 */
class CalDavServer extends Dispatcher {

    /**
     * Picks which Authorization header authorized accepts and which WWW-Authenticate challenge a
     * 401 carries.
     */
    enum Auth { BASIC, DIGEST, BEARER }

    /**
     * Constants the tests use to log in, to name the calendar's path and to drive the token
     * endpoint's two grants.
     */
    static final String USER = "alice", PASSWORD = "secret", CALENDAR = "/calendars/alice/work/", CODE = "4/P7q",
            REFRESH_TOKEN = "1//r3fresh", ACCESS_TOKEN = "ya29.acc3ss";

    /**
     * The Digest nonce is fixed, so the challenge and the check in authorized share one value and
     * no nonce state is kept.
     */
    private static final String PRINCIPAL = "/principals/alice/", HOME = "/calendars/alice/", REALM = "caldav",
            NONCE = "5e1f0c7a9b3d", KEY_STORE = "/caldav/server.p12", KEY_PASSWORD = "caldav";

    /**
     * Body of a 207 answer: the %s takes the joined response elements, and the four prefixes
     * declare the namespaces of the properties written below.
     */
    private static final String MULTISTATUS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\" "
            + "xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" "
            + "xmlns:ic=\"http://apple.com/ns/ical/\">%s</d:multistatus>";

    /**
     * One response element: the first %s is the href, the second the properties, always with a 200
     * status.
     */
    private static final String RESPONSE = "<d:response><d:href>%s</d:href><d:propstat><d:prop>%s</d:prop>"
            + "<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";

    private final MockWebServer server = new MockWebServer();
    private final Auth auth;
    private final boolean tunnel;
    /**
     * Event bodies by full href; the linked map keeps insertion order, which PROPFIND listings and
     * events() follow.
     */
    private final Map<String, String> events = new LinkedHashMap<>();
    /**
     * ETags by href, already quoted as they go into headers and getetag.
     */
    private final Map<String, String> etags = new HashMap<>();
    /**
     * Tests slice this log by size to see which requests one sync made; token calls are logged
     * with their form body.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Raised by each store, delete and DELETE. It is the number in each new ETag and in the CTag:
     * after two puts the ETags are "e1" and "e2" and the CTag reads ctag-2.
     */
    private int changes;

    /** A server speaking plain HTTP. */
    CalDavServer(Auth auth) throws Exception {
        this(auth, false, false);
    }

    /**
     * With https, a server speaking TLS only; with tunnel, one that first takes the proxy's
     * CONNECT for the host asked for.
     */
    CalDavServer(Auth auth, boolean https, boolean tunnel) throws Exception {
        this.auth = auth;
        this.tunnel = tunnel;
        // Set before start so the first request already reaches dispatch.
        server.setDispatcher(this);
        // Only HTTP/1.1 is offered, so a TLS client cannot choose HTTP/2.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (https) {
            Servers.serveHttps(server, Servers.keyStore(KEY_STORE, KEY_PASSWORD), KEY_PASSWORD, tunnel);
        }
        // Port 0 lets the system pick a free port; port() and url() read it afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The server's certificate. */
    static X509Certificate certificate() throws Exception {
        return (X509Certificate) Servers.keyStore(KEY_STORE, KEY_PASSWORD).getCertificate("caldav");
    }

    int port() {
        return server.getPort();
    }

    /** The address a user enters: http, which the server may answer over TLS only. */
    String url() {
        // propfind answers on any path, so this entry path only comes back as the href of the
        // first answer.
        return "http://127.0.0.1:" + server.getPort() + "/remote.php/dav/";
    }

    void stop() throws IOException {
        server.shutdown();
    }

    /** Stores an event from src/test/resources/caldav/ under the calendar, as a client's PUT would. */
    synchronized void put(String name) throws IOException {
        put(name, name);
    }

    /** Stores the resource under the event's name, as another client changes it: it gets a new ETag. */
    synchronized void put(String name, String resource) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/caldav/" + resource)) {
            // Going through store gives the href a fresh ETag even when the name already exists,
            // so clients comparing ETags see the change.
            store(CALENDAR + name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Deletes an event on the server side, as another client would. */
    synchronized void delete(String name) {
        // Counted as a change so the CTag moves and a client lists the calendar again.
        events.remove(CALENDAR + name);
        changes++;
    }

    synchronized Map<String, String> events() {
        // A copy, so callers can read it while the server thread keeps changing the map.
        return new LinkedHashMap<>(events);
    }

    /** "METHOD path" of each authenticated request, in order. */
    synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void store(String href, String body) {
        events.put(href, body);
        // Pre-increment: the first stored event gets "e1", and a replaced event gets a new number,
        // never its old one.
        etags.put(href, "\"e" + (++changes) + "\"");
    }

    @Override
    public MockResponse peek() {
        // Each connection through the proxy starts with its CONNECT, then turns to TLS.
        return tunnel ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : super.peek();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        // The body is read before branching because the token, PROPFIND, REPORT and PUT branches
        // all need it.
        String path = request.getPath();
        String body = request.getBody().readUtf8();
        // CONNECT gets a plain 200 without a login check; the policy from peek then switches that
        // socket to TLS.
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse();
        } else if (path.equals("/oauth2/v4/token")) {
            requests.add(request.getMethod() + " " + path + " " + body);
            return token(body);
        } else if (!authorized(request)) {
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate",
                    auth == Auth.DIGEST ? "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5"
                    : auth == Auth.BEARER ? "Bearer realm=\"" + REALM + "\"" : "Basic realm=\"" + REALM + "\"");
        }
        // Logged without body, after authentication, so requests() shows what a logged-in client
        // did.
        requests.add(request.getMethod() + " " + path);
        switch (request.getMethod()) {
            case "PROPFIND":
                return multistatus(propfind(path, body));
            case "REPORT":
                return multistatus(multiget(body));
            case "GET":
                // The path must equal a stored href exactly; anything else gets 404.
                return events.containsKey(path) ? new MockResponse().setHeader("ETag", etags.get(path)).setBody(events.get(path))
                        : new MockResponse().setResponseCode(404);
            case "PUT":
                String match = request.getHeader("If-Match");
                // If-None-Match "*" means create only and fails with 412 when the href exists.
                // Otherwise an If-Match that differs from the stored ETag fails, e.g. "e1" after
                // another client's put made it "e3". A PUT with neither header always succeeds.
                if ("*".equals(request.getHeader("If-None-Match")) ? events.containsKey(path)
                        : match != null && !match.equals(etags.get(path))) {
                    return new MockResponse().setResponseCode(412);
                }
                // Checked before store adds the href: 201 for a new event, 204 for a replacement,
                // each carrying the fresh ETag.
                boolean created = !events.containsKey(path);
                store(path, body);
                return new MockResponse().setResponseCode(created ? 201 : 204).setHeader("ETag", etags.get(path));
            case "DELETE":
                changes++;
                // 204 when an event was removed, 404 when nothing was stored under the path.
                return new MockResponse().setResponseCode(events.remove(path) != null ? 204 : 404);
            default:
                // Any other method gets 405.
                return new MockResponse().setResponseCode(405);
        }
    }

    /** Google's token endpoint, one JSON member a line as Google writes it. */
    private static MockResponse token(String form) {
        // Parses the urlencoded form; a pair without "=" gets an empty value, and a repeated name
        // keeps its last value.
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] nameAndValue = field.split("=", 2);
            fields.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        String token;
        // The known code yields only a refresh token, and that refresh token yields the access
        // token with an expiry in seconds. Anything else, such as sending the access token as
        // refresh_token, gets 400 invalid_grant.
        if ("authorization_code".equals(fields.get("grant_type")) && CODE.equals(fields.get("code"))) {
            token = "  \"refresh_token\": \"" + REFRESH_TOKEN + "\",\n";
        } else if ("refresh_token".equals(fields.get("grant_type")) && REFRESH_TOKEN.equals(fields.get("refresh_token"))) {
            token = "  \"access_token\": \"" + ACCESS_TOKEN + "\",\n  \"expires_in\": 3599,\n";
        } else {
            return new MockResponse().setResponseCode(400).setBody("{\n  \"error\": \"invalid_grant\"\n}");
        }
        // Each branch's members end with a comma, so token_type can follow as the last member.
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\n" + token + "  \"token_type\": \"Bearer\"\n}");
    }

    private String propfind(String path, String body) {
        // The body's request is checked before the path: principal lookup, then home lookup, then
        // the home's listing; any other path lists the calendar and its events.
        if (body.contains("current-user-principal")) {
            return String.format(RESPONSE, path, "<d:current-user-principal><d:href>" + PRINCIPAL + "</d:href></d:current-user-principal>");
        } else if (body.contains("calendar-home-set")) {
            return String.format(RESPONSE, path, "<c:calendar-home-set><d:href>" + HOME + "</d:href></c:calendar-home-set>");
        } else if (path.equals(HOME)) {
            // The home lists itself and Work; the CTag carries changes, so it moves with every
            // stored or deleted event.
            return String.format(RESPONSE, HOME, "<d:resourcetype><d:collection/></d:resourcetype>")
                    + String.format(RESPONSE, CALENDAR, "<d:displayname>Work</d:displayname><d:resourcetype><d:collection/>"
                    + "<c:calendar/></d:resourcetype><c:supported-calendar-component-set><c:comp name=\"VEVENT\"/>"
                    + "</c:supported-calendar-component-set><ic:calendar-color>#FF000080</ic:calendar-color>"
                    + "<cs:getctag>ctag-" + changes + "</cs:getctag>");
        }
        // The calendar comes first, then each event whose href starts with the path, with its ETag
        // only; bodies are served by multiget. Asked on CALENDAR, this lists every event.
        StringBuilder responses = new StringBuilder(String.format(RESPONSE, CALENDAR, "<d:resourcetype><d:collection/></d:resourcetype>"));
        for (String href : events.keySet()) {
            if (href.startsWith(path)) {
                responses.append(String.format(RESPONSE, href, "<d:getetag>" + etags.get(href) + "</d:getetag>"));
            }
        }
        return responses.toString();
    }

    private String multiget(String body) {
        StringBuilder responses = new StringBuilder();
        // Case-sensitive and bound to the D: prefix; requested hrefs that are not stored are left
        // out, with no 404 entry.
        Matcher href = Pattern.compile("<D:href>(.*?)</D:href>").matcher(body);
        while (href.find()) {
            String event = events.get(href.group(1));
            if (event != null) {
                // "&" is escaped before "<" so the "&lt;" written next is not escaped again, and
                // the calendar data stays valid XML text.
                responses.append(String.format(RESPONSE, href.group(1), "<d:getetag>" + etags.get(href.group(1))
                        + "</d:getetag><c:calendar-data>" + event.replace("&", "&amp;").replace("<", "&lt;") + "</c:calendar-data>"));
            }
        }
        return responses.toString();
    }

    private static MockResponse multistatus(String responses) {
        // 207 wraps whatever responses were built, an empty string included.
        return new MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml; charset=utf-8")
                .setBody(String.format(MULTISTATUS, responses));
    }

    private boolean authorized(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        // With no header the request always fails, so the first request gets the challenge.
        if (authorization == null) {
            return false;
        } else if (auth == Auth.BEARER) {
            return authorization.equals("Bearer " + ACCESS_TOKEN);
        } else if (auth == Auth.BASIC) {
            // Basic compares the whole header with the Base64 of user:password.
            return authorization.equals("Basic " + Base64.getEncoder().encodeToString(
                    (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        } else if (!authorization.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        // Reads key=value pairs after "Digest ": a quoted value may hold commas, a bare one stops
        // at a comma or space.
        Matcher field = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization.substring(7));
        while (field.find()) {
            fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
        }
        // Digest with qop auth: response is MD5 of HA1:nonce:nc:cnonce:auth:HA2, HA1 from user,
        // realm and password, HA2 from method and uri. A missing field joins as the text "null"
        // and the compare fails.
        String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD);
        String ha2 = md5(request.getMethod() + ":" + fields.get("uri"));
        return USER.equals(fields.get("username")) && NONCE.equals(fields.get("nonce"))
                && md5(ha1 + ":" + NONCE + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + ha2)
                .equals(fields.get("response"));
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, the form Digest responses are compared in.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // The Java platform must provide MD5, so the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
