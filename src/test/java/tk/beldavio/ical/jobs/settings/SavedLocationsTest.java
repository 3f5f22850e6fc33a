/*
 * Drives the import screen through saved locations, using local servers that the tests start
 * themselves. An FTP location is saved with its credentials, survives a process restart, fills the
 * form when it is picked, and is then deleted. After that, FTP and WebDAV folders are browsed. The
 * helpers wrap the inherited click, dialog and idle steps: type and credentials fill the form,
 * favourites opens the favourites dialog from the toolbar menu, and row lays that dialog's list
 * out so its rows can be tapped. Started servers are kept in fields so that stopServers can shut
 * them down.
 */
package tk.beldavio.ical.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Test;

import tk.beldavio.ical.Servers;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.icalimportexport.premium.R;

/** Saved locations on the import screen, and browsing a remote folder for one. */
public class SavedLocationsTest extends SettingsScreens {

    /**
     * Set only by the FTP browsing test, and null in the other tests.
     */
    private FtpServer ftp;

    /**
     * Set only by the WebDAV browsing test, and null in the other tests.
     */
    private MockWebServer dav;

    /**
     * Runs after each test; the null checks skip any server that the test never started.
     */
    @After
    public void stopServers() throws Exception {
        if (ftp != null) {
            ftp.stop();
        }
        if (dav != null) {
            dav.shutdown();
        }
    }

    /**
     * An FTP location with user and password is saved under a name (an empty name is refused),
     * picked from the favourites after a restart, and deleted. The import screen offers only the
     * locations it can read from, also after one was deleted.
     */
    @Test
    public void saveAnFtpLocationPickItAfterRestartAndDeleteIt() throws Exception {
        // Two locations already exist, so the FTP location becomes the third saved adapter, at
        // index 2.
        Fixtures.saveWebDavAndMailLocations(app);
        StartActivity activity = openImport();
        type(activity, R.id.view_input_internet_url, Fixtures.FTP_URL);
        credentials(activity, "alice", "ftp-secret");
        click(activity.findViewById(R.id.view_favorite_internet_add_to_favorites));
        // An empty name is refused and the dialog stays open, so the same dialog then takes the
        // real name.
        enter(R.string.dialog_favorite_title, "");
        assertNotNull(dialog(R.string.dialog_favorite_title));
        enter(R.string.dialog_favorite_title, "Calendar FTP");

        List<CredentialInputAdapter> saved = Preferences.getInstance(app).getInputAdapters();
        // Three locations are stored, but the favourites below list only two: the mail location is
        // kept but not offered for import.
        assertEquals(3, saved.size());
        assertEquals("Calendar FTP", saved.get(2).getProfileName());
        assertEquals(Fixtures.FTP_URL, saved.get(2).getResource().toString());
        assertEquals("alice", saved.get(2).getUsername());
        assertEquals("ftp-secret", saved.get(2).getPassword());

        endProcess();
        activity = openImport();
        // The restarted screen begins with an empty address; only picking a favourite fills it in.
        assertEquals("", text(activity, R.id.view_input_internet_url));
        assertEquals(Arrays.asList("Team WebDAV", "Calendar FTP"), favourites(activity));
        // Row 1 is the FTP location, and picking it closes the favourites dialog.
        click(row(1));
        assertNull(dialog(R.string.activity_import_dialog_favorites_title));
        // The address field shows no scheme, because the protocol is set in the spinner instead.
        assertEquals("127.0.0.1:2121/cal/two.ics", text(activity, R.id.view_input_internet_url));
        assertEquals(CredentialInputAdapter.TYPE.FTP, ((Spinner) activity.findViewById(R.id.view_favorite_internet_protocol_group)).getSelectedItem());
        assertTrue(((CheckBox) activity.findViewById(R.id.view_input_internet_requires_authentication)).isChecked());
        assertEquals("alice", text(activity, R.id.view_input_internet_username));
        assertEquals("ftp-secret", text(activity, R.id.view_input_internet_pwd));

        // Reopens the favourites dialog; the names it returns are not needed here.
        favourites(activity);
        // Row 0 is the WebDAV location, and its remove button asks for confirmation first.
        click(row(0).findViewById(R.id.list_item_favorites_remove));
        press(R.string.dialog_delete_generic_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Calendar FTP"), shownFavourites());
        click(row(0).findViewById(R.id.list_item_favorites_remove));
        press(R.string.dialog_delete_generic_title, DialogInterface.BUTTON_POSITIVE);
        // Removing the last listed location closes the favourites dialog by itself.
        assertNull(dialog(R.string.activity_import_dialog_favorites_title));
        saved = Preferences.getInstance(app).getInputAdapters();
        // Only the mail location is left in storage.
        assertEquals(1, saved.size());
        assertEquals("Mail to me", saved.get(0).getProfileName());
    }

    /** Browsing an FTP folder with the location's credentials: a wrong password is reported, the right one lists the folder. */
    @Test
    public void browseAnFtpFolderAndPickAFile() throws Exception {
        // A temporary FTP home holding a sub-folder and one calendar file under cal; these are the
        // two entries that pick expects.
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "cal/old").mkdirs();
        Files.write(new File(home, "cal/two.ics").toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes("UTF-8"));
        ftp = Servers.startFtp(home, "alice", "ftp-secret", null);
        // The port is read back from the server rather than fixed in advance.
        String server = "127.0.0.1:" + Servers.port(ftp);

        StartActivity activity = openImport();
        type(activity, R.id.view_input_internet_url, "ftp://" + server + "/cal/");
        credentials(activity, "alice", "wrong-secret");
        // With the wrong password the browse fails, and an error dialog shows the exception text,
        // which begins with the exception's class name.
        click(activity.findViewById(R.id.view_input_internet_browse));
        String error = ((TextView) dialog(R.string.dialog_error_title).findViewById(R.id.dialog_error_exception_text)).getText().toString();
        assertTrue(error, error.startsWith("tk.beldavio.ical.exceptions.InvalidUsernamePasswordException"));

        credentials(activity, "alice", "ftp-secret");
        click(activity.findViewById(R.id.view_input_internet_browse));
        // With the right password, the chooser lists the sub-folder and then the file.
        pick("two.ics", "old");
        // The chosen file's address is written back without the ftp scheme.
        assertEquals(server + "/cal/two.ics", text(activity, R.id.view_input_internet_url));
    }

    /** Browsing a WebDAV folder (PROPFIND) whose address is typed percent-encoded, with the location's credentials, and picking a file. */
    @Test
    public void browseAWebDavFolderAndPickAFile() throws Exception {
        dav = new MockWebServer();
        // Any request without an Authorization header gets a 401 Basic challenge, so the client
        // must retry with credentials; the second recorded request is that retry.
        dav.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getHeader("Authorization") == null) {
                    return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"dav\"");
                }
                // The 207 multistatus lists the folder itself, its sub-folder and the file;
                // because pick expects two entries, the folder's own entry is left out of the
                // chooser.
                return new MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml; charset=utf-8")
                        .setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">"
                                + entry("/dav/my%20cal/", "<D:collection/>") + entry("/dav/my%20cal/old/", "<D:collection/>")
                                + entry("/dav/my%20cal/two.ics", "") + "</D:multistatus>");
            }
        });
        // Port 0 binds any free port on the loopback address.
        dav.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String server = "127.0.0.1:" + dav.getPort();

        StartActivity activity = openImport();
        chooseType(activity, CredentialInputAdapter.TYPE.WEBDAV);
        type(activity, R.id.view_input_internet_url, "http://" + server + "/dav/my%20cal/");
        credentials(activity, "alice", "dav-secret");
        click(activity.findViewById(R.id.view_input_internet_browse));
        pick("two.ics", "old");
        // The percent-encoded space comes back decoded in the address field, and the scheme is
        // dropped.
        assertEquals(server + "/dav/my cal/two.ics", text(activity, R.id.view_input_internet_url));

        // The first request is the unauthenticated PROPFIND, sent to the path exactly as it was
        // typed, still encoded.
        RecordedRequest list = dav.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PROPFIND", list.getMethod());
        assertEquals("/dav/my%20cal/", list.getPath());
        // The retry after the 401 must carry exactly this Basic header value.
        assertEquals("Basic YWxpY2U6ZGF2LXNlY3JldA==", dav.takeRequest(10, TimeUnit.SECONDS).getHeader("Authorization"));
    }

    /**
     * Builds one DAV response element for href; pass a collection element to mark a folder, or an
     * empty string for a plain file.
     */
    private static String entry(String href, String type) {
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:resourcetype>" + type
                + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    /** In the file chooser: the folder lists the sub-folder and the file, and the file is tapped. */
    private void pick(String file, String folder) throws Exception {
        // Asserts that the chooser holds exactly two entries, folder first and file second, then
        // taps the file and checks that the chooser closed.
        ListView list = dialog(R.string.dialog_choose_file_title).findViewById(R.id.dialog_file_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(folder, ((FileNode<?>) list.getAdapter().getItem(0)).getName());
        assertEquals(file, ((FileNode<?>) list.getAdapter().getItem(1)).getName());
        // Item click at position 1 with no row view; idle then lets the choice be applied.
        list.performItemClick(null, 1, 0);
        idle();
        assertNull(dialog(R.string.dialog_choose_file_title));
    }

    /**
     * Creates a calendar, starts the app and taps the dashboard's import button; each test begins
     * here.
     */
    private StartActivity openImport() throws Exception {
        createCalendar("Personal");
        StartActivity activity = start();
        click(activity.findViewById(R.id.fragment_dashboard_import));
        return activity;
    }

    /**
     * Sets the field's text, then idles so listeners on the field have run before the next step.
     */
    private void type(StartActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        idle();
    }

    private static String text(StartActivity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    /**
     * Authentication is switched on first, then the user and password are typed.
     */
    private void credentials(StartActivity activity, String user, String password) {
        ((CheckBox) activity.findViewById(R.id.view_input_internet_requires_authentication)).setChecked(true);
        type(activity, R.id.view_input_internet_username, user);
        type(activity, R.id.view_input_internet_pwd, password);
    }

    /** Opens the favourites from the screen's menu; the names it lists. */
    private List<String> favourites(StartActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the item was handled, so a missing or
        // unhandled favourites item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_favorites_favorites, 0));
        idle();
        return shownFavourites();
    }

    private ListView favouritesList() {
        // Takes the first ListView found in the favourites dialog's window; the predicate accepts
        // any list.
        return find(dialog(R.string.activity_import_dialog_favorites_title).getWindow().getDecorView(), ListView.class, list -> true);
    }

    private List<String> shownFavourites() {
        List<String> names = new ArrayList<>();
        ListView list = favouritesList();
        // Reads the adapter rather than the rows, so no layout pass is needed; each item is a
        // CredentialInputAdapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CredentialInputAdapter) list.getAdapter().getItem(i)).getProfileName());
        }
        return names;
    }

    /** A row of the favourites list as it is shown. */
    private View row(int position) {
        ListView list = favouritesList();
        // A ListView builds its row views only in a layout pass, and without one getChildAt
        // returns null. The 1000 by 2000 size leaves room for the rows, and positions count from
        // the first row shown.
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }
}
