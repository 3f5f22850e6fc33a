package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Steps the planned-job tests share: a local calendar, a feed served on 127.0.0.1, an import
 * schedule made on its screens, and the alarm fired as the system fires it.
 */
abstract class ScheduleTestBase extends AppTestBase {

    /** 4 March 2024, 09:00 UTC. */
    protected static final long MARCH_4 = 1709542800000L;

    protected MockWebServer server;

    protected String feedUrl;

    protected long calendarId;

    @Before
    public void serveFeed() throws Exception {
        final byte[] feed = resource("/schedules/feed.ics");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "text/calendar").setBody(new Buffer().write(feed));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        feedUrl = "http://127.0.0.1:" + server.getPort() + "/feed.ics";
        calendarId = createCalendar("Planned");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Dashboard, planned imports, create: the feed's URL on the input screen, then every hour on
     * the finish screen, saved without a tag; the services that starts run.
     */
    protected Schedule createImportSchedule(StartActivity activity) throws Exception {
        openImportFinish(activity);
        setInterval(activity, 1);
        Schedule schedule = saveImportSchedule(activity);
        runStartedServices();
        return schedule;
    }

    /** Dashboard, planned imports, create, the feed's URL on the input screen: the finish screen. */
    protected void openImportFinish(StartActivity activity) {
        activity.findViewById(R.id.fragment_dashboard_planned_import).performClick();
        idle();
        activity.findViewById(R.id.fragment_schedule_overview_create).performClick();
        idle();
        chooseType(activity, CredentialInputAdapter.TYPE.WEB);
        ((EditText) activity.findViewById(R.id.view_input_internet_url)).setText(feedUrl);
        activity.findViewById(R.id.fragment_input_ok).performClick();
        idle();
    }

    /** Saves on the finish screen, going on without a tag; the schedule as stored. */
    protected Schedule saveImportSchedule(StartActivity activity) throws Exception {
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
        List<Schedule> schedules = Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.IMPORT, true);
        assertEquals(1, schedules.size());
        return schedules.get(0);
    }

    protected void setInterval(StartActivity activity, int hours) {
        ((Spinner) activity.findViewById(R.id.view_periodic_reminder_timeunit)).setSelection(2);
        ((EditText) activity.findViewById(R.id.view_periodic_reminder_time)).setText(Integer.toString(hours));
        idle();
    }

    /** The schedule's alarm: the one set for RunningMuini with the schedule's id. */
    protected ShadowAlarmManager.ScheduledAlarm alarmOf(long scheduleId) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && shadowOf(operation).getSavedIntent().getLongExtra("schedule", -1) == scheduleId) {
                return alarm;
            }
        }
        return null;
    }

    /** The system fires the alarm: its PendingIntent starts the service, which then runs. */
    protected void fireAlarm(long scheduleId) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(scheduleId);
        assertNotNull("no alarm for schedule " + scheduleId, alarm);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        runStartedServices();
    }

    /** The actions of the broadcasts sent so far, in order. */
    protected List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
