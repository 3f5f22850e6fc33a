package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

/** J2: the events a file imported are removed again from the insert screen; the user's own event stays. */
public class RemoveImportedTest extends ImportingBase {

    @Test
    public void removesWhatTheFileImported() throws Exception {
        long calendarId = createCalendar("Import");
        File file = new File(app.getExternalFilesDir(null), "three-events.ics");
        Files.write(file.toPath(), fixture("three-events.ics"));
        StartActivity activity = start();
        View screen = openInput(activity, CredentialInputAdapter.TYPE.FILE).getView();
        type(screen, R.id.view_input_internet_url_sd, file.getAbsolutePath());
        click(screen, R.id.fragment_input_ok);
        idle();
        insert(activity);

        ContentValues own = new ContentValues();
        own.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        own.put(CalendarContract.Events.TITLE, "Dentist");
        own.put(CalendarContract.Events.DTSTART, 1704895200000L + 86400000L);
        own.put(CalendarContract.Events.DTEND, 1704898800000L + 86400000L);
        own.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, own);
        assertEquals(Arrays.asList("Concert in Berlin", "Dentist", "Dentist", "Weekly meeting"), titles(calendarId));

        activity.findViewById(R.id.fragment_insert_startremoving).performClick();
        idle();
        press(R.string.activity_insert_remove_events_title, DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        press(R.string.dialog_delete_success_title, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(Arrays.asList("Dentist"), titles(calendarId));
        assertEquals(Arrays.asList(Long.toString(1704895200000L + 86400000L)),
                column("Events", "dtstart", "calendar_id=" + calendarId + " AND deleted=0", null));
    }

    private void remove(StartActivity activity) {
        activity.findViewById(R.id.fragment_insert_startremoving).performClick();
        idle();
        press(R.string.activity_insert_remove_events_title, DialogInterface.BUTTON_POSITIVE);
    }
}
