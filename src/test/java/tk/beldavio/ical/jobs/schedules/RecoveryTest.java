package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Checkable;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

/** The planned jobs' alarms come back after the system dropped them. */
public class RecoveryTest extends ScheduleTestBase {

    /**
     * Turning "retrigger planned operations" on in the settings sets the dropped alarm of each
     * schedule again, and a daily alarm that does so from then on.
     */
    @Test
    public void retriggerRearmsSchedules() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        dropAlarm(schedule.getId());
        activity.onBackPressed();
        idle();

        activity.findViewById(R.id.fragment_dashboard_settings).performClick();
        idle();
        ((Checkable) activity.findViewById(R.id.fragment_settings_retrigger_planned_operations)).setChecked(true);
        idle();
        runStartedServices();

        assertNotNull(alarmOf(schedule.getId()));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if ("retriggerAll".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                daily = alarm;
            }
        }
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
    }

    /**
     * The phone was restarted since the app last noticed a boot, and the restart dropped the
     * alarms: at the app's next start the missed boot is noticed and the schedule's alarm is set
     * again.
     */
    @Test
    public void missedBootRearmsSchedules() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        dropAlarm(schedule.getId());
        Preferences.getInstance(app).setLastBoot(System.currentTimeMillis() - 3600000L);

        launch();
        runStartedServices();

        assertNotNull(alarmOf(schedule.getId()));
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void dropAlarm(long scheduleId) {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarmOf(scheduleId).operation);
        assertNull(alarmOf(scheduleId));
    }
}
