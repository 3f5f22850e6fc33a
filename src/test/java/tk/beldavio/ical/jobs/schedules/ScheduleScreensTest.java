package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.schedule.ImportScheduleFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Keeping schedules on their screens: a mistake the finish screen catches, edit and delete, the
 * overview following a run, the overview's settings.
 */
public class ScheduleScreensTest extends ScheduleTestBase {

    /**
     * A schedule with no weekday checked: the screen asks first; saved anyway, it is kept but no
     * alarm is set, as it never runs.
     */
    @Test
    public void scheduleWithoutDaysIsConfirmedAndNeverArmed() throws Exception {
        StartActivity activity = start();
        openImportFinish(activity);
        setInterval(activity, 1);
        ViewGroup days = activity.findViewById(R.id.view_intervall_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            ((CheckBox) ((ViewGroup) days.getChildAt(i)).getChildAt(0)).setChecked(false);
        }

        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_empty_interval_title), title(latestDialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_NEGATIVE);
        runStartedServices();

        Schedule schedule = Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.IMPORT, true).get(0);
        assertFalse(schedule.getInterval().hasAnyDay());
        assertNull(alarmOf(schedule.getId()));
    }

    /**
     * From the schedule's history: edited to every two hours, the stored schedule follows;
     * deleted, it is gone with its alarm.
     */
    @Test
    public void editAndDeleteFromHistory() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        ListView schedules = activity.findViewById(R.id.fragment_schedule_overview_listview);

        schedules.performItemClick(null, 0, 0);
        idle();
        activity.findViewById(R.id.fragment_one_schedule_edit).performClick();
        idle();
        setInterval(activity, 2);
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        runStartedServices();
        assertTrue(currentFragment(activity) instanceof ImportScheduleFragment);
        assertEquals(2 * 3600000L, Database.getInstance(app).getSchedule(schedule.getId()).getInterval().getInterval());

        schedules.performItemClick(null, 0, 0);
        idle();
        activity.findViewById(R.id.fragment_one_schedule_delete).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        runStartedServices();
        assertTrue(currentFragment(activity) instanceof ImportScheduleFragment);
        assertEquals(0, Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.IMPORT, true).size());
        assertNull(alarmOf(schedule.getId()));
    }

    /**
     * The overview follows a run that ends after the user was away from the app and came back:
     * the finished run's job shows on the schedule's row.
     */
    @Test
    public void overviewShowsRunAfterAppWasAway() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        ActivityController<StartActivity> controller = launch();
        answerStartDialogs();
        StartActivity activity = controller.get();
        Schedule schedule = createImportSchedule(activity);
        controller.pause().stop().restart().start().resume();
        idle();

        fireAlarm(schedule.getId());

        ListView schedules = activity.findViewById(R.id.fragment_schedule_overview_listview);
        assertEquals(Job.STATUS.SUCCESS, ((Schedule) schedules.getAdapter().getItem(0)).getJob().getStatus());
    }

    /** The planned transfers' settings show what they stored: notifications turned off stay off. */
    @Test
    public void transferSettingsShowWhatTheyStore() throws Exception {
        StartActivity activity = start();
        activity.findViewById(R.id.fragment_dashboard_planned_transfer).performClick();
        idle();

        activity.findViewById(R.id.fragment_schedule_overview_settings).performClick();
        idle();
        CheckBox notifications = notificationsBox();
        assertTrue(notifications.isChecked());
        notifications.setChecked(false);
        answer(AlertDialog.BUTTON_NEUTRAL);
        activity.findViewById(R.id.fragment_schedule_overview_settings).performClick();
        idle();

        assertFalse(notificationsBox().isChecked());
    }

    /** A schedule named with two spaces in a row: the overview's row shows its name. */
    @Test
    public void overviewShowsNameWithDoubleSpace() throws Exception {
        StartActivity activity = start();
        openImportFinish(activity);
        setInterval(activity, 1);
        activity.<NameView>findViewById(R.id.view_name).setName("Team  feed");
        saveImportSchedule(activity);
        runStartedServices();

        ListView schedules = activity.findViewById(R.id.fragment_schedule_overview_listview);
        String row = texts(schedules.getChildAt(0));
        assertTrue(row, row.startsWith("Team feed\n"));
    }

    /** The latest dialog's box for notifications. */
    private CheckBox notificationsBox() {
        String text = app.getString(R.string.settings_schedule_notifications_text);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class,
                box -> text.equals(box.getText().toString()));
    }
}
