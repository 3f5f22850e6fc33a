package tk.beldavio.ical;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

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

import java.util.Map;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.licensing.LicenseController;

/**
 * The host's part for the tests and the start: the calendar provider stand-in registered, the
 * permissions the app asks for granted, an ANDROID_ID set; and helpers that launch StartActivity,
 * let background work finish and run the services the app started, as the phone would.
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
}
