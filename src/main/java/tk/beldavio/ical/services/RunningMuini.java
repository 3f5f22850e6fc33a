/*
 * Runs one saved calendar schedule per intent on the IntentService worker thread: it loads the
 * schedule whose id is in the "schedule" extra, waits for the network the schedule needs, and
 * hands it to ScheduleRunner for import, export or transfer with a listener that broadcasts
 * progress. The outer finally block always decides what happens next. It either removes the
 * planned job, re-queues it for connectivity or backoff through JobService, or saves the job and
 * schedules the next run. It ends by broadcasting the outcome. The database is taken in onCreate,
 * which the framework calls before any onHandleIntent. A wake lock is held from just after the
 * start broadcast until the finally block.
 */
package tk.beldavio.ical.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.DisclaimerNotAcceptedException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.fragments.schedule.ExportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ImportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.OneScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ScheduleTransferFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.BroadcastingProcessListener;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.NotificationHelper;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.tools.wakelock.WakeLockHelper;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

public class RunningMuini extends IntentService {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.services.RunningMuini");

    /**
     * Assigned in onCreate; onHandleIntent and saveAndReport rely on it being non-null.
     */
    private Database database;
    private Preferences preferences;

    public RunningMuini() {
        super("RunningMuini");
        // With redelivery on, the system delivers the intent again if the process dies before
        // onHandleIntent returns, so a run interrupted mid-way is retried.
        setIntentRedelivery(true);
    }

    /**
     * Builds a Job record from the listener's start time and the current time as finish time.
     * Counts and the formatted report are filled only when the listener holds a success object,
     * and the exception only when one is given.
     */
    public static Job createJob(Context context, CountingProcessListener listener, Schedule schedule, Exception exception) {
        Job job = new Job();

        job.setStartedAt(listener.getStartTime());

        if(exception != null) {
            job.setException(context, exception);
        }

        job.setScheduleId(schedule.getId());
        job.setFinishedAt(System.currentTimeMillis());

        if(listener.getSuccess() != null) {
            job.setFailed(listener.getSuccess().getFailedCount());
            job.setSuccess(listener.getSuccess().getSuccessCount());

            // A formatting failure is logged and leaves the report unset, so the job is still
            // returned with its counts.
            try {
                job.setReport(EventModelFactory.formatSuccess(listener.getSuccess(), context));
            } catch (Exception e) {
                log.error("Success could not be formated.", e);
            }
        }
        return job;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = Database.getInstance(this);
        preferences = Preferences.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here happens before any broadcaster or wake lock exists, so nothing needs
        // cleaning up.
        if (intent == null) {
            return;
        }

        ScheduleResult result = null;
        // A missing extra yields 0L, which is passed on unchanged to loading, broadcasting and the
        // JobService requests.
        long scheduleId = intent.getLongExtra("schedule", 0L);
        Schedule schedule = null;
        WakeLockHelper wakeLock = null;
        SignalBroadcaster broadcaster = SignalBroadcaster.createPersistent(getBaseContext(), scheduleId);
        NetworkUtils.STATUS networkStatus = null;
        BroadcastingProcessListener listener = new BroadcastingProcessListener(broadcaster);
        // Set only by the catch below; it chooses between notifyFailed and notifyFinished in the
        // finally block.
        boolean failed = false;

        // Returns inside the inner try still pass through the outer finally, so every exit path
        // reschedules or removes the job and closes the broadcaster.
        try {
            try {
                broadcaster.notifyStarted();
                wakeLock = new WakeLockHelper(this);
                wakeLock.acquireLock();
                log.debug("Executing schedule with id: {}", Long.valueOf(scheduleId));

                try {
                    schedule = database.loadDecryptedSchedule(scheduleId);
                } catch (EncryptionMasterPasswordException e) {
                    // Load the schedule without decrypting it, then report the original failure.
                    try {
                        // Getting an undecrypted schedule lets the finally block reschedule the
                        // job instead of removing it. Because networkStatus is still null at that
                        // point, that path goes through the connectivity re-queue.
                        schedule = database.loadSchedule(scheduleId, false);
                    } catch (Exception ignored) {
                    }
                    throw e;
                }

                // On this return the finally block sees a null schedule, removes the planned job
                // and broadcasts notifyFailedNonExistent.
                if (schedule == null) {
                    log.error("There was no valid schedule inside...");
                    return;
                }

                // The returned status drives both the early exit below and the re-queue check in
                // the finally block, where anything other than OK, including null, defers the
                // schedule.
                networkStatus = NetworkUtils.waitForStatus(getBaseContext(), schedule.getNetworkType(),
                        schedule.getNetworkPinning(), 3, 500L);

                if (networkStatus == NetworkUtils.STATUS.INAPROPRIATE_CONNECTION) {
                    return;
                }

                // Passes the device's calendar list so the schedule's calendar references are
                // linked before the runner and the notification header use them.
                Schedule.linkCalendars(Collections.singletonList(schedule), CalendarTools.getCalendars(this));

                // Any type other than IMPORT or EXPORT is run as a transfer.
                if (schedule.getType() == Schedule.TYPE.IMPORT) {
                    result = ScheduleRunner.importSchedule(this, schedule, listener);
                } else if (schedule.getType() == Schedule.TYPE.EXPORT) {
                    result = ScheduleRunner.exportSchedule(this, schedule, listener);
                } else {
                    result = ScheduleRunner.transferSchedule(this, schedule, listener);
                }
            } catch (Exception e) {
                log.error("Schedule failed. A fatal error occured.", e);
                showFailure(e, schedule);
                failed = true;
            }
        } finally {
            // Released before any JobService request or broadcast, including on the early returns
            // above.
            if (wakeLock != null) {
                wakeLock.releaseLock();
            }
            try {
                // Covers both a schedule that does not exist and a load that threw without the
                // fallback. The Who carries only the id.
                if (schedule == null) {
                    JobService.requestRemove("planned", getBaseContext(), new Who(null, scheduleId, null, 0L, 0, null, null));
                    broadcaster.notifyFailedNonExistent();
                } else {
                    if (networkStatus != NetworkUtils.STATUS.OK) {
                        JobService.requestAddForConnectivity("planned", getBaseContext(), JobService.createWho(schedule));
                        broadcaster.notifyFailedWrongNetwork();
                        return;
                    }
                    // With no extra the count becomes 1. The condition below allows backoff while
                    // it is 1, 2 or 3; at 4 or more only a network that is still down defers the
                    // run.
                    int backoffCount = intent.getIntExtra("jobserviceBackoffCount", 0) + 1;
                    // Checked again after the run, independently of the earlier wait, to tell a
                    // dropped connection from a server-side connection error.
                    boolean isNetworkDown = NetworkUtils.getStatus(getBaseContext(), schedule.getNetworkType(), schedule.getNetworkPinning()) != NetworkUtils.STATUS.OK;
                    // Retries only connection exceptions reported in the runner's result, and only
                    // for schedules that declare a network type other than NONE.
                    if (NetworkTypeWidget.NETWORK_TYPE.NONE != schedule.getNetworkType() && result != null && result.exception != null && ExceptionToString.isConnectionException(result.exception) && (backoffCount < 4 || isNetworkDown)) {
                        if (isNetworkDown) {
                            JobService.requestAddForConnectivity("planned", getBaseContext(), JobService.createWho(schedule).setBackOffCount(backoffCount));
                            broadcaster.notifyFailedWrongNetwork();
                        } else {
                            JobService.requestAddForBackoff("planned", getBaseContext(), JobService.createWho(schedule).setBackOffCount(backoffCount));
                            broadcaster.notifyFailedBackoff();
                        }
                        return;
                    }
                    // When the catch ran, result is null, so nothing is saved. The last sync time
                    // is still updated and the next run is still scheduled.
                    if (result != null) {
                        saveAndReport(result, schedule, listener, schedule.getType() == Schedule.TYPE.EXPORT);
                    }

                    schedule.setLastSync(System.currentTimeMillis());
                    // A failed update is only logged, so the retrigger request below is still
                    // made.
                    try {
                        database.updateLastSync(scheduleId, schedule.getLastSync());
                    } catch (Exception e) {
                        log.error("Schedule could not be updated after planned operation.", e);
                    }
                    JobService.requestAddForRetrigger("planned", getBaseContext(), JobService.createWho(schedule).setNextSync(schedule.getNextRunTime()));
                    if (failed) {
                        broadcaster.notifyFailed();
                    } else {
                        broadcaster.notifyFinished(result.job);
                    }
                }
            } finally {
                // Runs on every path, including the returns in the branches above, so the log
                // writer and broadcaster are closed once per intent.
                AndroidLogger.closeWriter();
                IoUtils.closeQuietly(broadcaster);
            }
        }
    }

    /**
     * Saving and notifying are independent: a save error is logged and the notification step still
     * runs. The given result is returned unchanged.
     */
    private ScheduleResult saveAndReport(ScheduleResult result, Schedule schedule, CountingProcessListener listener,
                                         boolean isExport) {
        if (result != null && result.job != null) {
            try {
                database.saveJob(result.job);
                // The overview is persisted only when the schedule asks for it, and only after the
                // job itself was saved.
                if (schedule.isStoreOverview()) {
                    listener.persistQuietly(getApplicationContext(), result.job);
                }
            } catch (Exception e) {
                log.error("Job could not be saved.", e);
            }

            // An error notification is considered only when no job notification was posted, that
            // is, when the schedule has notifications turned off.
            if (!showJobNotification(result.job, schedule, isExport)) {
                if (isRetryable(result.exception, schedule)) {
                    showFailure(result.exception, schedule);
                }
            }
        }
        return result;
    }

    /**
     * Decides whether an error notification is shown. A null exception never shows one, and
     * missing-calendar and license errors always do. Every other error follows the schedule's
     * error-notification setting.
     */
    private boolean isRetryable(Exception e, Schedule schedule) {
        if (e == null) {
            return false;
        }
        if (e instanceof CalendarNotFoundException || e instanceof LicenseException) {
            return true;
        }

        return schedule.isErrorNotifications();
    }

    /**
     * Chooses one of three notifications: a disclaimer notice, a certificate notice when a
     * schedule is known, or a generic error notification that opens the app at the schedule's
     * screen.
     */
    private void showFailure(Exception e, Schedule schedule) {
        Intent intent = new Intent(this, StartActivity.class);

        int notificationId;
        String title;
        StackRebuilder fragmentTarget;

        if (e instanceof DisclaimerNotAcceptedException) {
            log.warn("RunningMuini, disclaimer not accepted.");
            NotificationHelper.showDisclaimerNotification(getBaseContext());
        } else {
            if (ExceptionToString.isUntrustedCertificateException(e) && schedule != null) {
                log.warn("RunningMuini, untrusted certificate.");

                try {
                    // Any failure here, for example while reading the adapter's resource URL,
                    // drops through to the generic error notification instead of losing the
                    // report.
                    NotificationHelper.showCertNotification(getBaseContext(), JobService.createWho(schedule), schedule.getAdapter().getResource().getExternalForm(), (int) schedule.getId(), getString(R.string.running_muini_scheduled_operation_failed));
                    return;
                } catch (Exception e1) {
                    // Show a failure notification below.
                    log.error("RunningMuini, untrusted certificate screen could not be opened.", e1);
                }
            }

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            // A timestamped action makes the intent differ from earlier ones under
            // Intent.filterEquals, so a PendingIntent built from it is not matched to an older
            // one.
            intent.setAction("Running muini" + System.currentTimeMillis());

            if (schedule == null) {
                // Without a schedule, the truncated timestamp gives each such notification its own
                // id, so none replaces another.
                notificationId = (int) System.currentTimeMillis();
                title = getString(R.string.running_muini_scheduled_operation_failed);
            } else {
                int titleId;
                // Using the schedule id means a new notification for the same schedule replaces
                // the previous one, including a job notification posted under the same id.
                notificationId = (int) schedule.getId();
                switch (schedule.getType()) {
                    case IMPORT:
                        titleId = R.string.notification_schedule_import_some_failed;
                        break;
                    case EXPORT:
                        titleId = R.string.notification_schedule_export_some_failed;
                        break;
                    default:
                        titleId = R.string.notification_schedule_transfer_some_failed;
                        break;
                }
                title = getString(titleId);
            }

            fragmentTarget = buildFragmentTarget(schedule);
            fragmentTarget.putInto(intent);

            NotificationHelper.showErrorNotification(getBaseContext(), notificationId, title, e, intent);
        }
    }

    /**
     * For a known schedule the back stack is the type's list fragment followed by the
     * single-schedule fragment for its id. An unknown type adds only the latter, and a null
     * schedule only sets the support flag.
     */
    private StackRebuilder buildFragmentTarget(Schedule schedule) {
        StackRebuilder fragmentTarget = new StackRebuilder();
        if (schedule != null) {
            if (schedule.getType() == Schedule.TYPE.EXPORT) {
                fragmentTarget.addFragment(ExportScheduleFragment.class);
            } else if (schedule.getType() == Schedule.TYPE.IMPORT) {
                fragmentTarget.addFragment(ImportScheduleFragment.class);
            } else if (schedule.getType() == Schedule.TYPE.TRANSFER) {
                fragmentTarget.addFragment(ScheduleTransferFragment.class);
            }
            fragmentTarget.addFragment(OneScheduleFragment.class, OneScheduleFragment.createArgumentsForScheduleId(null, schedule.getId(), schedule.getType()));
        } else {
            fragmentTarget.setWithSupport(true);
        }
        return fragmentTarget;
    }

    /**
     * Returns true exactly when the schedule has notifications enabled, in which case a
     * notification is always posted, even if the status matched none of the three cases.
     */
    private boolean showJobNotification(Job job, Schedule schedule, boolean isExport) {
        boolean result = false;

        if(schedule.isNotifications()) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            intent.setAction("Running muini" + System.currentTimeMillis());
            StackRebuilder fragmentTarget = buildFragmentTarget(schedule);
            fragmentTarget.putInto(intent);

            // Request code 0 with FLAG_UPDATE_CURRENT is shared by all schedules. The timestamped
            // action keeps each PendingIntent distinct.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Stays empty when the job status is none of SUCCESS, SOME_ERRORS or FAILED.
            String notificationTitle = "";

            Job.STATUS status = job.getStatus();
            int message = 0;

            if (status == Job.STATUS.SUCCESS) {
                switch (schedule.getType()){
                    case IMPORT:
                        message = R.string.notification_schedule_import_success;
                        break;
                    case EXPORT:
                        message = R.string.notification_schedule_export_success;
                        break;
                    // The default label sits before TRANSFER, so any unlisted type falls through
                    // to the transfer text.
                    default:
                    case TRANSFER:
                        message = R.string.notification_schedule_transfer_success;
                        break;
                }
            } else if (status == Job.STATUS.SOME_ERRORS) {
                switch (schedule.getType()){
                    case IMPORT:
                        message = R.string.notification_schedule_import_some_errors;
                        break;
                    case EXPORT:
                        message = R.string.notification_schedule_export_some_errors;
                        break;
                    default:
                    case TRANSFER:
                        message = R.string.notification_schedule_transfer_some_errors;
                        break;
                }
            } else if (status == Job.STATUS.FAILED) {
                switch (schedule.getType()){
                    case IMPORT:
                        message = R.string.notification_schedule_import_some_failed;
                        break;
                    case EXPORT:
                        message = R.string.notification_schedule_export_some_failed;
                        break;
                    default:
                    case TRANSFER:
                        message = R.string.notification_schedule_transfer_some_failed;
                        break;
                }
            }


            if (message != 0) {
                notificationTitle = getString(message);
            }

            // The header defaults to the calendar-not-found text. For a transfer with a
            // destination it becomes "source&rarr;destination", and the entity renders as an arrow
            // because the title passes through HtmlConverter.fromHtml.
            String notificationHeader = getString(R.string.service_runningmuini_calendar_not_found);
            if(schedule.getCalendar() != null) {
                notificationHeader = schedule.getCalendar().getDisplayName();
                if(schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() != null) {
                    notificationHeader += "&rarr;" + schedule.getDestinationCalendar().getDisplayName();
                }
            }

            NotificationCompat.Builder builder = NotificationHelper.createBuilder(this)
                    .setContentText(notificationTitle)
                    .setContentTitle(HtmlConverter.fromHtml(getString(R.string.notification_schedule_title, notificationHeader)))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = builder.build();

            // The same id that showFailure uses for this schedule, so the latest outcome replaces
            // any earlier error notification.
            notificationManager.notify(((int) schedule.getId()), notification);
            result = true;
        }
        return result;
    }
}
