/*
 * Runs one saved schedule as an import, an export or a transfer between two calendars, reporting
 * progress through the CountingProcessListener passed in. Each run first checks the license and
 * validates the schedule. Any exception after that point is caught and kept, not thrown. The
 * outcome is packed into a ScheduleResult whose job comes from RunningMuini.createJob, built from
 * the listener, the schedule and the caught exception. The one exception is an import whose
 * missing-file failure is ignored, where no job is built.
 */
package tk.beldavio.ical.services;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.PurgeTask;
import tk.beldavio.ical.tools.ShareIntentFactory;
import tk.beldavio.ical.tools.provider.DelegatingProviderAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

class ScheduleRunner {

    private final static Logger log = LoggerFactory
            .getLogger(ScheduleRunner.class);

    /**
     * Imports from the schedule's input adapter into its calendar. The skip-insert-check
     * preference is written onto the schedule's own configuration object before inserting, so
     * every run changes that stored object. Building the result is left to handleFailure, so the
     * ignore404 case can skip job creation.
     */
    static ScheduleResult importSchedule(Context context, Schedule schedule, CountingProcessListener listener) {
        InsertProcessor processor = new InsertProcessor(context, ProviderAccessor.forResolver(context.getContentResolver()), listener);

        Exception exception = null;
        log.info("Import schedule started: {}", schedule);
        try {
            LicenseController.getInstance(context).requireLicense(context);
            validateSchedule(schedule);

            ImportConfiguration configuration = schedule.getConfiguration();
            configuration.setSkipInsertCheck(Preferences.getInstance(context).isSkipInsertCheck());

            processor.insertFromInput(schedule.getCalendar(), schedule.getAdapter(), schedule.getReminders(), configuration);
            log.info("Import schedule finished: {}\n{}", schedule, listener.getSuccess()
                    .describe());

        } catch (Exception e) {
            exception = e;
        }

        return handleFailure(exception, context, schedule, listener);
    }

    /**
     * Builds the result of an import. A null exception means success and still yields a job. Any
     * other exception is logged and passed into the job as well, unless the ignore404 case below
     * applies.
     */
    private static ScheduleResult handleFailure(Exception e, Context context, Schedule schedule,
                                                CountingProcessListener listener) {
        Job job = null;

        // With isIgnore404 set, a FileNotFoundException creates no job. The result then holds a
        // null job but still carries the exception.
        if (e != null && e instanceof FileNotFoundException && schedule.isIgnore404()) {
            log.error("Job failed but will not get notified because of ignore404.");
        } else {
            if (e != null) {
                log.error("Import schedule: " + schedule + " failed.", e);
            }
            job = RunningMuini.createJob(context, listener, schedule, e);
        }
        return new ScheduleResult(job, e);
    }

    /**
     * Exports the schedule's calendar through its adapter. The job is created in finally, so a job
     * exists whether the export returned normally or threw.
     */
    static ScheduleResult exportSchedule(Context context, Schedule schedule, CountingProcessListener listener) {
        ExportProcessor processor = new ExportProcessor(context, DelegatingProviderAccessor.forResolver(context.getContentResolver()), schedule.getCalendar(), listener);

        log.info("Export schedule started: {}", schedule);
        Exception exception = null;
        Job job;
        try {
            LicenseController.getInstance(context).requireLicense(context);
            validateSchedule(schedule);
            CredentialInputAdapter adapter = schedule.getAdapter();
            processor.exportCalendar(null, adapter, false, false, schedule.getExportConfiguration());

            // For an email adapter, a share intent is built from the adapter's user, pass and
            // email URI. FLAG_ACTIVITY_NEW_TASK is set because Android requires it when an
            // activity is started from a context that is not an activity.
            if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
                Intent sendIntent =
                        ShareIntentFactory.createShareIntent(adapter.getUser(), adapter.getPass(), null, adapter
                                .getEmailUri());

                try {
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sendIntent);
                } catch (Exception e) {
                }
            }
            log.info("Export schedule finished: {}\n{}", schedule, listener.getSuccess()
                    .describe());
        } catch (Exception e) {
            exception = e;
            log.error("Export schedule: " + schedule + " failed.", e);
        } finally {
            job = RunningMuini.createJob(context, listener, schedule, exception);
        }
        return new ScheduleResult(job, exception);
    }

    /**
     * Copies events from the schedule's calendar to its destination calendar. The source is first
     * exported into an in-memory Calendar, which is then inserted. One listener serves both
     * phases, so the export records are cleared before the insert. The final success summary
     * therefore describes the insert, plus the purge note if a purge ran.
     */
    static ScheduleResult transferSchedule(Context context, Schedule schedule, CountingProcessListener listener) {
        ProviderAccessor provider = ProviderAccessor.forResolver(context.getContentResolver());
        ExportProcessor exportProcessor = new ExportProcessor(context, provider, schedule.getCalendar(), listener);
        InsertProcessor iCalendarInsert = new InsertProcessor(context, provider, listener);

        Exception exception = null;
        Job job;
        log.info("Transfer schedule started: {}", schedule);

        try {
            LicenseController.getInstance(context).requireLicense(context);
            validateSchedule(schedule);
            Calendar calendar =
                    exportProcessor.exportCalendar(null, null, false, false, schedule.getExportConfiguration());

            // Stays null unless purging is configured, and purgeEvents is only reached in that
            // same case.
            List<Long> eventsToBeDeleted = null;

            // we're getting id's for delete:
            if (schedule.getExportConfiguration().isPurgeCalendarAfterTransfer()) {
                eventsToBeDeleted = new ArrayList<Long>();
                for (StatusObject<VEvent> status : listener.getEvents()) {
                    eventsToBeDeleted.add(status.getEventId());
                }
            }
            listener.clearEvents();
            // After this reset, getFailedCount below counts only insert failures. For example, 2
            // failed inserts block the purge even when the export itself had 0 failures.
            listener.resetSuccess();

            iCalendarInsert.insertFromCalendar(schedule.getDestinationCalendar(), calendar, schedule.getReminders(),
                    schedule.getConfiguration());

            // Events are deleted from the source only after an insert run that reported zero
            // failures.
            if (schedule.getExportConfiguration().isPurgeCalendarAfterTransfer() && listener.getSuccess()
                    .getFailedCount() == 0) {
                // The number of successful event deletions, read from the purge's progress
                // counters, is added to the success summary text.
                int eventsDeleted = PurgeTask.purgeEvents(context, schedule.getCalendar(), eventsToBeDeleted, listener)
                        .getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
                                ProcessListener.STATE.SUCCESS);

                listener.getSuccess()
                        .setAddition(context.getString(R.string.fragment_transfer_deleted_events_from_source,
                                eventsDeleted));
            }

            log.info("Transfer schedule finished: {}\n{}", schedule, listener.getSuccess()
                    .describe());
        } catch (Exception e) {
            exception = e;
            log.error("Transfer schedule: " + schedule + " failed.", e);
        } finally {
            job = RunningMuini.createJob(context, listener, schedule, exception);
        }
        return new ScheduleResult(job, exception);
    }

    /**
     * Every schedule type needs getCalendar. Only TRANSFER also needs a destination calendar, and
     * a missing one raises CalendarNotFoundException.
     */
    private static void validateSchedule(Schedule schedule) throws CalendarNotFoundException {
        if (schedule.getCalendar() == null || (Schedule.TYPE.TRANSFER == schedule.getType() && schedule.getDestinationCalendar() == null)) {
            throw new CalendarNotFoundException();
        }
    }

}
