/*
 * Taps the dashboard's support button, accepts the dialog and checks the ACTION_SEND intent that
 * follows. The intent must have the expected recipient and an attachment served by the app's file
 * provider, a zip of the logs. The zip is read back through the content resolver, as a mail app
 * would read it.
 */
package tk.beldavio.ical.jobs.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/** The dashboard's support button e-mails the app's log files, zipped with the device report. */
public class SupportEmailTest extends AppTestBase {

    @Test
    public void supportEmailCarriesTheZippedLogs() throws Exception {
        StartActivity activity = launch().get();

        activity.findViewById(R.id.fragment_dashboard_support).performClick();
        press(R.string.dialog_support_title, DialogInterface.BUTTON_POSITIVE);

        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's file provider authority, not a file
        // path.
        assertEquals("content://" + app.getPackageName() + ".fileprovider/share/ical_logs.zip", attachment.toString());

        // The e-mail app reads the attachment through the app's file provider.
        String logs;
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(attachment))) {
            ZipEntry entry = zip.getNextEntry();
            // Only the first entry is read, and it must be named logs.log.
            assertEquals("logs.log", entry.getName());
            logs = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The device report, then the log file that this start wrote.
        assertTrue(logs, logs.contains("Package: " + app.getPackageName()));
        assertTrue(logs, logs.contains("LOGFILE: "));
        assertTrue(logs, logs.contains("Bootin up started"));
    }
}
