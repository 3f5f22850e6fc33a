/*
 * Runs an export of an Android calendar and then trims from its tally the events that an
 * EventFilter built from a chosen time range returns, before offering the result in a confirmation
 * dialog. The task wraps an inner ExportTask. Its onExported hook calls archiveEvents, which edits
 * the export listener's Success counts and event list in place, and showConfirmation later reads
 * that same listener. The time range field must be set before the inner export runs, so run2
 * stores it first. Arguments travel as a fixed-order Serializable array built by createArguments
 * and read back by the static accessors.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.exceptions.NoEventsToArchiveException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor.general.EventFilter;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.icalimportexport.premium.R;

public class ArchiveTask extends LoadingTask implements ProcessTask<Serializable[], Serializable> {

    /**
     * Inner export task that does the calendar work; its overridden hooks route the result back
     * into this task.
     */
    private ExportTask archiver;
    /**
     * Counter whose Success and event list are both edited by archiveEvents and displayed by
     * showConfirmation; set either by onProgress or from the inner export's own listener in run2.
     */
    private CountingProcessListener listener;
    /**
     * Cut-off handed to EventFilter; written by run2 before the export starts, because onExported
     * reads it from this field.
     */
    private long timeRange;

    public ArchiveTask(final Fragment fragment, LoadingPanel loadingView) {
        super(fragment, loadingView);
        archiver = new ExportTask(fragment, loadingView) {

            @Override
            protected void onExported(Calendar resultCalendar) {
                // Runs on the export result, so the counts the export just built are reduced
                // before anything is shown.
                archiveEvents(resultCalendar, getExportListener(), timeRange);
            }

            // Left empty, so the inner export reports no progress of its own; run2 reports the
            // archive title instead.
            @Override
            protected <E extends CountingProcessListener & MessageCallback> void showExportProgress(AndroidCalendar targetCalendar, Context context, E listener) {
            }

            // Ties the export's cancel state to this task, so cancelling the archive also stops
            // the inner export.
            @Override
            public boolean isCancelled() {
                return ArchiveTask.this.isCancelled();
            }
        };
    }

    /**
     * The array layout is fixed: index 0 is the time range, boxed to Long, then calendar, adapter
     * and configuration. The accessors below read these positions directly, so changing the order
     * here breaks all of them.
     */
    public static Serializable[] createArguments(long timeRange, AndroidCalendar calendar, CredentialInputAdapter adapter, ExportConfiguration configuration) {
        return new Serializable[]{
                timeRange,
                calendar,
                adapter,
                configuration
        };
    }

    /**
     * Takes a plain Serializable so it can be passed the whole argument array; it casts back to
     * the array and unboxes index 0.
     */
    public static long extractTimeRange(Serializable data) {
        return (Long) ((Serializable[]) data)[0];
    }

    public static AndroidCalendar getCalendar(Serializable[] arguments) {
        return (AndroidCalendar) arguments[1];
    }

    public static CredentialInputAdapter getAdapter(Serializable[] arguments) {
        return (CredentialInputAdapter) arguments[2];
    }

    public static ExportConfiguration getConfiguration(Serializable[] arguments) {
        return (ExportConfiguration) arguments[3];
    }

    @Override
    protected Object doInBackground(Object arguments) {
        // run2 returns null in every case, so the data handed to onSuccess is null.
        return runArchive((Serializable[]) arguments);
    }

    @Override
    protected void onSuccess(Object data, Object arguments) {
        showConfirmation((Serializable) data, (Serializable[]) arguments);
    }

    /**
     * Expects this.listener to be set already, by onProgress or by run2, since its Success and
     * events feed the message and the buttons.
     */
    protected void showConfirmation(Serializable data, final Serializable[] arguments) {
        getLoadingView().hide();

        final BaseActivity2 activity = (BaseActivity2) getActivity();

        final Success success = listener.getSuccess();

        final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArchiveTask.this.onConfirmed(activity, getCalendar(arguments), listener, getAdapter(arguments));
            }
        };

        // Sends the support email through the base class, then continues exactly as the confirm
        // button would.
        DialogInterface.OnClickListener emailListener = new SupportEmailSender(getActivity(), "Support") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                confirmListener.onClick(dialog, which);
            }
        };


        // Hands the listener's status objects to EventDisplayFragment through its static pending
        // slot, then opens the display activity, which picks them up.
        DialogInterface.OnClickListener viewListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventDisplayFragment.setPendingStatusObjects((List) listener.getEvents());
                activity.startActivity(new Intent(activity, EventDisplayActivity.class));
            }
        };

        // The message is the formatted time-range sentence followed by the Success summary,
        // converted from HTML in one pass.
        DialogFactory.showExportSuccessDialog(HtmlConverter.fromHtml(getContext2().getString(R.string.dialog_archive_time_range,
                AppConstants.dateFormat.format(new Date(extractTimeRange(arguments)))) + EventModelFactory.formatSuccess(success, activity)),
                activity, emailListener, confirmListener, viewListener);
    }

    /**
     * Empty hook that the confirm and email buttons call; subclasses supply the actual follow-up
     * work.
     */
    protected void onConfirmed(BaseActivity2 activity, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
    }

    private void archiveEvents(Calendar resultCalendar, CountingProcessListener listener, long timeRange) {
        try {
            List<VEvent> filteredEvents;

            // The events returned here are taken out of the counts below. If their number equals
            // the overall count, nothing would be left to archive.
            filteredEvents = new EventFilter(timeRange, EventFilter.UNSET)
                    .filterEvents(getContext2(), resultCalendar, listener, false, false);
            Success success = listener.getSuccess();
            if (success.overallCount == filteredEvents.size()) {
                throw new NoEventsToArchiveException();
            }

            // Example: overallCount 10 with 3 filtered events leaves 7, and overallEventsProcessed
            // drops by 6, two per event.
            success.overallCount -= filteredEvents.size();
            success.overallEventsProcessed -= (filteredEvents.size() * 2);
            for (VEvent component : filteredEvents) {
                for (int i = 0; i < listener.getEvents().size(); i++) {
                    StatusObject event = (StatusObject) listener.getEvents().get(i);
                    // Matches by object identity, so only the exact VEvent instance the export
                    // recorded is found. Its own count and those of its alarms and attendees are
                    // then subtracted through negative progress.
                    if (event.getContent() != null && event.getContent().getObject() == component) {
                        success.addProgress(ProcessListener.TYPE.EVENT, event.getOperation(), event.getState(), -event.getCount());
                        if (event.getAlarms() != null) {
                            for (StatusObject alarmObject : (List<StatusObject>) event.getAlarms()) {
                                success.addProgress(ProcessListener.TYPE.REMINDER, alarmObject.getOperation(), alarmObject.getState(), -alarmObject.getCount());
                            }
                        }
                        if (event.getAttendees() != null) {
                            for (StatusObject attendeeObject : (List<StatusObject>) event.getAttendees()) {
                                success.addProgress(ProcessListener.TYPE.ATTENDEE, attendeeObject.getOperation(), attendeeObject.getState(), -attendeeObject.getCount());
                            }
                        }
                        listener.getEvents().remove(i);
                    }
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked ones, so it leaves onExported
            // without a throws clause.
            throw sneakyThrow(t);
        }
    }

    protected Serializable runArchive(Serializable[] arguments) {
        return run2(getContext2(), null, arguments);
    }

    public <E extends CountingProcessListener & MessageCallback> Serializable run2(Context context, E listener, Serializable[] arguments) {
        // Must be set before archiver.run2, because onExported reads timeRange during that call.
        this.timeRange = extractTimeRange(arguments);
        AndroidCalendar calendar = getCalendar(arguments);
        CredentialInputAdapter adapter = getAdapter(arguments);

        // With no external listener, the export creates its own counter, which archiveEvents trims
        // and showConfirmation reads. With one, only a progress title is reported, and
        // this.listener stays as onProgress set it.
        if (listener != null) {
            listener.report(context.getString(R.string.deferred_archive_title, calendar.getDisplayName()), R.string.deferred_export_progress);
        }
        // The inner export takes its own argument format, so the adapter, calendar and
        // configuration are repacked for it.
        archiver.run2(context, listener, ExportTask.packArguments(adapter, calendar, getConfiguration(arguments)));
        if (listener == null) {
            this.listener = archiver.getExportListener();
        }
        return null;
    }

    @Override
    public void onProgress(CountingProcessListener listener) {
        this.listener = listener;
        // Forwards the same listener, so the export and this task count into one object.
        archiver.onProgress(listener);
    }

    @Override
    public final Class<?> getTaskClass() {
        return ArchiveTask.class;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
