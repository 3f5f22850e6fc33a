package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.adapters.CredentialTypeListAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Steps the planned-job tests share: a local calendar, a feed served on 127.0.0.1, an import
 * schedule made on its screens, and the alarm fired as the system fires it.
 */
abstract class ScheduleTestBase extends AppTestBase {

    protected MockWebServer server;

    protected String feedUrl;

    protected long calendarId;

    /** The started app's activity, as start() left it. */
    protected ActivityController<StartActivity> controller;

    private int startId;

    @Before
    public void serveFeed() throws Exception {
        final String feed;
        try (InputStream in = getClass().getResourceAsStream("/schedules/feed.ics")) {
            feed = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "text/calendar").setBody(feed);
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

    /** A local calendar, made as CreateCalendarFragment makes it, and chosen. */
    protected long createCalendar(String name) {
        Uri uri = new AndroidCalendar.CalendarEditor().withDisplayName(name).withName(name)
                .withOwnerAccount("me@example.org").withVisible(true).withSyncEvents(true).insert(app);
        long id = Long.parseLong(uri.getLastPathSegment());
        Preferences.getInstance(app).setCalendarId(id);
        return id;
    }

    /**
     * Starts the app and answers its start-up dialogs (licence, changelog, disclaimer) with OK or
     * Accept, as a user does.
     */
    protected StartActivity start() throws Exception {
        controller = launch();
        StartActivity activity = controller.get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    String text = button == null ? "" : button.getText().toString();
                    if (text.equals(app.getString(android.R.string.ok)) || text.equals(app.getString(R.string.dialog_about_accept))) {
                        button.performClick();
                        break;
                    }
                }
            }
        }
        idle();
        return activity;
    }

    /**
     * Dashboard, planned imports, create: the feed's URL on the input screen, then an interval of
     * the given hours on the finish screen, saved without a tag.
     */
    protected Schedule createImportSchedule(StartActivity activity, int hours) {
        openImportFinish(activity);
        setInterval(activity, hours);
        return saveImportSchedule(activity);
    }

    /** Dashboard, planned imports, create, the feed's URL on the input screen: the finish screen. */
    protected void openImportFinish(StartActivity activity) {
        activity.findViewById(R.id.fragment_dashboard_planned_import).performClick();
        idle();
        activity.findViewById(R.id.fragment_schedule_overview_create).performClick();
        idle();
        Spinner types = activity.findViewById(R.id.view_favorite_internet_protocol_group);
        types.setSelection(((CredentialTypeListAdapter) types.getAdapter()).positionOf(CredentialInputAdapter.TYPE.WEB));
        idle();
        ((EditText) activity.findViewById(R.id.view_input_internet_url)).setText(feedUrl);
        activity.findViewById(R.id.fragment_input_ok).performClick();
        idle();
    }

    /** Saves on the finish screen, going on without a tag; the schedule as stored. */
    protected Schedule saveImportSchedule(StartActivity activity) {
        activity.findViewById(R.id.fragment_finish_import_schedule_save_button).performClick();
        idle();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        List<Schedule> schedules = Database.getInstance(app).getSchedulesOfType(Schedule.TYPE.IMPORT, true);
        assertEquals(1, schedules.size());
        return schedules.get(0);
    }

    protected void setInterval(StartActivity activity, int hours) {
        ((Spinner) activity.findViewById(R.id.view_periodic_reminder_timeunit)).setSelection(2);
        ((EditText) activity.findViewById(R.id.view_periodic_reminder_time)).setText(Integer.toString(hours));
        idle();
    }

    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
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
        runServices();
    }

    /**
     * Runs the services the app started as runStartedServices does, but while an IntentService
     * handles its intent on its own thread the main thread keeps delivering broadcasts, as on a
     * phone: a planned run waits on the calendar lock's broadcasts.
     */
    protected void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                while (!shadowOf(looper).isIdle()) {
                    idle();
                }
            }
            idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
            }
        }
    }

    /** The notification shown for a schedule: its id is the schedule's. */
    protected Notification notificationOf(long scheduleId) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification((int) scheduleId);
    }

    /** The actions of the broadcasts sent so far, in order. */
    protected List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** An event the phone's calendar holds: 4 March 2024, 09:00 to 10:00 UTC. */
    protected void insertEvent(long calendarId, String title) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, 1709542800000L);
        event.put(CalendarContract.Events.DTEND, 1709546400000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** Titles of the events in the calendar, sorted. */
    protected List<String> titles(long calendarId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title"},
                "calendar_id=? AND deleted=0", new String[]{Long.toString(calendarId)}, "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }
}
