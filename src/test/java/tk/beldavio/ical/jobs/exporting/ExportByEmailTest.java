package tk.beldavio.ical.jobs.exporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

/** Export by e-mail: the file goes to the app's share folder and out with a share intent. */
public class ExportByEmailTest extends ExportTestBase {

    /**
     * After the result, and the donate dialog an unpaid edition shows, the e-mail app is asked to
     * send the written file to the recipient, under the subject given.
     */
    @Test
    public void sharesExportedFileWithEmailApp() throws Exception {
        openExport();
        chooseType(activity, CredentialInputAdapter.TYPE.EMAIL);
        setChecked(R.id.view_favorite_internet_useautotimestamp, false);
        setText(R.id.view_internet_favorite_filename_sd, "work.ics");
        setText(R.id.view_favorite_internet_email_recipient, "boss@example.com");
        setText(R.id.view_favorite_internet_email_subject, "My calendar");

        startExport();

        assertExportFinished();
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.dialog_donate_title), title(latestDialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"boss@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My calendar", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", attachment.getAuthority());
        assertEquals("work.ics", attachment.getLastPathSegment());
        assertWorkCalendar(app.getContentResolver().openInputStream(attachment));
    }
}
