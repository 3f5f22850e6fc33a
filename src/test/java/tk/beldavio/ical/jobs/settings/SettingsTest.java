/*
 * Checks that values changed on the settings screen are stored, survive a process restart and are
 * used. Typed network timeouts bound how long the CalDAV client waits on a mockwebserver that
 * never answers. The reset and delete buttons clear the timezone mappings and the tag-holder
 * calendar, then hide themselves. Each step goes through the inherited click and enter helpers,
 * which idle and run the services a tap started.
 */
package tk.beldavio.ical.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/** What the settings screen changes reaches the code that reads it. */
public class SettingsTest extends SettingsScreens {

    /**
     * Started only by the timeout test; stopServer shuts it down after each test if it was set.
     */
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * The timeouts typed on the settings screen (seconds) are what the CalDAV client waits: a
     * server that never answers fails the call after the 10 s read timeout, not the 90 s default.
     */
    @Test
    public void timeoutsTypedInSettingsReachTheCalDavClient() throws Exception {
        StartActivity activity = openSettings();
        EditText connect = activity.findViewById(R.id.fragment_settings_network_connect_timeout);
        EditText read = activity.findViewById(R.id.fragment_settings_network_read_timeout);
        EditText write = activity.findViewById(R.id.fragment_settings_network_write_timeout);
        // The defaults shown before any change are 15, 90 and 45 seconds.
        assertEquals("15", connect.getText().toString());
        assertEquals("90", read.getText().toString());
        assertEquals("45", write.getText().toString());

        // Tapping a field opens its input dialog; enter types the value and presses the positive
        // button.
        click(connect);
        enter(R.string.dialog_connect_timeout_title, "20");
        click(write);
        enter(R.string.dialog_write_timeout_title, "30");
        click(read);
        // Below the allowed 10 s: refused, the dialog stays open and nothing is stored.
        enter(R.string.dialog_read_timeout_title, "5");
        assertNotNull(dialog(R.string.dialog_read_timeout_title));
        assertEquals("90", read.getText().toString());
        // 10 is accepted, so the dialog closes.
        enter(R.string.dialog_read_timeout_title, "10");
        assertNull(dialog(R.string.dialog_read_timeout_title));

        // A new process shows what was stored.
        endProcess();
        activity = openSettings();
        assertEquals("20", ((TextView) activity.findViewById(R.id.fragment_settings_network_connect_timeout)).getText().toString());
        assertEquals("10", ((TextView) activity.findViewById(R.id.fragment_settings_network_read_timeout)).getText().toString());
        assertEquals("30", ((TextView) activity.findViewById(R.id.fragment_settings_network_write_timeout)).getText().toString());

        server = new MockWebServer();
        // NO_RESPONSE accepts the connection but never replies, so only the read timeout can end
        // the call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        long start = System.currentTimeMillis();
        try {
            // The client is built from the activity, after the stored settings were changed; list
            // sends a PROPFIND.
            CalDavSardineFactory.createSardine(activity, "alice", "secret")
                    .list("http://127.0.0.1:" + server.getPort() + "/calendars/alice/");
            fail("The server never answers");
        } catch (SocketTimeoutException e) {
            long waited = System.currentTimeMillis() - start;
            // The wait must be at least about 10 s, with half a second of slack, and well under 90
            // s. That shows the stored read timeout applied and not the default.
            assertTrue("waited " + waited, waited >= 9500 && waited < 30000);
        }
        // The request did reach the server, so the connection was made and the wait was spent
        // reading.
        assertEquals("PROPFIND", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
    }

    /** Resetting the timezone mappings and deleting the tag-holder calendar. */
    @Test
    public void resetTimezoneMappingsAndDeleteTagHolder() throws Exception {
        StartActivity activity = start();
        // A stored mapping is what makes the reset button visible.
        Preferences.getInstance(app).putTimezoneMapping("W. Europe Standard Time", "Europe/Berlin");
        // Inserts a hidden, unsynced calendar under the name that tagHolders searches for.
        new AndroidCalendar.CalendarEditor().withAccountName("iCalImportExport")
                .withDisplayName("iCal Import/Export Tag holder calendar")
                .withName("iCalImportExportTagHolderCalendarDontUseDontDelete")
                .withColor(Color.GRAY).withVisible(false).withSyncEvents(false).insert(app);
        assertEquals(1, tagHolders());

        openSettings(activity);
        View reset = activity.findViewById(R.id.fragment_settings_reset_timezone_mappings);
        assertEquals(View.VISIBLE, reset.getVisibility());
        click(reset);
        // Reset clears every mapping and hides its own button.
        assertFalse(Preferences.getInstance(app).hasTimezoneMappings());
        assertEquals(View.GONE, reset.getVisibility());

        View deleteTagHolder = activity.findViewById(R.id.fragment_settings_delete_tag_holder);
        assertEquals(View.VISIBLE, deleteTagHolder.getVisibility());
        click(deleteTagHolder);
        // Deleting asks for confirmation, and the calendar is gone only after the positive button.
        press(R.string.dialog_delete_tag_holder_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tagHolders());
        assertEquals(View.GONE, deleteTagHolder.getVisibility());
    }

    private int tagHolders() {
        // Counts calendar rows with the tag holder's name; try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(AndroidCalendar.CONTENT_URI, null, "name=?",
                new String[]{"iCalImportExportTagHolderCalendarDontUseDontDelete"}, null)) {
            return cursor.getCount();
        }
    }
}
