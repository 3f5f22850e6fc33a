package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import host.calendar.CalendarProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.adapters.CredentialTypeListAdapter;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/**
 * The host's part for the tests and the start: the calendar provider stand-in registered, the
 * permissions the app asks for granted, an ANDROID_ID set; and helpers that launch StartActivity,
 * let background work finish and run the services the app started, as the phone would. Then what
 * the tests of several jobs do alike: the user's answers to dialogs and steps on shared screens,
 * the calendar provider's rows, notifications and the views' texts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Code of these packages on a thread other than the test's means the app is still working. */
    private static final String[] APP_PACKAGES = {"tk.beldavio.", "de.ralrenor.", "yuku."};

    /**
     * The app's singletons that hold a context or what was read through it. Each test is a new
     * process of the app, as on a phone: these start empty again.
     */
    private static final String[][] SINGLETONS = {
            {"tk.beldavio.ical.model.BasePreferences", "instance"},
            {"tk.beldavio.ical.model.Database", "instance"},
            {"tk.beldavio.ical.tools.calendar.CalendarManager", "instance"},
            {"tk.beldavio.ical.tools.checks.EncryptionManager", "instance"},
            {"tk.beldavio.ical.rest.RestModelProvider", "instance"},
            {"tk.beldavio.ical.sync.SyncService", "syncAdapter"},
            {"tk.beldavio.android.utils.logging.AndroidLogger", "logFile"}};

    protected Application app;

    private int startId;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a0c1d9b2e4a57");
    }

    /**
     * The phone's document UI (the Storage Access Framework's picker): it opens and creates
     * documents and picks folder trees, so the app offers its document sources and targets.
     */
    @Before
    public void installDocumentsUi() throws Exception {
        android.content.pm.PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.ComponentName documentsUi =
                new android.content.ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(packageManager).addActivityIfNotPresent(documentsUi);
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT}) {
            android.content.IntentFilter filter = android.content.IntentFilter.create(action, "*/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            shadowOf(packageManager).addIntentFilterForActivity(documentsUi, filter);
        }
        android.content.IntentFilter tree = new android.content.IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(documentsUi, tree);
    }

    @After
    public void endProcess() throws Exception {
        LicenseChecker.setTestAnswer(Policy.NOT_LICENSED);
        LicenseController.resetInstance();
        AndroidLogger.closeWriter();
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
    }

    /**
     * Starts StartActivity as the phone's launcher does and lets its start-up, and the services it
     * starts, run to the end.
     */
    protected ActivityController<StartActivity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        idle();
        runStartedServices();
        return controller;
    }

    /**
     * Runs the main looper until no other thread runs the app's code any more and nothing is left
     * to post back (checked twice, 50 ms apart).
     */
    protected void idle() {
        long deadline = System.currentTimeMillis() + 120000;
        int quiet = 0;
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            String busy = busyAppThread();
            quiet = busy != null ? 0 : quiet + 1;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app's work did not end within 120 s: " + busy);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name of a thread, other than the test's, that runs the app's code; or null. */
    private static String busyAppThread() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                for (String appPackage : APP_PACKAGES) {
                    if (frame.getClassName().startsWith(appPackage)) {
                        return entry.getKey().getName() + " at " + frame;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs each service the app started, as the system does: created, given its start command
     * (an IntentService handles the intent on its own thread), and destroyed when it stopped
     * itself. Services they start in turn run too.
     */
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                // The main looper keeps running meanwhile: the service's thread may wait for it
                // (broadcasts to its receivers, as the calendar Locker's).
                while (!shadowOf(looper).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            }
            idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
            }
        }
    }

    /** The fragment StartActivity shows now. */
    protected CalendarFragment currentFragment(StartActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getContentFragment();
    }

    /** Starts the app as launch() does and answers its start-up dialogs as the user does. */
    protected StartActivity start() throws Exception {
        StartActivity activity = launch().get();
        answerStartDialogs();
        return activity;
    }

    /** The start-up dialogs (licence, changes, disclaimer): accepts the disclaimer and closes the rest. */
    protected void answerStartDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            } else if (app.getString(R.string.dialog_about_title).equals(title(dialog))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.dismiss();
            }
        }
        idle();
    }

    /** Starts the activity the app asked for last, as the system does. */
    protected <T extends Activity> T startNextActivity(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // --- dialogs ---------------------------------------------------------------------------------

    /** The alert dialogs shown so far with this title, open or closed, in the order shown. */
    protected List<AlertDialog> dialogsTitled(int title) {
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (app.getString(title).equals(title(dialog))) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    /** The latest dialog showing with this title, or null. */
    protected AlertDialog dialog(int title) {
        List<AlertDialog> dialogs = dialogsTitled(title);
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The dialog shown last; it shows still. */
    protected static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the dialog shown last is closed", dialog.isShowing());
        return dialog;
    }

    /**
     * Runs the main looper until a dialog with this title shows (for 20 s at most), while the
     * app's background thread waits for the user's answer to it.
     */
    protected AlertDialog awaitDialog(int title) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        AlertDialog dialog;
        while ((dialog = dialog(title)) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("No dialog showing: " + app.getString(title), dialog);
        return dialog;
    }

    /** Presses a button of the dialog, as the user does. */
    protected void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses a button of the latest dialog showing with this title. */
    protected void press(int title, int button) throws Exception {
        AlertDialog dialog = dialog(title);
        assertNotNull("No dialog showing: " + app.getString(title), dialog);
        press(dialog, button);
    }

    /** Presses a button of the dialog shown last. */
    protected void answer(int button) throws Exception {
        press(latestDialog(), button);
    }

    /** The dialog's title, or null. */
    protected static String title(Dialog dialog) {
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The dialog's message; an error dialog holds it in its own text view. */
    protected static String message(Dialog dialog) {
        TextView error = dialog.findViewById(R.id.dialog_error_text);
        TextView message = error != null ? error : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Picks the calendar in the calendar chooser, the dialog shown last. */
    protected void pickCalendar(long calendarId) {
        ListView calendars = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_calendars_listview);
        for (int i = 0; i < calendars.getAdapter().getCount(); i++) {
            Object item = calendars.getAdapter().getItem(i);
            if (item instanceof AndroidCalendar && ((AndroidCalendar) item).getId() == calendarId) {
                calendars.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    // --- the location screens --------------------------------------------------------------------

    /** Picks the kind of location in the screen's type list. */
    protected void chooseType(Activity activity, CredentialInputAdapter.TYPE type) {
        Spinner types = activity.findViewById(R.id.view_favorite_internet_protocol_group);
        types.setSelection(((CredentialTypeListAdapter) types.getAdapter()).positionOf(type));
        idle();
        assertEquals(type, types.getSelectedItem());
    }

    /** A local file as the target: no time stamp in its name, this folder and this file name. */
    protected void chooseFileTarget(Activity activity, File folder, String name) {
        chooseType(activity, CredentialInputAdapter.TYPE.FILE);
        ((Checkable) activity.findViewById(R.id.view_favorite_internet_useautotimestamp)).setChecked(false);
        ((TextView) activity.findViewById(R.id.view_input_internet_url_sd)).setText(folder.getPath());
        ((TextView) activity.findViewById(R.id.view_internet_favorite_filename_sd)).setText(name);
    }

    // --- the calendar provider's rows ------------------------------------------------------------

    /** A local calendar of the app's account, made as CreateCalendarFragment makes it; its id. */
    protected long addCalendar(String name) {
        Uri uri = new AndroidCalendar.CalendarEditor().withDisplayName(name).withName(name)
                .withOwnerAccount("me@example.org").withVisible(true).withSyncEvents(true).insert(app);
        return ContentUris.parseId(uri);
    }

    /** A local calendar as addCalendar makes it, chosen as the app's calendar; its id. */
    protected long createCalendar(String name) {
        long id = addCalendar(name);
        Preferences.getInstance(app).setCalendarId(id);
        return id;
    }

    /** An event of one hour from start (UTC millis), as the phone's calendar app adds it; its id. */
    protected long insertEvent(long calendarId, String title, long start) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /** Titles of the calendar's events that are not deleted, sorted. */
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

    /** How many event rows the calendar holds, deleted ones too. */
    protected int eventCount(long calendarId) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{Long.toString(calendarId)}, null)) {
            return cursor.getCount();
        }
    }

    // --- notifications, views, resources ---------------------------------------------------------

    /** The notifications showing. */
    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification shown with this id; fails if there is none. */
    protected Notification notification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertNotNull("No notification " + id, notification);
        return notification;
    }

    /** The texts the view shows, one a line. */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The first view of this type in the tree that passes the test, or null. */
    protected static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A file of src/test/resources, by its path there. */
    protected static byte[] resource(String path) throws IOException {
        try (InputStream in = AppTestBase.class.getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }
}
