package tk.beldavio.ical.jobs.exporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

/** Export to a local file, its options, and the mistakes the screen and the checks catch. */
public class ExportToFileTest extends ExportTestBase {

    /** Export to a named file in a folder: the file holds the calendar. */
    @Test
    public void exportsCalendarToFile() throws Exception {
        File folder = folder("backup");
        openExport();
        chooseFileTarget(activity, folder, "work");

        startExport();

        assertExportFinished();
        assertArrayEquals(new String[]{"work.ics"}, folder.list());
        assertWorkCalendar(new FileInputStream(new File(folder, "work.ics")));
    }

    /**
     * A timestamped, compressed export with rolling backups: the new file is named by the time
     * and the calendar, holds the calendar gzipped, and of the calendar's earlier backups (all of
     * one day) the five newest stay; other files stay untouched.
     */
    @Test
    public void timestampedCompressedExportRollsOldBackups() throws Exception {
        File folder = folder("rolling");
        for (int second = 0; second < 7; second++) {
            new File(folder, "2020-01-01-10-00-0" + second + "_Work.ics").createNewFile();
        }
        new File(folder, "2020-01-01-09-00-00_Home.ics").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        openExport();
        chooseType(activity, CredentialInputAdapter.TYPE.FILE);
        setText(R.id.view_input_internet_url_sd, folder.getPath());
        setChecked(R.id.view_favorite_internet_useautotimestamp, true);
        EditText fileName = activity.findViewById(R.id.view_internet_favorite_filename_sd);
        assertFalse(fileName.isEnabled());
        setChecked(R.id.view_favorite_internet_compression, true);
        setChecked(R.id.view_favorite_internet_filerolling, true);

        startExport();

        assertExportFinished();
        TreeSet<String> files = new TreeSet<>(Arrays.asList(folder.list()));
        String written = files.lower("notes.txt");
        files.remove(written);
        assertTrue(written, written.matches("\\d{4}(-\\d\\d){5}_Work\\.ics"));
        assertEquals(new TreeSet<>(Arrays.asList("2020-01-01-09-00-00_Home.ics", "2020-01-01-10-00-03_Work.ics",
                "2020-01-01-10-00-04_Work.ics", "2020-01-01-10-00-05_Work.ics", "2020-01-01-10-00-06_Work.ics",
                "notes.txt")), files);
        assertWorkCalendar(new GZIPInputStream(new FileInputStream(new File(folder, written))));
    }

    /**
     * No file name: the field says so and nothing starts. A folder that can't be written: the
     * check reports it and nothing is written. A file that exists: the user is asked, and on yes it
     * is replaced.
     */
    @Test
    public void targetChecksCatchMistakes() throws Exception {
        File folder = folder("target");
        openExport();
        chooseFileTarget(activity, folder, "");

        startExport();

        EditText fileName = activity.findViewById(R.id.view_internet_favorite_filename_sd);
        assertEquals(app.getString(R.string.url_validators_file_export_no_file_name), String.valueOf(fileName.getError()));
        assertEquals(0, folder.list().length);

        File existing = new File(folder, "work.ics");
        Files.write(existing.toPath(), "old".getBytes());
        setText(R.id.view_input_internet_url_sd, existing.getPath());
        setText(R.id.view_internet_favorite_filename_sd, "work.ics");

        startExport();

        assertEquals(app.getString(R.string.error_no_write_permission), message(latestDialog()));
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));

        setText(R.id.view_input_internet_url_sd, folder.getPath());
        startExport();

        assertEquals(app.getString(R.string.activity_save_overwrite_title), title(latestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        idle();
        assertExportFinished();
        assertWorkCalendar(new FileInputStream(existing));
    }

    /**
     * Exporting the deleted events asks for the licence: unpaid, it refuses and writes nothing;
     * paid, the file holds the deleted events only.
     */
    @Test
    public void exportOfDeletedEventsNeedsLicence() throws Exception {
        File folder = folder("deleted");
        openExport();
        ContentValues deleted = event("Cancelled trip", 1711357200000L, "trip@work");
        deleted.put(CalendarContract.Events.DTEND, 1711357200000L + 3600000L);
        deleted.put(CalendarContract.Events.DELETED, 1);
        insert(CalendarContract.Events.CONTENT_URI, deleted);
        chooseFileTarget(activity, folder, "deleted.ics");
        setChecked(R.id.view_export_settings_exportdeleted, true);

        startExport();

        assertEquals(app.getString(R.string.license_invalid), message(latestDialog()));
        assertEquals(0, folder.list().length);

        LicenseChecker.setTestAnswer(Policy.LICENSED);
        startExport();

        assertExportFinished();
        Calendar calendar = new CalendarBuilder().build(new FileInputStream(new File(folder, "deleted.ics")));
        assertEquals(1, calendar.getComponents(Component.VEVENT).size());
        assertEquals("Cancelled trip", ((VEvent) calendar.getComponent(Component.VEVENT)).getSummary().getValue());
    }

    private File folder(String name) {
        File folder = new File(app.getExternalCacheDir(), name);
        folder.mkdirs();
        return folder;
    }
}
