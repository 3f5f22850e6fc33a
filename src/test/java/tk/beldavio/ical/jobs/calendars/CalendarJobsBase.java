package tk.beldavio.ical.jobs.calendars;

import android.content.DialogInterface;

import org.junit.Before;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;

/** What the calendar jobs' tests do as the user (tap, confirm), and the provider's rows they start from. */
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

    protected void confirm() throws Exception {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
