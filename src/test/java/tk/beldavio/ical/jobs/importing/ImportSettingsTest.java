package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The import settings: the reminder and the attendees chosen on the insert screen reach the inserted rows,
 * with the file's privacy and attendee roles; a tag keeps its one holder event.
 */
public class ImportSettingsTest extends ImportingBase {

    @Test
    public void remindersAndAttendeesReachTheRows() throws Exception {
        long calendarId = createCalendar("Import");
        StartActivity activity = openInsertOfFile();

        View screen = currentFragment(activity).getView();
        ((HelpCheckBox) screen.findViewById(R.id.view_insert_settings_reminder_use_checkbox)).setChecked(true);
        type(screen, R.id.view_reminder_item_time, "2");
        ((Spinner) screen.findViewById(R.id.view_reminder_item_timeunit)).setSelection(1);
        ((HelpCheckBox) screen.findViewById(R.id.view_insert_settings_import_attendees)).setChecked(true);
        insert(activity);

        // The file's own alarm stays; the other events get the chosen reminder; the attendee comes along.
        assertEquals(Arrays.asList("Concert in Berlin 120", "Dentist 30", "Weekly meeting 120"),
                column("Reminders", "(SELECT title FROM Events WHERE _id=event_id) || ' ' || minutes", null, "1"));
        assertEquals(Arrays.asList("Dentist anna@example.org 1"), column("Attendees",
                "(SELECT title FROM Events WHERE _id=event_id) || ' ' || attendeeEmail || ' ' || attendeeStatus", null, null));
        // The private event stays private; the required attendee stays required.
        assertEquals(Arrays.asList("2"), column("Events", "accessLevel", "title='Dentist'", null));
        assertEquals(Arrays.asList("1"), column("Attendees", "attendeeType", null, null));
    }

    /**
     * A tag on a calendar of another account is kept in one hidden holder event, also when the
     * calendar is emptied before the file is imported again with it.
     */
    @Test
    public void tagOnAnotherAccountsCalendarKeepsOneHolder() throws Exception {
        Preferences.getInstance(app).setCalendarId(ContentUris.parseId(new AndroidCalendar.CalendarEditor()
                .withDisplayName("Work").withName("Work").withAccountName("me@example.org").withAccountType("com.example").insert(app)));
        for (int run = 0; run < 2; run++) {
            StartActivity activity = openInsertOfFile();
            View screen = currentFragment(activity).getView();
            type(screen, R.id.view_insert_settings_tag, "trip");
            if (run == 1) {
                ((HelpCheckBox) screen.findViewById(R.id.view_insert_settings_purge_calendar)).setChecked(true);
                press(R.string.dialog_purge_title, DialogInterface.BUTTON_POSITIVE);
            }
            insert(activity);
        }

        assertEquals(Arrays.asList("1"), column("Events", "count(*)", "title='iCal Import/Export Tag holder event'", null));
    }
}
