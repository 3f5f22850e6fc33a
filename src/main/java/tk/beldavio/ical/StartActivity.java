/*
 * Entry activity that, on every launch and every new intent, optionally empties the fragment back
 * stack and then runs a BootinUpTask whose isReady callback picks one of three paths: rebuild a
 * fragment stack carried in the intent, open InputFragment for a stored account after a
 * license-dependent choice, or just load calendars. Calendar loading goes through the lifecycle
 * tracker, resolves the preferred calendar id from Preferences, refreshes the content fragment and
 * then runs an optional Callback. Permission results with code 200 go back to the same
 * BootinUpTask, and activity results either finish the activity, import migrated settings or fall
 * through to the base class.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import tk.beldavio.android.deprecatedutils.tasks.ActivityChecker;
import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.BootinUpTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.tools.settingsio.SettingsTransfer;
import tk.beldavio.icalimportexport.premium.R;

public class StartActivity extends BaseActivity2 {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.StartActivity");

    /**
     * Task from the latest checkLicenseAndStart call, replaced on every new intent;
     * onRequestPermissionsResult forwards code 200 results to whichever one is current.
     */
    private BootinUpTask licenseCheck;
    /**
     * Fetched in onCreate before any other use; setSettingsIconSelected and handleLicense read it,
     * so onCreate must have run first.
     */
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        preferences = Preferences.getInstance(this);

        // Only intents carrying a StackRebuilder clear the stack, so a plain launch keeps whatever
        // fragments already exist.
        if (StackRebuilder.hasIn(getIntent())) {

            // clear the fragment back stack before rebuilding it
            try {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, and with a null name every
                // entry is popped; executePendingTransactions applies the pop at once so the
                // rebuild starts from an empty stack. A failure is only logged and startup
                // continues.
                getSupportFragmentManager().popBackStack(null, 1);
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                log.error("Pop backstack failed when stack rebuilding in onCreate()\u2026");
            }
        }

        // Runs the license and permission check for the launching intent; onNewIntent repeats the
        // same sequence for later intents.
        checkLicenseAndStart(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same clearing as in onCreate, needed here because an intent sent with
        // FLAG_ACTIVITY_CLEAR_TOP, as TransparentMoreActivity.openInApp does, can reach an already
        // running instance.
        if (StackRebuilder.hasIn(intent)) {
            // clear the fragment back stack before rebuilding it
            try {
                getSupportFragmentManager().popBackStack(null, 1);
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                log.error("Pop backstack failed when stack rebuilding in onNewIntent(\u2026)\u2026");
            }
        }

        checkLicenseAndStart(intent);
    }

    private void checkLicenseAndStart(final Intent intent) {

        // The anonymous subclass captures this intent, so isReady decides against the intent that
        // started this check, not a later one.
        licenseCheck = new BootinUpTask(this, getLoadingView(), preferences) {
            @Override
            protected boolean isReady(LicenseController.LICENSE license, CredentialInputAdapter adapter) {

                // A rebuildable intent wins over an account: calendars load first and the stack is
                // rebuilt only in the callback, after onCalendarsAvailable has applied the
                // selected calendar.
                if (hasFragmentExtra(intent)) {

                    // load calendars and rebuild stack
                    loadCalendars(getLoadingView(), false, new Callback() {
                        @Override
                        public void run() {
                            runFragmentExtra(intent);
                        }
                    });

                } else if (adapter != null) { // There is a valid account

                    // handleLicense shows the import choice or opens InputFragment directly; this
                    // branch alone answers false to BootinUpTask.
                    handleLicense(license, adapter);

                    return false;

                } else {

                    // No rebuilder and no account: calendars load with launchedFromIcon false and
                    // no follow-up callback.
                    loadCalendars(getLoadingView(), false, null);
                }

                return true;
            }
        };

        // Permission results for request code 200 are routed back to this task by
        // onRequestPermissionsResult.
        licenseCheck.runWithPermissions(intent);
    }

    /**
     * Returns true only when the intent holds a StackRebuilder and was not relaunched from the
     * recent-apps history, since a history relaunch replays the old intent and would run a stale
     * rebuild again.
     */
    private boolean hasFragmentExtra(Intent intent) {
        // check if launched from history
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            log.debug("Launching from history\u2026");
            return false;
        }

        if (StackRebuilder.fromIntent(intent) != null) {
            return true;
        }

        return false;
    }

    private void runFragmentExtra(Intent intent) {
        // check if has rebuilder and rebuild FragmentStack
        StackRebuilder rebuilder = StackRebuilder.fromIntent(intent);

        // Parses the rebuilder from the intent again and replays its fragments onto this activity;
        // an intent without one leaves the stack untouched.
        if (rebuilder != null) {
            rebuilder.rebuild(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the LicenseController singleton and closes the AndroidLogger writer before the
        // base class tears down.
        LicenseController.resetInstance();
        AndroidLogger.closeWriter();
        super.onDestroy();
    }

    /**
     * Picks the calendar id to select: the one-click calendar when launched from the icon with
     * one-click import on, otherwise the stored calendar id. Zero counts as unset, so
     * launchedFromIcon true, one-click on and a one-click calendar of 0 falls back to
     * getCalendarId(); if both are 0 the result is 0.
     */
    private long setSettingsIconSelected(boolean launchedFromIcon) {

        long calId = 0;

        if (launchedFromIcon && preferences.isOneClickImport()) {
            calId = preferences.getOneClickCalendar();
        }

        if (calId == 0) {
            calId = preferences.getCalendarId();
        }

        return calId;
    }

    /**
     * Requests the calendar list through the lifecycle tracker, showing progress on the given
     * panel. The callback runs last, after the selected calendar is applied and the content
     * fragment refreshed.
     */
    private void loadCalendars(final LoadingPanel loadingPanel, final boolean launchedFromIcon,
                               final Callback callback) {

        getLifecycleTracker().requestCalendarsWithProgress(new CalendarManager
                                                                  .CalendarsListener() {
            @Override
            public void onCalendarsAvailable(List<AndroidCalendar> calendarList) {

                // The id comes from setSettingsIconSelected, so only openScheduleFragment's
                // launchedFromIcon can select the one-click calendar; isReady always passes false.
                AndroidCalendar calendar = CalendarTools.findCalendarById(
                        setSettingsIconSelected(launchedFromIcon), calendarList);

                deselectCalendar(calendar);

                CalendarFragment subFragment = getContentFragment();

                // Refresh is skipped when there is no content fragment.
                if (subFragment != null) {
                    subFragment.refresh();
                }
                if (callback != null) {
                    callback.run();
                }

            }
        }, loadingPanel, new ActivityChecker(this));
    }

    /**
     * Loads calendars on a fresh LoadingPanel, then opens InputFragment for the current calendar
     * with request code 123, which onActivityResult answers by finishing this activity.
     * launchedFromIcon is passed inverted as the third argument.
     */
    private void openScheduleFragment(final BasicInputAdapter adapter, final boolean
    launchedFromIcon) {

        loadCalendars(new LoadingPanel(this, new LoadingPanel.Config()),
                      launchedFromIcon,
                      new Callback() {
                          @Override
                          public void run() {
                              startFragment(InputFragment.class,
                                            InputFragment.buildArgumentsWithOneClick(true,
                                                                                     getCurrentCalendar(),
                                                                                     !launchedFromIcon,
                                                                                     adapter,
                                                                                     true),
                                            123, false);
                          }
                      });
    }

    /**
     * Premium licenses get a choice dialog whose first button opens InputFragment with
     * launchedFromIcon false and second with true; any other license goes straight to the true
     * case, so only premium reaches the false path.
     */
    private void handleLicense(LicenseController.LICENSE license, final CredentialInputAdapter adapter) {
        if (LicenseController.LICENSE.PREMIUM == license) {
            DialogFactory.showImportChoiceDialog(this, preferences,
                                                 new DialogInterface.OnClickListener() {

                                                     @Override
                                                     public void onClick(DialogInterface dialog,
                                                                         int which) {
                                                         openScheduleFragment(adapter, false);
                                                     }
                                                 },
                                                 new DialogInterface.OnClickListener() {

                                                     @Override
                                                     public void onClick(DialogInterface dialog,
                                                                         int which) {

                                                         openScheduleFragment(adapter, true);
                                                     }
                                                 });
        } else {
            openScheduleFragment(adapter, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // Code 200 goes to the current BootinUpTask when one exists; with no task the result falls
        // through and, not being 201, is ignored. Code 201 with exactly one denied permission
        // offers a dialog, and any other result does nothing.
        if (licenseCheck != null && requestCode == 200) {
            licenseCheck.onPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == 201 && permissions.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED) {

            DialogFactory.showConfirmDialog(this,
                                            R.string.dialog_permission_not_granted_title,
                                            R.string.dialog_permission_not_granted_message,
                                            R.string.dialog_permission_not_granted_settings,
                                            android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int
                                                        which) {
                                                    // Opens this app's system details page through the
                                                    // APPLICATION_DETAILS_SETTINGS action and a package
                                                    // URI built from getPackageName(); cancel does
                                                    // nothing.
                                                    Intent intent = new Intent();
                                                    intent.setAction("android.settings." +
                                                                             "APPLICATION_DETAILS_SETTINGS");
                                                    intent.setData(Uri.fromParts("package",
                                                                                 getPackageName(),
                                                                                 null));
                                                    startActivity(intent);
                                                }
                                            },
                                            null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 123 ends this activity once InputFragment's flow returns; code 1024 imports
        // settings only with RESULT_OK; all other codes go to the base class.
        if (requestCode == 123) {
            // quit import activity
            finish();
        } else if (requestCode == 1024) {

            if (resultCode == RESULT_OK) {

                // The result carries the settings as a byte array under data and the password
                // under pwd; both go to SettingsTransfer.ImportTask as a stream plus password
                // pair.
                byte[] settingsBytes = data.getByteArrayExtra("data");
                String pwd = data.getStringExtra("pwd");

                new SettingsTransfer.ImportTask(this, getLoadingView()) {
                    @Override
                    protected void onDismissed() {
                        super.onDismissed();

                        // After the import panel is dismissed, a confirm dialog offers to open the
                        // app-settings page of the package named below; cancel just closes it.
                        DialogFactory.showConfirmDialog(getContext2(),
                                                        R.string.dialog_migrate_complete_title,
                                                        R.string.dialog_migrate_complete_message,
                                                        R.string.dialog_migrate_uninstall,
                                                        R.string.cancel,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface
                                                                                        dialog,
                                                                                int which) {
                                                                IntentUtils
                                                                        .openAppSettingsForPackage(
                                                                        getContext2(),
                                                                        "tk.beldavio.icalimportexport");
                                                            }
                                                        },
                                                        null);
                    }

                }.execute(new Pair<Object, String>(
                        new ByteArrayInputStream(
                                settingsBytes), pwd));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Answers true for every call to BaseActivity2's exit-confirmation hook.
     */
    @Override
    public boolean shouldConfirmExit() {
        return true;
    }

    /**
     * Follow-up step that loadCalendars runs after calendars are available; null means none.
     */
    private interface Callback {
        void run();
    }
}
