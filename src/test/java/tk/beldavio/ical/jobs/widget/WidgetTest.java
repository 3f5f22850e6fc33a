/*
 * Drives the StartWidget home-screen widget as the launcher would: addWidget binds WIDGET_ID,
 * fills in ConfigureWidgetActivity like a user and then sends the options-change broadcast itself.
 * Tests click the widget's start, more and configure views and run the services those clicks
 * start. They then check the rendered widget through widgetView and widgetText, the schedule's
 * jobs in Database, and the requests that reached MockWebServer. The setup method creates the
 * server and importSchedule points each schedule at its /feed.ics. A test that expects a fetch
 * enqueues the feed before tapping start; tests that expect none enqueue nothing and check that
 * the request count stays at zero. The required order is importSchedule, addWidget, then taps.
 */
package tk.beldavio.ical.jobs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.TransparentEventDisplayActivity;
import tk.beldavio.ical.TransparentMoreActivity;
import tk.beldavio.ical.TransparentStatusActivity;
import tk.beldavio.ical.fragments.schedule.OneScheduleFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.ical.widget.ConfigureWidgetActivity;
import tk.beldavio.ical.widget.ModifyWidgetActivity;
import tk.beldavio.ical.widget.StartWidget;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The home-screen widget as the launcher and AppWidgetManager drive it: a widget id bound to
 * StartWidget, its configure screen, its buttons' PendingIntents, and the job signals.
 */
public class WidgetTest extends AppTestBase {

    /**
     * The one widget id all helpers share: it is bound in addWidget, passed to the configure
     * screens as EXTRA_APPWIDGET_ID, and read back through WidgetInfo.loadById and getViewFor.
     */
    private static final int WIDGET_ID = 7;

    /**
     * Serves only what a test enqueues, one response per enqueue.
     */
    private MockWebServer server;
    private AppWidgetManager widgets;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // Port 0 picks a free port; importSchedule builds the feed address from server.url, so no
        // test needs to know the port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Under Robolectric this manager is shadowed: shadowOf(widgets) binds ids and returns the
        // views drawn from the widget's RemoteViews.
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Adding the widget: configure shows the schedule, saving returns the id, the widget shows title and status. */
    @Test
    public void configuredWidgetShowsTitleAndStatus() throws Exception {
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);

        addWidget("Team feed", schedule);

        // loadById reads what the configure screen stored for WIDGET_ID; the theme is THEME_LIGHT
        // because addWidget clicks the light button.
        WidgetInfo info = WidgetInfo.loadById(Preferences.getInstance(app), WIDGET_ID);
        assertEquals(schedule.getId(), info.getScheduleId());
        assertEquals(WidgetInfo.THEME_LIGHT, info.getTheme());
        assertEquals("Team feed", widgetText(R.id.widget_small_title));
        // Only the end of the status text is checked, so whatever comes before the status string
        // is left free.
        assertTrue(widgetText(R.id.widget_small_text).endsWith(app.getString(R.string.widget_start_not_started)));
        assertEquals(View.VISIBLE, widgetView(R.id.widget_small_button_container).getVisibility());
        // With a valid schedule the start controls show and the configure button is gone;
        // startOfDeletedScheduleAsksToConfigureAgain expects the reverse.
        assertEquals(View.GONE, widgetView(R.id.widget_small_configure).getVisibility());
    }

    /** Saving with nothing chosen: a hint, no widget stored, the screen stays open. */
    @Test
    public void configureWithNothingChosenIsRefused() throws Exception {
        importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        // A name is set but no list item is clicked, so nothing is chosen when save is pressed.
        ConfigureWidgetActivity configure = openConfigure(ConfigureWidgetActivity.class, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.<NameView>findViewById(R.id.view_name).setName("Nothing");

        configure.findViewById(R.id.activity_configure_widget_save).performClick();

        assertEquals(app.getString(R.string.activity_configure_widget_no_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(configure.isFinishing());
        // Null from loadById means that no widget settings were stored for WIDGET_ID.
        assertNull(WidgetInfo.loadById(Preferences.getInstance(app), WIDGET_ID));
    }

    /** The start button, store paid: the schedule fetches the feed, inserts its events and the widget reports success. */
    @Test
    public void startButtonRunsSchedule() throws Exception {
        // Without this call the LicenseChecker stub answers NOT_LICENSED, which is the case
        // startButtonUnlicensedEndsInLicenseException relies on.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);
        // The body is enqueued before the tap, so the run's single fetch gets the feed.
        server.enqueue(new MockResponse().setBody(feed()));

        tapStart();
        // The text is read before any service runs, so "running" is set by the tap itself.
        assertEquals(app.getString(R.string.widget_start_running), widgetText(R.id.widget_small_text));
        runStartedServices();

        assertEquals("/feed.ics", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The events land in the calendar that importSchedule created for this schedule.
        assertEquals(2, eventCount(schedule.getCalendarId()));
        assertEquals(Job.STATUS.SUCCESS, Database.getInstance(app).getLastJob(schedule.getId()).getStatus());
        assertTrue(widgetText(R.id.widget_small_text).endsWith(app.getString(R.string.widget_start_success)));
    }

    /**
     * The start button while the store answers unpaid: the run ends in LicenseException and the
     * widget reports it. A second tap while it shows "running" starts nothing more.
     */
    @Test
    public void startButtonUnlicensedEndsInLicenseException() throws Exception {
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);

        tapStart();
        // The second tap comes while the widget shows "running"; the single job counted below
        // shows it started nothing more.
        tapStart();
        runStartedServices();

        // No request: the run stops at the license check before fetching.
        assertEquals(0, server.getRequestCount());
        assertEquals(0, eventCount(schedule.getCalendarId()));
        assertEquals(1, Database.getInstance(app).getJobs(schedule.getId()).size());
        Job job = Database.getInstance(app).getLastJob(schedule.getId());
        assertEquals(Job.STATUS.FAILED, job.getStatus());
        // The job keeps the license_invalid text as its exception string.
        assertEquals(app.getString(R.string.license_invalid), job.getExceptionString());
        assertTrue(widgetText(R.id.widget_small_text).endsWith(app.getString(R.string.widget_error)));
    }

    /**
     * A schedule bound to Wi-Fi started on a mobile connection: JobService's signals show it waiting,
     * and after the launcher refreshes the widget JOB_SERVICE_STATUS_UPDATE shows it waiting again.
     */
    @Test
    public void statusFollowsSignals() throws Exception {
        // Bound to WLAN, so on the test's mobile connection the run waits instead of fetching.
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.WLAN);
        addWidget("Team feed", schedule);

        tapStart();
        runStartedServices();
        String waiting = app.getString(R.string.signal_wrong_network);
        assertTrue(widgetText(R.id.widget_small_text).endsWith(waiting));

        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, StartWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID});
        // The broadcast goes straight to StartWidget as a launcher refresh would; the provider
        // redraws with the initialize text, and the services run afterwards bring the waiting
        // status back.
        app.sendBroadcast(update);
        idle();
        assertEquals(app.getString(R.string.widget_start_initialize), widgetText(R.id.widget_small_text));
        runStartedServices();

        assertTrue(widgetText(R.id.widget_small_text).endsWith(waiting));
        // Waiting for Wi-Fi, the schedule never fetched.
        assertEquals(0, server.getRequestCount());
    }

    /** The schedule deleted in the app: the start reports it gone, and the widget offers only its configure button. */
    @Test
    public void startOfDeletedScheduleAsksToConfigureAgain() throws Exception {
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);
        // The schedule is deleted after the widget was stored, so the widget still holds the id of
        // a schedule that no longer exists.
        Database.getInstance(app).deleteSchedule(schedule);

        tapStart();
        runStartedServices();

        assertEquals(app.getString(R.string.widget_invalid_message), widgetText(R.id.widget_small_text));
        // shown checks the parents too, since the start button itself may be VISIBLE inside a
        // hidden container.
        assertFalse(shown(widgetView(R.id.widget_small_start)));
        assertTrue(shown(widgetView(R.id.widget_small_configure)));
        widgetView(R.id.widget_small_configure).performClick();
        // Clicking configure is expected to start ModifyWidgetActivity, which startNextActivity
        // takes up.
        startNextActivity(ModifyWidgetActivity.class);
    }

    /** More, then status: the widget's jobs; a job opens its events. */
    @Test
    public void moreOpensStatusAndEvents() throws Exception {
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        // Set before importSchedule, which reads this preference while building the schedule.
        Preferences.getInstance(app).setStoreOverviewPlannedImport(true);
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);
        server.enqueue(new MockResponse().setBody(feed()));
        tapStart();
        runStartedServices();

        TransparentMoreActivity more = openMore();
        more.findViewById(R.id.activity_transparent_more_status).performClick();
        TransparentStatusActivity status = startNextActivity(TransparentStatusActivity.class);
        ListView jobs = status.findViewById(R.id.activity_transparent_status_listview);
        // One tap started one run, so the status list holds one job.
        assertEquals(1, jobs.getAdapter().getCount());

        shadowOf(jobs).performItemClick(0);
        TransparentEventDisplayActivity events = startNextActivity(TransparentEventDisplayActivity.class);
        // texts gathers the text shown in the event screen; Standup and Review are the events in
        // the served feed.
        String shown = texts(events.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Standup") && shown.contains("Review"));
    }

    /** More, then configure: the widget's settings open for editing; a new title is saved over them. */
    @Test
    public void moreOpensConfigure() throws Exception {
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);

        TransparentMoreActivity more = openMore();
        more.findViewById(R.id.activity_transparent_more_configure).performClick();
        ModifyWidgetActivity modify = startNextActivity(ModifyWidgetActivity.class);
        NameView name = modify.findViewById(R.id.view_name);
        assertEquals("Team feed", name.getName());

        name.setName("Renamed feed");
        modify.findViewById(R.id.activity_configure_widget_save).performClick();
        // The result is checked first; the options-change broadcast and the services that follow
        // then redraw the widget with the new title.
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        systemSendsOptionsChanged();
        runStartedServices();
        assertEquals("Renamed feed", widgetText(R.id.widget_small_title));
        // Renaming keeps the widget bound to the same schedule.
        assertEquals(schedule.getId(), WidgetInfo.loadById(Preferences.getInstance(app), WIDGET_ID).getScheduleId());
    }

    /** More, then open in app: StartActivity rebuilds the schedule list with the schedule on top. */
    @Test
    public void moreOpensScheduleInApp() throws Exception {
        Schedule schedule = importSchedule(NetworkTypeWidget.NETWORK_TYPE.ALL);
        addWidget("Team feed", schedule);

        TransparentMoreActivity more = openMore();
        more.findViewById(R.id.activity_transparent_more_open_in_app).performClick();
        StartActivity start = startNextActivity(StartActivity.class);

        runStartedServices();
        // The start screen's dialogs are answered before the fragment is checked, since they come
        // up after the services run.
        answerStartDialogs();

        assertTrue(currentFragment(start) instanceof OneScheduleFragment);
        String shown = texts(start.getWindow().getDecorView());
        // The schedule's name is the one importSchedule gave it, "Team feed schedule".
        assertTrue(shown, shown.contains(schedule.getName()));
    }

    /** A CalDAV account named with two spaces in a row: the configure screen lists it by that name. */
    @Test
    public void configureListsAccountNamedWithDoubleSpace() throws Exception {
        Bundle data = new Bundle();
        data.putString("name", "Team  work");
        // The account type is AppConstants.packagePrefix, and the display name travels in the
        // account's user data under "name".
        AccountManager.get(app).addAccountExplicitly(new Account("alice@example.org", AppConstants.packagePrefix), "secret", data);

        ConfigureWidgetActivity configure = openConfigure(ConfigureWidgetActivity.class, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);

        // No schedule is stored in this test, so the account is expected in the first row.
        String row = texts(configure.<ListView>findViewById(R.id.activity_configure_widget_listview).getChildAt(0));
        // The stored name has two spaces, yet the row is expected to read it with one, then a line
        // break and the account name.
        assertTrue(row, row.contains("Team work\nalice@example.org"));
    }

    // --- the launcher, the widget host and the schedule --------------------------------------

    /** An import schedule of the feed on the server into a new local calendar, stored as the schedule screen stores it. */
    private Schedule importSchedule(NetworkTypeWidget.NETWORK_TYPE network) throws Exception {
        Preferences preferences = Preferences.getInstance(app);
        // The four flags are copied from the current preferences in this order, as the schedule
        // screen does; a test that changes a preference must do so before calling this method.
        Schedule schedule = new Schedule(preferences.isNotifications(), preferences.isErrorNotifications(),
                preferences.isIgnore404(), preferences.isStoreOverviewPlannedImport());
        schedule.setConfiguration(new ImportConfiguration());
        // The address comes from server.url, so it carries the port picked at start; the remaining
        // three arguments are null.
        schedule.setAdapter(new CredentialInputAdapter(new Resource(new URL(server.url("/feed.ics").toString())), null, null, null));
        schedule.setType(Schedule.TYPE.IMPORT);
        schedule.setCalendarId(addCalendar("Team"));
        schedule.setReminders(null);
        // 24 * 3600000 ms is 86,400,000 ms, one day, the same value as AlarmManager.INTERVAL_DAY.
        schedule.setInterval(Interval.forInterval(24 * 3600000L));
        schedule.setNetworkType(network);
        schedule.setName("Team feed schedule");
        // The stored schedule is returned, so callers get its database id.
        return Database.getInstance(app).saveSchedule(schedule);
    }

    /**
     * The launcher binds WIDGET_ID to StartWidget and opens its configure screen; the user picks
     * the schedule, names the widget, chooses light and saves; the widget host then hands the
     * options change to the provider.
     */
    private void addWidget(String title, Schedule schedule) throws Exception {
        // Binding comes first: getViewFor and getAppWidgetOptions have no widget for WIDGET_ID
        // until then.
        shadowOf(widgets).bindAppWidgetId(WIDGET_ID, new ComponentName(app, StartWidget.class));
        ConfigureWidgetActivity configure = openConfigure(ConfigureWidgetActivity.class, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);

        ListView list = configure.findViewById(R.id.activity_configure_widget_listview);
        // Every item whose schedule id matches is clicked, with no break; if none matches, nothing
        // is chosen and the save below is refused, so the assertions that follow fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Schedule && ((Schedule) item).getId() == schedule.getId()) {
                shadowOf(list).performItemClick(i);
            }
        }
        configure.<NameView>findViewById(R.id.view_name).setName(title);
        configure.findViewById(R.id.activity_configure_widget_theme_light).performClick();
        configure.findViewById(R.id.activity_configure_widget_save).performClick();

        // The launcher reads EXTRA_APPWIDGET_ID from the result intent, so the id must come back
        // with RESULT_OK.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(WIDGET_ID, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The options-change broadcast is delivered here by hand, and the services it starts are
        // run, so the widget is drawn before the caller reads it.
        systemSendsOptionsChanged();
        runStartedServices();
    }

    private <T extends ConfigureWidgetActivity> T openConfigure(Class<T> type, String action) {
        // setClass selects the screen to test, and the extra tells it which widget it configures.
        Intent intent = new Intent(action).setClass(app, type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        // setup runs the activity through create, start and resume; idle then runs work that was
        // posted to the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** What the widget host sends the provider after updateAppWidgetOptions. */
    private void systemSendsOptionsChanged() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, StartWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, widgets.getAppWidgetOptions(WIDGET_ID)));
        idle();
    }

    private TransparentMoreActivity openMore() {
        widgetView(R.id.widget_small_more).performClick();
        return startNextActivity(TransparentMoreActivity.class);
    }

    private void tapStart() {
        widgetView(R.id.widget_small_start).performClick();
        // idle runs the work the click posted before the caller checks the widget.
        idle();
    }

    private View widgetView(int id) {
        // getViewFor inflates the widget's latest RemoteViews, so each call sees the current
        // state.
        return shadowOf(widgets).getViewFor(WIDGET_ID).findViewById(id);
    }

    /** Visible on the home screen: the view and all its parents in the widget. */
    private static boolean shown(View view) {
        // The walk stops at the first parent that is not a View, the root of the widget's
        // hierarchy.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private String widgetText(int id) {
        // An id whose view is not a TextView makes the cast throw ClassCastException.
        return ((TextView) widgetView(id)).getText().toString();
    }

    private static Buffer feed() throws IOException {
        // A fresh Buffer on each call, because a response drains its body when sent.
        return new Buffer().write(resource("/widget/feed.ics"));
    }
}
