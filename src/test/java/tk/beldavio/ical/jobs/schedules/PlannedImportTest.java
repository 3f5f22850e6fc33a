package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.schedule.OneScheduleFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

/** A planned import from a feed on 127.0.0.1, every hour. */
public class PlannedImportTest extends ScheduleTestBase {

    /**
     * Made on its screens, the schedule's alarm is set, due now; when it fires the feed's events land, the
     * run is kept as a job that the schedule's history lists, its notification is shown, its
     * signals are sent and the next run is set an hour on.
     */
    @Test
    public void importRunsWhenItsAlarmFires() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(schedule.getId());
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Never run, it is due now: the next run its row shows is the alarm's, less the 30 s the service adds.
        assertTrue(alarm.getTriggerAtMs() - schedule.getNextRunTime() <= 30000L);

        fireAlarm(schedule.getId());

        assertEquals(Arrays.asList("Review", "Standup"), titles(calendarId));
        List<Job> jobs = Database.getInstance(app).getJobs(schedule.getId());
        assertEquals(1, jobs.size());
        assertEquals(Job.STATUS.SUCCESS, jobs.get(0).getStatus());
        assertEquals(2, jobs.get(0).getSuccess());
        Notification notification = notification((int) schedule.getId());
        assertEquals("Planned", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_schedule_import_success),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> signals = broadcastActions();
        assertTrue(signals.contains("tk.beldavio.icalimportexport.SCHEDULE_STARTED"));
        assertTrue(signals.contains("tk.beldavio.icalimportexport.SCHEDULE_FINISHED"));
        long nextRun = alarmOf(schedule.getId()).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(nextRun > 59 * 60000L && nextRun <= 60 * 60000L);

        ListView schedules = activity.findViewById(R.id.fragment_schedule_overview_listview);
        schedules.performItemClick(null, 0, 0);
        idle();
        assertTrue(currentFragment(activity) instanceof OneScheduleFragment);
        ListView history = activity.findViewById(R.id.fragment_one_schedule_recent_list);
        assertEquals(jobs.get(0).getId(), ((Job) history.getAdapter().getItem(0)).getId());
    }

    /**
     * With the store answering unpaid, the schedule can be made but its run is refused: nothing
     * lands, the job keeps the licence error and the notification tells of the failed import.
     */
    @Test
    public void unpaidRunEndsInLicenceError() throws Exception {
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);

        fireAlarm(schedule.getId());

        assertEquals(Arrays.<String>asList(), titles(calendarId));
        List<Job> jobs = Database.getInstance(app).getJobs(schedule.getId());
        assertEquals(1, jobs.size());
        assertEquals(app.getString(R.string.license_invalid), jobs.get(0).getExceptionString());
        Notification notification = notification((int) schedule.getId());
        assertEquals(app.getString(R.string.notification_schedule_import_some_failed),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Pulled down on the schedule's history, the schedule runs now: its events land, its job is listed. */
    @Test
    public void pullToRefreshRunsNow() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        ((ListView) activity.findViewById(R.id.fragment_schedule_overview_listview)).performItemClick(null, 0, 0);
        idle();

        SwipeRefreshLayout refresh = activity.findViewById(R.id.fragment_one_schedule_progress);
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        idle();
        runStartedServices();

        assertEquals(Arrays.asList("Review", "Standup"), titles(calendarId));
        List<Job> jobs = Database.getInstance(app).getJobs(schedule.getId());
        assertEquals(1, jobs.size());
        ListView history = activity.findViewById(R.id.fragment_one_schedule_recent_list);
        assertEquals(jobs.get(0).getId(), ((Job) history.getAdapter().getItem(0)).getId());
    }

    /**
     * With the server down the run backs off: no job, a backoff signal, and the next try set one
     * minute on; when that fails too, four minutes on.
     */
    @Test
    public void failedRunBacksOff() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        StartActivity activity = start();
        Schedule schedule = createImportSchedule(activity);
        server.shutdown();

        fireAlarm(schedule.getId());

        assertTrue(broadcastActions().contains("tk.beldavio.icalimportexport.SCHEDULE_FAILED_BACKOFF"));
        assertEquals(0, Database.getInstance(app).getJobs(schedule.getId()).size());
        long retry = alarmOf(schedule.getId()).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(retry > 50000L && retry <= 60000L);

        fireAlarm(schedule.getId());

        retry = alarmOf(schedule.getId()).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(retry > 230000L && retry <= 240000L);
    }
}
