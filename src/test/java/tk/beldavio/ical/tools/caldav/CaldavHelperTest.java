package tk.beldavio.ical.tools.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;

/**
 * The CalDAV client lists the calendars of a CalDAV server on 127.0.0.1: principal, calendar
 * home, then the calendars in it.
 */
public class CaldavHelperTest extends AppTestBase {

    private static final String MULTISTATUS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:ic=\"http://apple.com/ns/ical/\">%s</d:multistatus>";

    private static final String CALENDAR = "<d:response><d:href>/calendars/alice/%s/</d:href><d:propstat><d:prop>"
            + "<d:displayname>%s</d:displayname><d:resourcetype><d:collection/><c:calendar/></d:resourcetype>"
            + "<c:supported-calendar-component-set><c:comp name=\"VEVENT\"/></c:supported-calendar-component-set>"
            + "<ic:calendar-color>%s</ic:calendar-color>"
            + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";

    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void answer(String responses) {
        server.enqueue(new MockResponse().setResponseCode(207)
                .setHeader("Content-Type", "application/xml; charset=utf-8")
                .setBody(String.format(MULTISTATUS, responses)));
    }

    @Test
    public void listsTheServersCalendars() throws Exception {
        answer("<d:response><d:href>/</d:href><d:propstat><d:prop><d:current-user-principal><d:href>/principals/alice/</d:href>"
                + "</d:current-user-principal></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        answer("<d:response><d:href>/principals/alice/</d:href><d:propstat><d:prop><c:calendar-home-set><d:href>/calendars/alice/</d:href>"
                + "</c:calendar-home-set></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        answer("<d:response><d:href>/calendars/alice/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>"
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                + String.format(CALENDAR, "work", "Work", "#FF000080")
                + String.format(CALENDAR, "home", "Home", "#00FF00"));

        String url = "http://127.0.0.1:" + server.getPort() + "/";
        List<CalDavCalendarWrapper> calendars = CaldavHelper.retrieveCalendars("alice", url,
                CalDavSardineFactory.createSardine(app, "alice", "secret"));

        assertEquals(2, calendars.size());
        assertEquals("Work", calendars.get(0).getCalendar().getDisplayName());
        assertEquals(url + "calendars/alice/work/", calendars.get(0).getCalendar().getFullUrl());
        assertEquals("#80FF0000", calendars.get(0).getCalendar().getCalendarColor());
        assertEquals("Home", calendars.get(1).getCalendar().getDisplayName());
        assertEquals(url + "calendars/alice/home/", calendars.get(1).getCalendar().getFullUrl());

        RecordedRequest principal = server.takeRequest();
        assertEquals("PROPFIND", principal.getMethod());
        assertEquals("/", principal.getPath());
        assertEquals("0", principal.getHeader("Depth"));
        assertTrue(principal.getBody().readUtf8().contains("current-user-principal"));
        RecordedRequest home = server.takeRequest();
        assertEquals("/principals/alice/", home.getPath());
        assertTrue(home.getBody().readUtf8().contains("calendar-home-set"));
        RecordedRequest list = server.takeRequest();
        assertEquals("/calendars/alice/", list.getPath());
        assertEquals("1", list.getHeader("Depth"));
        assertFalse(server.getRequestCount() > 3);
    }
}
