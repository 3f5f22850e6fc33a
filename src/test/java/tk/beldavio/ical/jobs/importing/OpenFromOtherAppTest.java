package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.InsertFragment;
import tk.beldavio.icalimportexport.premium.R;

/**
 * A calendar file opened from another app goes into the one-click import. The first time the
 * user imports it by hand and keeps the settings for one click; after that a shared document and
 * iCalendar text handed over as the "ics" extra are imported without a click.
 */
public class OpenFromOtherAppTest extends ImportingBase {

    private static final List<String> TITLES = Arrays.asList("Concert in Berlin", "Dentist", "Weekly meeting");

    @Test
    public void opensFileThenImportsSharedOnesInOneClick() throws Exception {
        long calendarId = createCalendar("Import");

        StartActivity activity = open(view(Uri.fromFile(threeEventsFile())));
        assertTrue(currentFragment(activity) instanceof InsertFragment);
        CheckBox oneClick = activity.findViewById(R.id.view_insert_checkbox_oneclick);
        assertTrue(oneClick.isShown());
        oneClick.setChecked(true);
        insert(activity);
        // Unlicensed, the app asks for support once, and for a rating, before it closes.
        press(R.string.dialog_donate_title, DialogInterface.BUTTON_NEGATIVE);
        press(R.string.dialog_rate_title, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TITLES, titles(calendarId));
        assertTrue(activity.isFinishing());
        clearEvents();

        Uri shared = document("shared.ics", fixture("three-events.ics"));
        activity = open(view(shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        press(R.string.dialog_import_success_title, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TITLES, titles(calendarId));
        assertTrue(activity.isFinishing());
        clearEvents();

        activity = open(new Intent(Intent.ACTION_VIEW).putExtra("ics",
                new String(fixture("three-events.ics"), StandardCharsets.UTF_8)));
        press(R.string.dialog_import_success_title, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TITLES, titles(calendarId));
        assertTrue(activity.isFinishing());
    }

    /** Another app's request to view a calendar file, which the phone hands to StartActivity. */
    private Intent view(Uri file) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/calendar");
        assertEquals(StartActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }
}
