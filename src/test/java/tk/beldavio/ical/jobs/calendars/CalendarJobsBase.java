package tk.beldavio.ical.jobs.calendars;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/** What the calendar jobs' tests do as the user: tap, answer dialogs, pick a calendar. */
abstract class CalendarJobsBase extends AppTestBase {

    protected CalendarRows rows;

    protected StartActivity activity;

    @Before
    public void setUpRows() {
        rows = new CalendarRows(app.getContentResolver());
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a button of the dialog showing last. */
    protected void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    protected void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog showing last. */
    protected String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a calendar in the chooser dialog showing last. */
    protected void pick(long calendarId) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_calendars_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AndroidCalendar && ((AndroidCalendar) item).getId() == calendarId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }
}
