/*
 * Keeps one shared, cached list of the device's calendars and reloads it on a background thread
 * whenever a change is signalled, the first activity returns after more than 3 s in the
 * background, or a caller asks before anything is cached. register supplies the application
 * context and a Handler, so it must be called before any load; the Handler then carries each
 * finished load back to the registering thread. Each load first runs the account migrations on the
 * fetched list. It then hands the list to the one-shot callbacks queued by requestCalendars and to
 * every registered listener. register and release are reference-counted, and onActivityResumed and
 * onActivityPaused count the visible activities.
 */
package tk.beldavio.ical.tools.calendar;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.tasks.TaskChecker;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.icalimportexport.premium.R;

public class CalendarManager {

    private static final Logger log = LoggerFactory
            .getLogger(CalendarManager.class.getName());
    /**
     * Intent action that ChangeReceiver listens for; notifyChanged broadcasts it when no manager
     * instance exists.
     */
    public static String changeBroadcastAction = "calendarmanagerbroadcastnotifychange";
    /**
     * Set by getOrCreate and cleared by destroy, so getInstance returns null before creation and
     * after teardown.
     */
    private static CalendarManager instance;
    /**
     * Read once from the preferences at construction; true until the legacy local calendars have
     * been marked as migrated.
     */
    private boolean legacyCheckNeeded;
    private boolean migrateSyncEvents;
    /**
     * Long-lived listeners, told about every completed load; guarded by their own lock so adding
     * or removing does not wait on the manager's monitor.
     */
    private final List<CalendarsListener> listeners = new ArrayList<CalendarManager.CalendarsListener>();
    /**
     * Last delivered list; null until the first load finishes, which is how requestCalendars knows
     * it must trigger a load.
     */
    private List<AndroidCalendar> calendars;
    /**
     * True while a load thread is running; startLoadThread refuses to start a second one.
     */
    private boolean loading;
    private Handler handler;
    private Context context;
    /**
     * Set for every reload request and cleared when a load starts, so a request that arrives
     * mid-load leaves it true and causes a follow-up load.
     */
    private boolean dirty;
    private BroadcastReceiver changeReceiver;
    /**
     * Time of the last pause; onActivityResumed compares against it to tell a real return from the
     * background from switching between activities.
     */
    private static long lastBackgroundTime = 0;
    /**
     * Number of register calls not yet matched by release; only the first does the setup and only
     * the matching last release tears down.
     */
    private int setupCount = 0;
    private int activityCount = 0;

    /**
     * With a live manager the reload starts directly and any failure is only logged, never thrown
     * to the caller; without one the change goes out as a broadcast carrying
     * changeBroadcastAction.
     */
    public static synchronized void notifyChanged(Context context) {
        if (instance != null) {
            log.debug("Directly notifiying calendar manager.");
            try {
                instance.loadIfPermitted();
            } catch (Throwable th) {
                log.error("Manager loading failed…", th);
            }
        } else {
            log.debug("Sending broadcast.");
            context.sendBroadcast(new Intent(changeBroadcastAction));
        }
    }

    private CalendarManager(Context context) {
        this.legacyCheckNeeded = !Preferences.getInstance(context)
                .isLocalCalendarsMigrated();
        this.migrateSyncEvents = false;
    }

    /**
     * Creates the manager on first use; the result cannot load until register has set its context
     * and handler.
     */
    public static CalendarManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new CalendarManager(context);
        }
        return instance;
    }

    public static CalendarManager getInstance() {
        return instance;
    }

    /**
     * A callback that is already registered is not added a second time, so it is called once per
     * load.
     */
    public void addListener(CalendarsListener callback) {
        synchronized (listeners) {
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
    }

    public void removeListener(CalendarsListener callback) {
        synchronized (listeners) {
            listeners.remove(callback);
        }
    }

    /**
     * One-shot callbacks waiting for the next delivered list; as a stack they are answered in the
     * reverse of their request order.
     */
    private Stack<CalendarsListener> pendingCallbacks = new Stack<CalendarsListener>();

    /**
     * Only the first of several matching registrations sets up the manager. new Handler() binds to
     * the calling thread's Looper, so the thread must have one, and all load results are handled
     * on it. lastBackgroundTime is reset so that an activity resuming right after registration
     * does not start a second load.
     */
    public synchronized void register(Context context) {
        setupCount++;
        if (setupCount > 1) {
            return;
        }
        log.debug("Calendarmanager set up.");
        this.context = context.getApplicationContext();
        handler = new Handler();
        lastBackgroundTime = System.currentTimeMillis();
        loadIfPermitted();
        changeReceiver = new ChangeReceiver();
        this.context.registerReceiver(changeReceiver, new IntentFilter(
                changeBroadcastAction));
    }

    public synchronized void release() {
        destroy(false);
    }

    /**
     * Passing true tears down regardless of the count. Unregister errors are swallowed, for
     * example when the receiver was never registered with this context. Clearing instance makes
     * the next getOrCreate build a fresh manager.
     */
    public synchronized void destroy(boolean b) {
        setupCount--;
        if (setupCount == 0 || b) {
            log.debug("Calendarmanager destroyed. Forced: {}", b);
            if (changeReceiver != null) {
                try {
                    context.unregisterReceiver(changeReceiver);
                } catch (Exception e) {
                    // Do nothing
                }
                changeReceiver = null;
            }
            instance = null;
        }
    }

    /**
     * Reloads only when the first visible activity resumes and more than 3000 ms have passed since
     * the last pause. For example, a pause at t and a resume at t+2000 skips the reload, while a
     * resume at t+5000 triggers one.
     */
    public synchronized void onActivityResumed() {
        if (activityCount == 0) {
            if (System.currentTimeMillis() - lastBackgroundTime > 3000) {
                log.debug("Activity comming from background.");
                loadIfPermitted();
            }
        }
        activityCount++;
    }

    public synchronized void onActivityPaused() {
        activityCount--;
        lastBackgroundTime = System.currentTimeMillis();
    }

    /**
     * Needs WRITE_CALENDAR. Without it nothing is loaded, and queued callbacks stay pending until
     * a later permitted load.
     */
    private synchronized void loadIfPermitted() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
            dirty = true;
            startLoadThread();
        } else {
            log.error("No permission to calendars…");
        }
    }

    /**
     * A running load is not duplicated: when it finishes, handleLoadedCalendars sees dirty and
     * starts the next load. dirty is cleared before the thread starts so that changes arriving
     * during the load set it again.
     */
    private synchronized void startLoadThread() {
        if (loading || !dirty) {
            log.debug("Not loading anything. isloading: {}, isdirty: {}", loading,
                    dirty);
            return;
        }
        dirty = false;
        loading = true;
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                loadCalendars();
            }
        };
        loadThread.start();
    }

    /**
     * Runs on the load thread. The fetch and the migrations both happen here, and only the result
     * is posted to the handler. If the fetch or migrations throw, loading is reset but nothing is
     * delivered, so pending callbacks wait for the next successful load.
     */
    private void loadCalendars() {
        try {
            final List<AndroidCalendar> calendars = CalendarTools
                    .getCalendars(context);
            runMigrations(calendars);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null result from CalendarTools is replaced by an empty list, so callbacks
                    // always receive a non-null list.
                    loading = false;
                    if (calendars == null) {
                        log.error("Calendar list was null.");
                        handleLoadedCalendars(new ArrayList<AndroidCalendar>());
                    } else {
                        log.debug("Loaded calendars: {}", calendars.size());
                        handleLoadedCalendars(calendars);
                    }
                }
            });
        } catch (Exception e) {
            loading = false;
            log.error("Calendarloading failed.", e);
        }
    }

    /**
     * Wraps the listener so the panel is hidden and the listener called only while condition is
     * alive. The loading message is shown only when delivery is deferred; immediate delivery runs
     * the wrapper synchronously instead.
     */
    public synchronized boolean requestCalendarsWithProgress(
            final CalendarsListener listener, final LoadingPanel view,
            TaskChecker condition) {
        boolean requested = requestCalendars(new ViewCallback(view, listener,
                condition));
        if (requested) {
            view.showMessage(R.string.task_loading_calendars);
        }
        return requested;
    }

    /**
     * Returns true when the callback was queued for a later load, and false when it was already
     * answered synchronously with the cached list. With nothing cached it also requests a load. If
     * one is already running, the dirty flag makes a second load follow it.
     */
    public synchronized boolean requestCalendars(CalendarsListener callback) {
        boolean requested = false;
        if (calendars == null) {
            log.debug(
                    "Calendars are null… {}",
                    calendars == null);
            requested = true;
            pendingCallbacks.add(callback);
            loadIfPermitted();
        } else {
            if (loading) {
                log.debug("Currently in loading, hook will be called later.");
                requested = true;
                pendingCallbacks.add(callback);
            } else {
                log.debug("Returning calendars immediately.");
                callback.onCalendarsAvailable(calendars);
            }
        }
        return requested;
    }

    /**
     * Legacy account conversion runs before the sync-events change, on the same list that is later
     * delivered.
     */
    private void runMigrations(List<AndroidCalendar> calendars) {
        if (legacyCheckNeeded) {
            convertLegacyCalendars(calendars);
        }
        if (migrateSyncEvents) {
            migrateSyncEventsFlag(calendars);
        }
    }

    /**
     * For each calendar on the app's import/export account, sync_events and visible are set to 0
     * through a URI filtered to that calendar's account and id; the log records whether exactly
     * one row changed. The preference is marked as done even if an exception stopped the loop.
     */
    private void migrateSyncEventsFlag(List<AndroidCalendar> calendars) {
        try {
            for (AndroidCalendar calendar : calendars) {
                if (AndroidCalendar.isImportExportAccount(calendar.getAccountName(),
                        calendar.getAccountType())) {
                    Uri uri = CalendarUris.buildFilterUri(
                            AndroidCalendar.CONTENT_URI,
                            calendar.getAccountName(),
                            calendar.getAccountType());
                    ContentValues values = new ContentValues();
                    values.put(AndroidCalendar.SYNC_EVENTS_COLUMN, 0);
                    values.put(AndroidCalendar.VISIBLE_COLUMN, 0);
                    int updated = context
                            .getContentResolver()
                            .update(CalendarUris.appendId(uri, calendar.getId()),
                                            values, null, null);
                    log.info("Setting sync_events to 0 on: {} -> {}",
                            calendar.getDisplayName(), (updated == 1));
                }
            }
        } catch (Exception e) {
            log.error("Migrating calendars sync_events to 0 failed.", e);
        }
        // Reached after both a completed loop and a caught exception.
        Preferences.getInstance(context)
                .markLocalCalendarsSyncEventMigrated();
    }

    /**
     * Does nothing on the legacy API. Matches calendars whose account type is
     * AppConstants.localPackage and whose account name is "icalimportexport". The migrated flag is
     * stored only when the whole loop finishes without throwing.
     */
    private void convertLegacyCalendars(List<AndroidCalendar> calendars) {
        if (!AndroidCalendar.IS_LEGACY_API) {
            try {
                for (AndroidCalendar currentCalendar : calendars) {
                    if (currentCalendar.getAccountType().equals(
                            AppConstants.localPackage)
                            && currentCalendar.getAccountName().equals(
                            "icalimportexport")) {
                        log.info(
                                "Converting old legacy calendar: {} to use local type.",
                                currentCalendar.getDisplayName());
                        convertLegacyCalendar(currentCalendar, context);
                    }
                }
                // mark calendars as migrated.
                Preferences.getInstance(context)
                        .markLocalCalendarsMigrated();
            } catch (Exception e) {
                log.error("No calendar check was possible.");
            }
        }
    }

    /**
     * Moves one calendar to LOCAL_ACCOUNT_TYPE while keeping its account name. The update URI
     * carries the calendar id plus a filter for the new account. Failures are logged and not
     * rethrown, so the remaining calendars are still converted.
     */
    private void convertLegacyCalendar(AndroidCalendar calendar,
                                       Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(AndroidCalendar.ACCOUNT_NAME_COLUMN,
                    "icalimportexport");
            values.put(AndroidCalendar.ACCOUNT_TYPE_COLUMN,
                    AndroidCalendar.LOCAL_ACCOUNT_TYPE);
            Uri uri = CalendarUris.appendId(AndroidCalendar.CONTENT_URI,
                    calendar.getId());
            uri = CalendarUris.buildFilterUri(uri,
                    "icalimportexport",
                    AndroidCalendar.LOCAL_ACCOUNT_TYPE);
            int updated = context.getContentResolver().update(uri, values,
                    null, null);
            log.info("Converted old legacy calendar {}: {}",
                    calendar.getDisplayName(), updated);
        } catch (Exception e) {
            log.error("Conversion of legacy calendar failed.");
        }
    }

    /**
     * Runs on the handler thread. The list is cached first. If another reload was requested
     * meanwhile, delivery is held back so callbacks receive the newer list.
     */
    private synchronized void handleLoadedCalendars(List<AndroidCalendar> list) {
        calendars = list;
        if (dirty) {
            startLoadThread();
        } else {
            while (pendingCallbacks.size() > 0) {
                pendingCallbacks.pop().onCalendarsAvailable(list);
            }
            // Listeners are copied before being called, so a listener may add or remove listeners
            // from inside its callback without disturbing the iteration.
            List<CalendarsListener> snapshot;
            synchronized (listeners) {
                snapshot = new ArrayList<CalendarsListener>(listeners);
            }
            for (CalendarsListener callback : snapshot) {
                callback.onCalendarsAvailable(list);
            }
        }
    }

    public interface CalendarsListener {
        public void onCalendarsAvailable(List<AndroidCalendar> calendars);
    }

    private class ChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("Received calendar change.");
            loadIfPermitted();
        }
    }

    /**
     * Drops the result without hiding the panel when condition reports the task as no longer
     * alive.
     */
    private class ViewCallback implements CalendarsListener {
        public LoadingPanel view;
        public CalendarsListener callback;
        private TaskChecker condition;

        public ViewCallback(LoadingPanel view,
                            CalendarsListener callback, TaskChecker condition) {
            this.view = view;
            this.callback = callback;
            this.condition = condition;
        }

        @Override
        public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
            if (condition.isAlive()) {
                view.hide();
                callback.onCalendarsAvailable(calendars);
            }
        }

    }
}
