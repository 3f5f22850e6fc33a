/*
 * One test imports the three-event file, adds a Dentist event by hand a day later, then removes
 * through the insert screen and checks that only the hand-made event is left.
 */
package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/** The events a file imported are removed again from the insert screen; the user's own event stays. */
public class RemoveImportedTest extends ImportingBase {

    @Test
    public void removesWhatTheFileImported() throws Exception {
        long calendarId = createCalendar("Import");
        StartActivity activity = openInsertOfFile();
        insert(activity);

        // The same title as an imported event but one day later (86400000 ms), so the start time
        // at the end tells the two Dentist rows apart.
        insertEvent(calendarId, "Dentist", 1704895200000L + 86400000L);
        assertEquals(Arrays.asList("Concert in Berlin", "Dentist", "Dentist", "Weekly meeting"), titles(calendarId));

        remove(activity);
        runStartedServices();
        press(R.string.dialog_delete_success_title, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(Arrays.asList("Dentist"), titles(calendarId));
        // deleted=0 skips rows only marked deleted, so the single start left must be 1704895200000
        // + 86400000.
        assertEquals(Arrays.asList(Long.toString(1704895200000L + 86400000L)),
                column("Events", "dtstart", "calendar_id=" + calendarId + " AND deleted=0", null));
    }

    /**
     * Starts the removal and confirms its dialog; the caller runs the started service and closes
     * the success dialog.
     */
    private void remove(StartActivity activity) throws Exception {
        activity.findViewById(R.id.fragment_insert_startremoving).performClick();
        idle();
        press(R.string.activity_insert_remove_events_title, DialogInterface.BUTTON_POSITIVE);
    }
}
