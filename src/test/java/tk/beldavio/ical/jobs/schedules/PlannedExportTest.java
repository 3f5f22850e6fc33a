package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import okhttp3.mockwebserver.MockWebServer;
import tk.beldavio.ical.Servers;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

/** A planned export of the calendar to a file or a WebDAV server, every hour. */
public class PlannedExportTest extends ScheduleTestBase {

    /** Made on its screens, the schedule writes the calendar's event to the file when its alarm fires. */
    @Test
    public void exportWritesFileWhenAlarmFires() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        insertEvent(calendarId, "Board meeting", MARCH_4);
        File folder = new File(app.getExternalFilesDir(null), "planned");
        folder.mkdirs();
        StartActivity activity = start();

        openExportToFile(activity, folder);
        setInterval(activity, 1);
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        runStartedServices();
        List<Schedule> schedules = Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.EXPORT, true);
        assertEquals(1, schedules.size());
        assertArrayEquals(new String[0], folder.list());

        fireAlarm(schedules.get(0).getId());

        assertArrayEquals(new String[]{"planned.ics"}, folder.list());
        String written = new String(Files.readAllBytes(new File(folder, "planned.ics").toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("SUMMARY:Board meeting"));
        assertEquals(1, Database.getInstance(app).getJobs(schedules.get(0).getId()).size());
    }

    /** Made to a file that already holds text, the schedule leaves the file as it was until its alarm fires. */
    @Test
    public void existingFileStaysUntilAlarmFires() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        File folder = new File(app.getExternalFilesDir(null), "planned");
        folder.mkdirs();
        File existing = new File(folder, "planned.ics");
        Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        StartActivity activity = start();

        openExportToFile(activity, folder);
        saveOverExistingFile(activity);

        assertEquals(1, Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.EXPORT, true).size());
        assertTrue("planned.ics is gone", existing.exists());
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
    }

    /** Made to a WebDAV file that already holds text, the schedule leaves the file on the server as it was. */
    @Test
    public void existingWebDavFileStaysUntilAlarmFires() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        stored.put("/dav/planned.ics", "old".getBytes(StandardCharsets.UTF_8));
        MockWebServer dav = Servers.startDav(stored, new CopyOnWriteArrayList<String>());
        try {
            StartActivity activity = start();
            openNewExport(activity);
            chooseType(activity, CredentialInputAdapter.TYPE.WEBDAV);
            ((Checkable) activity.findViewById(R.id.view_favorite_internet_useautotimestamp)).setChecked(false);
            ((Spinner) activity.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(1);
            ((TextView) activity.findViewById(R.id.view_input_internet_url)).setText("127.0.0.1:" + dav.getPort() + "/dav/");
            ((TextView) activity.findViewById(R.id.view_internet_favorite_filename)).setText("planned.ics");
            activity.findViewById(R.id.fragment_export_startbackup).performClick();
            idle();
            saveOverExistingFile(activity);

            assertEquals(1, Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.EXPORT, true).size());
            assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), stored.get("/dav/planned.ics"));
        } finally {
            dav.shutdown();
        }
    }

    /** From the dashboard, a new planned export of the calendar to planned.ics in the folder, up to its finish screen. */
    private void openExportToFile(StartActivity activity, File folder) {
        openNewExport(activity);
        chooseFileTarget(activity, folder, "planned");
        activity.findViewById(R.id.fragment_export_startbackup).performClick();
        idle();
    }

    /** From the dashboard, a new planned export of the calendar: its target screen. */
    private void openNewExport(StartActivity activity) {
        activity.findViewById(R.id.fragment_dashboard_planned_export).performClick();
        idle();
        activity.findViewById(R.id.fragment_schedule_overview_create).performClick();
        idle();
    }

    /** Overwriting the target confirmed, the schedule saved for every hour; the services that starts run. */
    private void saveOverExistingFile(StartActivity activity) throws Exception {
        press(R.string.activity_save_overwrite_title, DialogInterface.BUTTON_POSITIVE);
        setInterval(activity, 1);
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        runStartedServices();
    }
}
