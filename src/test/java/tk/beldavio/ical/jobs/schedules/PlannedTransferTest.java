/*
 * Runs a planned transfer through the app's screens. An event goes into the calendar the base
 * class creates, a second calendar becomes the target, and a transfer schedule is made from the
 * dashboard with an hourly interval. Saving stores exactly one transfer schedule and copies
 * nothing. Only firing its alarm copies the event into the target, leaves the source as it was and
 * records one job for the schedule.
 */
package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

/** A planned transfer from one calendar of the phone to another, every hour. */
public class PlannedTransferTest extends ScheduleTestBase {

    /** Made on its screens, the schedule copies the source's event to the target when its alarm fires. */
    @Test
    public void transferCopiesEventsWhenAlarmFires() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        insertEvent(calendarId, "Board meeting", MARCH_4);
        long targetId = createCalendar("Target");
        StartActivity activity = start();

        activity.findViewById(R.id.fragment_dashboard_planned_transfer).performClick();
        idle();
        activity.findViewById(R.id.fragment_schedule_overview_create).performClick();
        idle();
        activity.findViewById(R.id.fragment_transfer_start).performClick();
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
        setInterval(activity, 1);
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        // Saving starts services, and running them here sets the schedule's alarm, so fireAlarm
        // can find it.
        runStartedServices();
        List<Schedule> schedules = Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.TRANSFER, true);
        assertEquals(1, schedules.size());
        assertEquals(Arrays.<String>asList(), titles(targetId));

        // fireAlarm also runs the services the alarm starts, so the copy is finished before the
        // checks below.
        fireAlarm(schedules.get(0).getId());

        assertEquals(Arrays.asList("Board meeting"), titles(targetId));
        assertEquals(Arrays.asList("Board meeting"), titles(calendarId));
        assertEquals(1, Database.getInstance(app).getJobs(schedules.get(0).getId()).size());
    }
}
