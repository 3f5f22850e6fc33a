/*
 * Runs the app's start-up sequence for StartActivity. Missing runtime permissions are requested
 * first, and the task only starts once the calendar-write grant comes back. Off the UI thread,
 * bootIn checks the calendar providers, license, sync settings, boot job, updates, a stored crash
 * and any incoming file or text, and stores each outcome in a field. On the UI thread,
 * onLoadFinished turns those fields into dialogs and counts them in pendingDialogs. Every click or
 * dismiss reported back to this object lowers the count, and the loading panel hides once it
 * reaches zero and isReady agrees.
 */
package tk.beldavio.ical.tasks;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.updater.UpdateInfo;
import tk.beldavio.ical.updater.Updater;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.tag.WorkaroundTagHandler;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.premium.R;

public class BootinUpTask extends LoadingTask implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private Preferences settings;
    private UpdateInfo updateInfo;

    /**
     * Uses a fixed logger name string rather than the class object.
     */
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tasks.BootinUpTask");

    /**
     * Created on the thread that starts the task, so loading steps posted from bootIn run there
     * rather than on the worker thread.
     */
    private Handler callerHandler;

    private LicenseController.LICENSE license;

    private StartActivity startActivity;
    private CredentialInputAdapter adapter;

    private Exception uriException;
    private boolean freeVersionInstalled = false;
    private boolean premiumVersionInstalled = false;
    private Exception initException;
    private Exception storedException;
    /**
     * Boxed so it stays null when the provider check throws; onLoadFinished tests initException
     * first and never unboxes it in that case.
     */
    private Boolean initialized;
    private boolean syncEnabled = false;
    /**
     * Number of start-up dialogs still open. It is reset in onLoadFinished, raised once per dialog
     * shown, and lowered by onClick and onDismiss.
     */
    private int pendingDialogs = 0;
    /**
     * The start intent kept while permissions are requested, so onPermissionsResult can start the
     * task with it.
     */
    private Intent pendingIntent;
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public BootinUpTask(StartActivity activity, LoadingPanel loadingView, Preferences settings) {
        super(activity, loadingView);
        this.startActivity = activity;
        this.settings = settings;
    }

    /**
     * Returns null rather than an empty array when everything is granted, and callers test for
     * null.
     */
    public static String[] getMissingPermissions(Context context) {
        List<String> list = new ArrayList();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                list.add(permission);
            }
        }

        return list.size() > 0 ? list.toArray(new String[list.size()]) : null;
    }

    @Override
    public void execute(Object intent) {
        runWithPermissions((Intent) intent);
    }

    /**
     * Must be called on a thread with a Looper, since the no-argument Handler binds to the current
     * thread.
     */
    public void runWithPermissions(final Intent intent) {
        callerHandler = new Handler();
        final String[] missing = getMissingPermissions(startActivity);

        if (missing == null) {
            super.execute(intent);
        } else {
            // Called by hand so the loading panel shows while permissions are being requested,
            // before the real execute runs.
            onPreExecute();
            pendingIntent = intent;
            // The request waits 500 ms and is skipped if the activity is already finishing. The
            // result comes back through onPermissionsResult with request code 200.
            callerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!startActivity.isFinishing()) {
                        android.support.v4.app.ActivityCompat.requestPermissions(startActivity, missing, 200);
                    }
                }
            }, 500);
        }
    }

    /**
     * Only a denied WRITE_CALENDAR stops start-up, with a dialog that closes the activity. A
     * denied storage permission, or an empty result array, still lets the task run with the saved
     * intent.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];

            if (Manifest.permission.WRITE_CALENDAR.equals(permission) &&
                    grantResults[i] == PackageManager.PERMISSION_DENIED) {

                DialogFactory.showNoProviderDialog(startActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity.finishWithoutPrompt();
                    }
                });
                return;
            }
        }
        super.execute(pendingIntent);
    }

    @Override
    protected Object doInBackground(Object arguments) {
        return bootIn((Intent) arguments);
    }

    protected Void bootIn(Intent intent) {
        log.debug("Bootin up started…");
        showLoadingStep(R.string.task_bootin_up_loading_checkprequesites);
        try {
            // Every one of the four calendar providers must be present; the check stops at the
            // first missing one.
            initialized = (acquireProvider(AndroidCalendar.CONTENT_URI) != null
                    && acquireProvider(EventColumns.CONTENT_URI) != null
                    && acquireProvider(Reminder.CONTENT_URI) != null
                    && acquireProvider(AttendeeColumns.CONTENT_URI) != null);

            if (!initialized) {
                return null;
            }
        } catch (Exception e) {
            initException = e;
            log.error("Initialization checking failed.", e);
            return null;
        }

        showLoadingStep(R.string.task_bootin_up_loading_license);
        license = LicenseController.getInstance(startActivity).checkLicenseBlocking();

        showLoadingStep(R.string.task_bootin_up_loading_cleanup);

        FileContentProvider.cleanup(startActivity);

        AccountHelper accountHelper = new AccountHelper(startActivity);
        // Only when global auto-sync is off does it look for an account that still syncs
        // calendars; finding one sets syncEnabled, which later shows the master sync dialog.
        if (!ContentResolver.getMasterSyncAutomatically()) {
            for (Account account : accountHelper.getAccounts()) {
                if (ContentResolver.getSyncAutomatically(account, "com.android.calendar")) {
                    syncEnabled = true;
                    break;
                }
            }
        }
        try {
            WorkaroundTagHandler.deleteUnusedTagCalendars(getContext2());
        } catch (Exception ex) {
            // We do not care if this one fails.
        }

        BootTool.TYPE type = BootTool.getBootType(getContext2());

        // Any boot type other than BOOT_CALLED schedules the boot job, tagged with the type that
        // was found.
        if (type != BootTool.TYPE.BOOT_CALLED) {
            log.info("Boot was not called {}…", type);
            JobService.requestBoot(getContext2(), "BootinUp-" + type);
        }

        // Any failure during the update check is ignored, and updateInfo then stays null.
        if (settings.isUpdateCheckEnabled()) {
            try {
                // Checks for updates at most every two days.
                if (System.currentTimeMillis() - settings.getLastUpdateCheck() < 172800000L) {
                    updateInfo = null;
                } else {
                    showLoadingStep(R.string.task_bootin_up_loading_updates);
                    updateInfo = Updater.checkForUpdate(settings, getContext2());
                }
            } catch (Exception ex) {

            }
        }

        try {
            if ("pro".equals("free")) {
                premiumVersionInstalled = isPackageInstalled(getContext2(), "tk.beldavio.icalimportexport.premium");
            } else if ("pro".equals("pro")) {
                // The flag it sets makes onLoadFinished show the migration dialog.
                freeVersionInstalled = isPackageInstalled(getContext2(), "tk.beldavio.icalimportexport");
            }
        } catch (Exception ex) {

        }

        showLoadingStep(R.string.task_bootin_up_loading_legacyaccount);
        AccountHelper.addLegacyAccount(startActivity);
        showLoadingStep(R.string.task_bootin_up_loading_exceptions);
        // Reads a crash saved by an earlier run; the file is removed as it is read, so the crash
        // dialog appears only once.
        storedException = readStoredException();

        try {
            Uri uri = getUri(intent);

            if (uri != null) {
                showLoadingStep(R.string.task_bootin_up_loading_icalendar);
                // A failure here is kept in uriException and logged, so start-up still completes
                // without an adapter.
                adapter = createAdapter(uri, intent);
            }
        } catch (Exception e) {
            uriException = e;
            log.error("Parsing of uri failed.", e);
        }

        return null;
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        // Scans the full installed-package list and compares names, stopping at the first match.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (TextUtils.equals(packageName, info.packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResult(Object result) {
        // Overrides LoadingTask.onResult without calling it, so the loading panel stays visible
        // until finishLoading decides to hide it.
        onLoadFinished((Void) result);
    }

    protected void onLoadFinished(Void result) {
        pendingDialogs = 0;
        // The order matters: a thrown init check is handled first, then missing providers; neither
        // branch calls finishLoading, so the panel stays up until the activity closes.
        if (initException != null) {
            DialogFactory.showFatalDialog((Activity) startActivity, initException, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startActivity.finishWithoutPrompt();
                }
            });
        } else if (!initialized) {
            DialogFactory.showNoProviderDialog(startActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity.finishWithoutPrompt();
                }
            });
        } else {

            if (license == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR || license == LicenseController.LICENSE.PREMIUM_UNLICENSED || license == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
                log.error("License error: {}", license);
                // This object is passed as the listener, so closing the dialog lowers
                // pendingDialogs; the same holds for the other dialogs shown with this.
                DialogFactory.showLicenseErrorDialog(startActivity, license, this);
                pendingDialogs++;
            }

            // Not counted in pendingDialogs, so any dialog it shows does not hold the loading
            // panel.
            Updater.handleUpdateInfo(settings, startActivity, updateInfo);

            if (storedException != null) {
                DialogFactory.showCrashDialog(startActivity, storedException, this);
                pendingDialogs++;
            }

            if (premiumVersionInstalled) {
                DialogFactory.showInfoDialog(startActivity.getString(R.string.dialog_is_free_and_pro_installed), startActivity, this);
                pendingDialogs++;
            } else if (freeVersionInstalled) {
                // Its two buttons have their own handlers, so a separate dismiss listener forwards
                // to onDismiss to keep the count right.
                DialogFactory.showMigrateDialog(startActivity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IntentUtils.openAppSettingsForPackage(startActivity, "tk.beldavio.icalimportexport");
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the other package's settings screen with request code
                                // 1024; if that launch fails, a toast is shown instead.
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("tk.beldavio.icalimportexport", "tk.beldavio.ical.SettingsActivity"));
                                    startActivity.startActivityForResult(intent, 1024);
                                } catch (Exception ex) {
                                    Toast.makeText(startActivity, R.string.toast_migration_invalid_version, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BootinUpTask.this.onDismiss(dialog);
                    }
                });
                pendingDialogs++;
            }

            if (syncEnabled) {
                DialogFactory.showMasterSyncDialog(startActivity, this);
                pendingDialogs++;
            }

            // A non-null return means the dialog was actually shown and must be counted.
            if (DialogFactory.showVendorAutostartDialog(startActivity, true, this) != null) {
                pendingDialogs++;
            }

            if (settings.isFirstOpen()) {
                // Marked before showing, so the changelog appears only on the first start.
                settings.markFirstOpenShown();
                DialogFactory.showChangelogDialog(startActivity, this);
                pendingDialogs++;
            }

            if (settings.isAboutPending()) {
                DialogFactory.showAboutDialog(startActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity.finishWithoutPrompt();
                    }
                }, this);
                pendingDialogs++;
            }

            // With no dialogs counted, this hides the panel at once.
            finishLoading();
        }
    }


    private void finishLoading() {
        // Both conditions must hold; isReady lets subclasses keep the panel up longer.
        if (pendingDialogs == 0 && isReady(license, adapter)) {
            getLoadingView().hide();
        }
    }

    @Override
    protected boolean isCancellable() {
        // Start-up offers no cancel button.
        return false;
    }


    private Uri getUri(Intent intent) {
        final Uri uri;
        if (intent.getData() != null) {
            uri = intent.getData();
        } else if (intent.hasExtra("ics")) {
            // Builds a marker URI with scheme "intent" and scheme-specific part "ics";
            // writeAttachmentToCache later reads the extra named by that part, here "ics".
            uri = Uri.fromParts("intent", "ics", null);
        } else {
            uri = null;
        }
        return uri;
    }


    private CredentialInputAdapter createAdapter(Uri uri, final Intent intent) throws IOException {
        CredentialInputAdapter adapter;

        // A launch from the recent-apps history returns no adapter, so the old URI is not
        // processed again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            log.debug("Launched from history with uri…");
            adapter = null;
        } else {
            log.debug("Parsing uri: {}", uri);

            if (uri.getScheme().equals("file")) {
                adapter = CredentialInputAdapter.fromUri(uri);
            } else {
                // A content URI is kept as a document resource when KitKat or later has the
                // document handle available. Otherwise content and "intent" URIs are copied to the
                // cache, and other schemes go straight to fromUri.
                if ((uri.getScheme().equals("content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && DocumentConnectionHandle.isAvailable(getContext2(), DocumentConnectionHandle.DOCUMENT_TYPE.OPEN))) {
                    adapter = new CredentialInputAdapter(new Resource(uri), null, null, CredentialInputAdapter.TYPE.DOCUMENT);
                } else {
                    if (uri.getScheme().equals("content") || uri.getScheme().equals("intent")) {
                        adapter = writeAttachmentToCache(intent, uri);
                    } else {
                        adapter = CredentialInputAdapter.fromUri(uri);
                    }
                }
            }
        }

        return adapter;
    }

    private CredentialInputAdapter writeAttachmentToCache(final Intent intent, Uri uri) throws IOException {
        InputStream is = null;
        BufferedWriter writer = null;
        // A single fixed cache file, overwritten on each call.
        File file = new File(getContext2().getCacheDir(), "attachment.ics");
        FileOutputStream fos = null;
        log.debug("Loading file: {}", uri);

        // Content URIs are copied byte for byte through a 1024-byte buffer. The marker "intent"
        // URI instead writes the string extra named by its scheme-specific part.
        if (uri.getScheme().equals("content")) {
            try {
                is = getContext2().getContentResolver().openInputStream(uri);
                fos = new FileOutputStream(file);
                IoUtils.copy(is, fos, 1024, false);
            } finally {
                IoUtils.closeQuietly(is);
                IoUtils.closeQuietly(fos);
            }
        } else {
            try {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(intent.getStringExtra(uri.getSchemeSpecificPart()));
            } finally {
                IoUtils.closeQuietly(writer);
            }
        }

        return new CredentialInputAdapter(new Resource(file.toURI().toURL()), null, null, null);
    }

    /**
     * Hook for subclasses to keep the loading panel up; here it always allows hiding.
     */
    protected boolean isReady(LicenseController.LICENSE license, CredentialInputAdapter adapter) {
        return true;
    }

    private void showLoadingStep(final int step) {
        callerHandler.post(new Runnable() {
            @Override
            public void run() {
                getLoadingView().setLoadingText(step);
            }
        });
    }

    private ContentProviderClient acquireProvider(Uri uri) {
        // The client is released right away, since only whether it could be acquired matters; the
        // returned reference is used only for the null check.
        ContentProviderClient provider = startActivity.getContentResolver().acquireContentProviderClient(uri);
        if (provider == null) {
            log.error("Essential contentprovider: {} is missing.", uri);
        } else {
            provider.release();
        }
        return provider;
    }

    private Exception readStoredException() {
        ObjectInputStream ois = null;
        File file = new File(startActivity.getCacheDir(), "exception.bak");
        if (file.exists()) {

            try {
                // Any read or cast failure yields null. The file is deleted in finally either way,
                // so a broken file is not retried.
                ois = new ObjectInputStream(new FileInputStream(file));

                return (Exception) ois.readObject();

            } catch (Exception ex) {
                return null;
            } finally {
                IoUtils.closeQuietly(ois);
                file.delete();
            }
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each closed dialog lowers the count and retries hiding the panel.
        pendingDialogs--;
        finishLoading();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pendingDialogs--;
        finishLoading();
    }
}
