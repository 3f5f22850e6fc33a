/*
 * Walks the whole life of a calendar through the edit-calendars screens: a failed then a
 * successful create, a rename, choosing it as active, and a two-step delete. After each step it
 * checks what the provider holds through CalendarRows, the id shown in the CalendarView, and the
 * calendar id kept in Preferences. The steps share one activity and must run in this order, since
 * each uses the calendar the step before left behind.
 */
package tk.beldavio.ical.jobs.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.calendar.CreateCalendarFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.premium.R;

/** Dashboard "edit calendars": create a calendar, rename it, make it the active one, delete it. */
public class ManageCalendarsTest extends CalendarJobsBase {

    @Test
    public void createRenameActivateAndDelete() throws Exception {
        // Starts with no calendars, so the first create attempt can show nothing was stored.
        activity = launch().get();
        tap(R.id.fragment_dashboard_edit_calendar);
        assertTrue(currentFragment(activity) instanceof ChooseCalendarFragment);

        // Create: without a name the screen says so and stores nothing; red from the colour dialog.
        tap(R.id.fragment_choose_calendar_create);
        assertTrue(currentFragment(activity) instanceof CreateCalendarFragment);
        // Only the owner is filled, leaving the display name empty to trigger its validation
        // error.
        text(R.id.fragment_create_calendar_owner, "me@example.org");
        tap(R.id.fragment_create_calendar_button_create);
        assertEquals(app.getString(R.string.activity_create_calendar_input_error_displayname),
                String.valueOf(((EditText) activity.findViewById(R.id.fragment_create_calendar_displayname)).getError()));
        // The failed create must not have inserted a row.
        assertEquals(Collections.emptyList(), rows.calendarNames());
        text(R.id.fragment_create_calendar_displayname, "Test");
        tap(R.id.fragment_create_calendar_colorindicator);
        // Touches the hue bar of the colour dialog at x 5, y 0; the assertion below expects this
        // choice to store Color.RED.
        View hue = ShadowDialog.getLatestDialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.fragment_create_calendar_button_create);

        assertTrue(currentFragment(activity) instanceof ChooseCalendarFragment);
        // The id is taken from the calendar the chooser shows after creation and is reused to read
        // the stored columns.
        long id = shownCalendar().getId();
        assertEquals(Arrays.asList("Test"), rows.calendarNames());
        assertEquals(String.valueOf(Color.RED), rows.calendarValue(id, Calendars.CALENDAR_COLOR));
        // Account name, account type and owner are joined with "/" so one assertion checks all
        // three columns.
        assertEquals("icalimportexport/LOCAL/me@example.org", rows.calendarValue(id, Calendars.ACCOUNT_NAME) + "/"
                + rows.calendarValue(id, Calendars.ACCOUNT_TYPE) + "/" + rows.calendarValue(id, Calendars.OWNER_ACCOUNT));

        // Rename: the user comes back later than the host's guard against a double tap (1 s of
        // wall-clock time).
        Thread.sleep(1000);
        // Edit opens the same create screen, filled with the shown calendar.
        tap(R.id.fragment_choose_calendar_edit);
        text(R.id.fragment_create_calendar_displayname, "Renamed");
        tap(R.id.fragment_create_calendar_button_create);
        assertEquals(Arrays.asList("Renamed"), rows.calendarNames());
        // Same id after renaming, so the row was changed in place and not recreated.
        assertEquals(id, shownCalendar().getId());

        // Choose it as the active calendar.
        tap(R.id.activity_choose_calendar_continue);
        // Continuing stores the shown calendar's id as the active calendar.
        assertEquals(id, Preferences.getInstance(app).getCalendarId());
        assertFalse(activity.findViewById(R.id.activity_choose_calendar_continue).isShown());

        // Delete, after both confirmations.
        tap(R.id.fragment_choose_calendar_delete);
        confirm();
        // After the first confirmation the calendar is still there.
        assertEquals(Arrays.asList("Renamed"), rows.calendarNames());
        confirm();
        assertEquals(app.getString(R.string.task_calendar_delete_success), message(latestDialog()));
        assertEquals(Collections.emptyList(), rows.calendarNames());
        // Deleting the active calendar resets the stored calendar id to 0.
        assertEquals(0, Preferences.getInstance(app).getCalendarId());
    }

    /**
     * The calendar currently shown in the chooser's CalendarView.
     */
    private AndroidCalendar shownCalendar() {
        return ((CalendarView) activity.findViewById(R.id.fragment_choose_calendar_calendar_view)).getCalendar();
    }

    private void text(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
