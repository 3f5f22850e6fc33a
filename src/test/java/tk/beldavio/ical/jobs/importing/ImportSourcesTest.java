/*
 * Imports one fixture calendar from each kind of input source and checks the loader's own error
 * and decoding paths. The sources are a local file, http through a webcal address, https with a
 * self-signed certificate, FTP, FTPS, WebDAV read as a stream and a picked document, all served
 * from local servers started before each test. One dispatcher, shared by the plain and the TLS web
 * server, picks each response from the request method and the path's ending. importAndCheck
 * carries each import through the insert screen and checks the titles and the concert's start. It
 * then returns to the dashboard and clears the events, so every source starts on an empty
 * calendar.
 */
package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import tk.beldavio.ical.Servers;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.fragments.InsertFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.premium.R;

/** The same calendar file imported from each kind of source the input screen offers. */
public class ImportSourcesTest extends ImportingBase {

    /**
     * The expected titles for the unchanged fixture; the UTF-16 case passes its own list, with the
     * renamed event at the end.
     */
    private static final List<String> TITLES = Arrays.asList("Concert in Berlin", "Dentist", "Weekly meeting");

    /** 2024-07-12 16:00 UTC. */
    private static final String JULY_12_16_UTC = "1720800000000";

    /**
     * Plain http server for the webcal, WebDAV and loader cases; its request count and recorded
     * requests are asserted.
     */
    private MockWebServer web;
    /**
     * The same dispatcher behind TLS, using the fixture keystore's certificate.
     */
    private MockWebServer https;
    private FtpServer ftp;

    /**
     * JUnit deletes this folder after each test; it holds the FTP home and the keystore file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServers() throws Exception {
        // Read once, so every web response and the FTP file carry the same bytes, and the PROPFIND
        // content length matches them.
        final byte[] ics = fixture("three-events.ics");
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A PROPFIND gets a 207 multistatus describing the requested path itself, with its
                // size and an empty resourcetype, so it reads as a plain file; the WebDAV case
                // expects this request before its GET.
                if ("PROPFIND".equals(request.getMethod())) {
                    return new MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml; charset=utf-8")
                            .setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\"><D:response>"
                                    + "<D:href>" + request.getPath() + "</D:href><D:propstat><D:prop>"
                                    + "<D:getcontentlength>" + ics.length + "</D:getcontentlength><D:resourcetype/>"
                                    + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>");
                } else if (request.getPath().endsWith(".html")) {
                    // A web page linking to the calendar; the loader test expects an error dialog
                    // quoting the page's first line instead of an import.
                    return new MockResponse().setHeader("Content-Type", "text/html")
                            .setBody("<!DOCTYPE html>\n<html><body><a href=\"three-events.ics\">Subscribe</a></body></html>\n");
                } else if (request.getPath().endsWith(".gz")) {
                    // The gzip body is sent with a generic content type and no content encoding,
                    // so the successful import shows the loader unpacking the bytes itself.
                    return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(gzip(ics)));
                } else if (request.getPath().endsWith("broken.ics")) {
                    // Renaming one END:VALARM to END:VALARMS leaves the calendar unparsable; the
                    // test expects the error to show the lines around that event, including its
                    // SUMMARY.
                    String text = new String(ics, StandardCharsets.UTF_8).replace("END:VALARM", "END:VALARMS");
                    return new MockResponse().setHeader("Content-Type", "text/calendar").setBody(text);
                } else if (request.getPath().endsWith("utf16.ics")) {
                    // A non-ASCII title makes a wrongly chosen charset visible in the stored
                    // title.
                    String text = new String(ics, StandardCharsets.UTF_8).replace("Dentist", "Zahn\u00e4rztin");
                    // The two leading bytes are the little-endian byte order mark that matches the
                    // UTF_16LE encoding of the text after them.
                    return new MockResponse().setHeader("Content-Type", "text/calendar")
                            .setBody(new Buffer().write(new byte[]{(byte) 0xFF, (byte) 0xFE}).write(text.getBytes(StandardCharsets.UTF_16LE)));
                }
                // Every other path, such as /three-events.ics and the WebDAV GET, gets the fixture
                // as text/calendar.
                return new MockResponse().setHeader("Content-Type", "text/calendar").setBody(new Buffer().write(ics));
            }
        };
        web = new MockWebServer();
        web.setDispatcher(dispatcher);
        // Port 0 takes a free port, bound to loopback only.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        https = new MockWebServer();
        https.setDispatcher(dispatcher);
        // TLS is set up before start, so the server listens with it from the first connection.
        Servers.serveHttps(https, Servers.keyStore("/importing/server.p12", "importing"), "importing", false);
        https.start(InetAddress.getByName("127.0.0.1"), 0);

        File ftpHome = folder.newFolder("ftp");
        Files.write(new File(ftpHome, "three-events.ics").toPath(), ics);
        File keystore = folder.newFile("server.p12");
        // The keystore is copied to a real file because the FTP SSL configuration reads it from a
        // File.
        Files.write(keystore.toPath(), fixture("server.p12"));
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("importing");
        // The FTP home holds only the fixture, served with the same certificate as the https
        // server; signIn types this login.
        ftp = Servers.startFtp(ftpHome, "anna", "secret", ssl.createSslConfiguration());
    }

    @After
    public void stopServers() throws Exception {
        // All three servers stop after each test, freeing their ports for the next @Before.
        web.shutdown();
        https.shutdown();
        ftp.stop();
    }

    @Test
    public void importsFromEachSource() throws Exception {
        long calendarId = createCalendar("Import");
        File file = threeEventsFile();
        Uri document = document("picked.ics", fixture("three-events.ics"));
        StartActivity activity = start();

        // A local file, its path typed in.
        View screen = openInput(activity, CredentialInputAdapter.TYPE.FILE).getView();
        type(screen, R.id.view_input_internet_url_sd, file.getAbsolutePath());
        importAndCheck(activity, calendarId, TITLES);

        // A webcal:// address, which the field turns into http://.
        screen = openInput(activity, CredentialInputAdapter.TYPE.WEB).getView();
        // The test then asserts the server saw a plain http GET, showing the webcal scheme was
        // turned into http.
        type(screen, R.id.view_input_internet_url, "webcal://127.0.0.1:" + web.getPort() + "/three-events.ics");
        importAndCheck(activity, calendarId, TITLES);
        // Waits up to ten seconds; nothing else has reached this server yet, so the first recorded
        // request is this import's.
        RecordedRequest get = web.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET /three-events.ics HTTP/1.1", get.getRequestLine());

        // HTTPS from a server whose self-signed certificate the user accepts when the app asks.
        screen = openInput(activity, CredentialInputAdapter.TYPE.WEB).getView();
        type(screen, R.id.view_input_internet_url, "https://127.0.0.1:" + https.getPort() + "/three-events.ics");
        // OK is clicked here because the certificate prompt has to be answered first;
        // importAndCheck clicks again only if the insert screen isn't showing.
        click(screen, R.id.fragment_input_ok);
        press(awaitDialog(R.string.dialog_certificate_title), DialogInterface.BUTTON_NEUTRAL);
        importAndCheck(activity, calendarId, TITLES);
        // Exactly one request reached the TLS server for this import.
        assertEquals(1, https.getRequestCount());

        // FTP with the user's name and password.
        screen = openInput(activity, CredentialInputAdapter.TYPE.FTP).getView();
        type(screen, R.id.view_input_internet_url, "ftp://127.0.0.1:" + Servers.port(ftp) + "/three-events.ics");
        signIn(screen);
        importAndCheck(activity, calendarId, TITLES);

        // FTPS, chosen in the protocol list; the server's certificate was accepted for good above.
        screen = openInput(activity, CredentialInputAdapter.TYPE.FTP).getView();
        ((Spinner) screen.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(1);
        // No scheme is typed; the protocol chosen at index 1 of the spinner supplies FTPS.
        type(screen, R.id.view_input_internet_url, "127.0.0.1:" + Servers.port(ftp) + "/three-events.ics");
        signIn(screen);
        importAndCheck(activity, calendarId, TITLES);

        // WebDAV, read as a stream: the input screen asks the server for the file first.
        screen = openInput(activity, CredentialInputAdapter.TYPE.WEBDAV).getView();
        type(screen, R.id.view_input_internet_url, "http://127.0.0.1:" + web.getPort() + "/dav/three-events.ics");
        ((HelpCheckBox) screen.findViewById(R.id.fragment_input_streamprocessing)).setChecked(true);
        importAndCheck(activity, calendarId, TITLES);
        // The order is asserted: the PROPFIND comes before the GET of the same path.
        assertEquals("PROPFIND /dav/three-events.ics HTTP/1.1", web.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        assertEquals("GET /dav/three-events.ics HTTP/1.1", web.takeRequest(10, TimeUnit.SECONDS).getRequestLine());

        // A document picked through the system's document picker.
        screen = openInput(activity, CredentialInputAdapter.TYPE.DOCUMENT).getView();
        click(screen, R.id.view_input_internet_browse);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The document URI comes back as the picker's result, as the system picker would send it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        importAndCheck(activity, calendarId, TITLES);
    }

    /**
     * The loader's own checks: a gzip body is unpacked, a UTF-16 file with its byte order mark is
     * read in its charset, a web page is refused as such, a broken file's error shows the lines of
     * its event; and an empty address is caught on the input screen.
     */
    @Test
    public void loaderUnpacksGzipReadsUtf16AndRefusesWebPages() throws Exception {
        long calendarId = createCalendar("Import");
        StartActivity activity = start();
        String server = "http://127.0.0.1:" + web.getPort();

        View screen = openInput(activity, CredentialInputAdapter.TYPE.WEB).getView();
        // With an empty address the validator marks the field and the screen stays on the input
        // step.
        click(screen, R.id.fragment_input_ok);
        idle();
        assertEquals(app.getString(R.string.url_validators_wrong_path),
                ((EditText) screen.findViewById(R.id.view_input_internet_url)).getError().toString());
        assertTrue(currentFragment(activity) instanceof InputFragment);

        type(screen, R.id.view_input_internet_url, server + "/calendar.html");
        click(screen, R.id.fragment_input_ok);
        idle();
        String url = server + "/calendar.html";
        // The message is the formatted error, given the URL twice, followed by the page's first
        // line under "Event data".
        assertEquals(app.getString(R.string.error_parsing_website_with_url, url, url) + "\n\nEvent data:\n<!DOCTYPE html>\n",
                message(dialog(R.string.dialog_error_title)));
        // The negative button closes the dialog and leaves the same input screen, which the next
        // cases reuse.
        press(R.string.dialog_error_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(currentFragment(activity) instanceof InputFragment);

        type(screen, R.id.view_input_internet_url, server + "/broken.ics");
        click(screen, R.id.fragment_input_ok);
        idle();
        assertTrue(message(dialog(R.string.dialog_error_title)).contains("\nSUMMARY:Dentist\n"));
        press(R.string.dialog_error_title, DialogInterface.BUTTON_NEGATIVE);

        type(screen, R.id.view_input_internet_url, server + "/three-events.ics.gz");
        // Still on the input screen here, so importAndCheck clicks OK itself.
        importAndCheck(activity, calendarId, TITLES);

        // A fresh input screen is opened because importAndCheck returned to the dashboard.
        screen = openInput(activity, CredentialInputAdapter.TYPE.WEB).getView();
        type(screen, R.id.view_input_internet_url, server + "/utf16.ics");
        importAndCheck(activity, calendarId, Arrays.asList("Concert in Berlin", "Weekly meeting", "Zahn\u00e4rztin"));
        // Four requests: the page, the broken file, the gzip and the UTF-16 file; the empty
        // address sent none.
        assertEquals(4, web.getRequestCount());
    }

    /**
     * Ticks authentication and types the FTP server's login, used by both the FTP and FTPS cases.
     */
    private static void signIn(View screen) {
        ((CheckBox) screen.findViewById(R.id.view_input_internet_requires_authentication)).setChecked(true);
        type(screen, R.id.view_input_internet_username, "anna");
        type(screen, R.id.view_input_internet_pwd, "secret");
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the gzip trailer before toByteArray
        // reads the bytes.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        } catch (IOException e) {
            // An in-memory stream shouldn't fail, so any IOException fails the test outright.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /**
     * OK on the input screen, insert, and the calendar holds the file's events, the concert in
     * Outlook's zone at 18:00 summer time (16:00 UTC); then back for the next source.
     */
    private void importAndCheck(StartActivity activity, long calendarId, List<String> titles) throws Exception {
        // Clicks OK only when the insert screen isn't already showing, so a case that clicked it
        // earlier isn't clicked twice.
        if (!(currentFragment(activity) instanceof InsertFragment)) {
            click(activity.findViewById(android.R.id.content), R.id.fragment_input_ok);
        }
        // Lets the loading work finish before the insert screen is used.
        idle();
        insert(activity);
        assertEquals(titles, titles(calendarId));
        // The concert's stored start must be 1720800000000 ms, 16:00 UTC, which checks that the
        // event's zone was converted.
        assertEquals(Arrays.asList(JULY_12_16_UTC), column("Events", "dtstart", "title = 'Concert in Berlin'", null));
        backToDashboard(activity);
        // Clearing the events keeps the next source's titles from adding to this one's.
        clearEvents();
    }
}
