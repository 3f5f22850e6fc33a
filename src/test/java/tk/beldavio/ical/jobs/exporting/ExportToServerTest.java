package tk.beldavio.ical.jobs.exporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockWebServer;
import tk.beldavio.ical.Servers;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

/** Export to servers on this machine: an FTP server and a WebDAV server. */
public class ExportToServerTest extends ExportTestBase {

    private FtpServer ftpServer;
    private MockWebServer davServer;

    @After
    public void stopServers() throws Exception {
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (davServer != null) {
            davServer.shutdown();
        }
    }

    /** Export with a login to a folder of an FTP server: the server holds the calendar. */
    @Test
    public void exportsToFtpServer() throws Exception {
        File home = startFtpServer();
        openExport();
        ftpTarget(false);

        startExport();

        assertExportFinished();
        assertArrayEquals(new String[]{"work.ics"}, new File(home, "cal").list());
        assertWorkCalendar(new FileInputStream(new File(home, "cal/work.ics")));
    }

    /**
     * With ftps chosen, the export asks the server for TLS first: a server without it gets
     * nothing in the clear, and the user sees the failure.
     */
    @Test
    public void ftpsIsNotSentInTheClear() throws Exception {
        File home = startFtpServer();
        openExport();
        ftpTarget(true);

        startExport();

        assertEquals(app.getString(R.string.dialog_error_title), title(latestDialog()));
        assertEquals(0, new File(home, "cal").list().length);
    }

    /** Export to a WebDAV folder over http: the server receives the calendar by PUT. */
    @Test
    public void exportsToWebDavServer() throws Exception {
        final Map<String, byte[]> stored = new ConcurrentHashMap<>();
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        davServer = Servers.startDav(stored, requests);
        openExport();
        chooseType(activity, CredentialInputAdapter.TYPE.WEBDAV);
        setChecked(R.id.view_favorite_internet_useautotimestamp, false);
        ((android.widget.Spinner) activity.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(1);
        setText(R.id.view_input_internet_url, "127.0.0.1:" + davServer.getPort() + "/dav/");
        setText(R.id.view_internet_favorite_filename, "work.ics");

        startExport();

        assertExportFinished();
        assertTrue(requests.toString(), requests.contains("PUT /dav/work.ics"));
        assertEquals(Collections.singleton("/dav/work.ics"), stored.keySet());
        assertWorkCalendar(new ByteArrayInputStream(stored.get("/dav/work.ics")));
    }

    /** An FTP server whose user "exporter" may write to the home folder, which holds the folder cal; the home. */
    private File startFtpServer() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "cal").mkdir();
        ftpServer = Servers.startFtp(home, "exporter", "secret", null, new WritePermission());
        return home;
    }

    /** The FTP server's folder cal as the target (ftps if asked), with the user's login. */
    private void ftpTarget(boolean ftps) {
        chooseType(activity, CredentialInputAdapter.TYPE.FTP);
        setChecked(R.id.view_favorite_internet_useautotimestamp, false);
        if (ftps) {
            ((android.widget.Spinner) activity.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(1);
        }
        setText(R.id.view_input_internet_url, "127.0.0.1:" + Servers.port(ftpServer) + "/cal/");
        setText(R.id.view_internet_favorite_filename, "work.ics");
        setChecked(R.id.view_input_internet_requires_authentication, true);
        setText(R.id.view_input_internet_username, "exporter");
        setText(R.id.view_input_internet_pwd, "secret");
    }
}
