/*
 * Removes from an Android calendar the events that also appear in an import source, matching them
 * by UID and converted values. run2 checks the calendar and takes the DELETE lock. It then loads
 * events either by streaming or from CalendarLoader, converts each accepted event with
 * VEventConverter, looks up matching stored ids and deletes them one at a time, reporting each
 * outcome to processListener. An exception on a single event is recorded as FAILED and the loop
 * goes on, while cancellation and other errors leave run2 through its finally block. Success and
 * errors that come after some events were recorded both end in showErrorDialog, which adds the
 * error text in red when there is one.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.VEventParseListener;
import tk.beldavio.ical.processor._import.EventBatch;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor._import.StreamingImportContext;
import tk.beldavio.ical.processor._import.tag.TagHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.timezone.TimeZoneHelper;
import tk.beldavio.icalimportexport.premium.R;

public class DeleteImportTask extends ProcessTask2<Serializable[], Void>
{


    public DeleteImportTask(Fragment dialog, LoadingPanel loadingView)
    {
        super(dialog, loadingView);
    }

    /**
     * The argument order is fixed as adapter, calendar, configuration, and the three getters below
     * read those same indices.
     */
    public static Serializable[] buildArguments(CredentialInputAdapter adapter,
                                                AndroidCalendar androidCalendar, ImportConfiguration configuration)
    {
        return new Serializable[]{adapter, androidCalendar, configuration};
    }

    public static CredentialInputAdapter getAdapter(Serializable[] args)
    {
        return (CredentialInputAdapter) args[0];
    }


    public static AndroidCalendar getCalendar(Serializable[] args)
    {
        return (AndroidCalendar) args[1];
    }

    public static ImportConfiguration getConfiguration(Serializable[] args)
    {
        return (ImportConfiguration) args[2];
    }

    @Override
    protected Void doInBackground(Serializable[] args)
    {
        return run2(getContext2(), null, args);
    }

    @Override
    @SneakyThrows
    public <E extends CountingProcessListener & MessageCallback> Void run2(final Context context, E p_processListener,
                                                                           Serializable[] args)
    {
        EventBatch batch;
        AndroidCalendar androidCalendar = getCalendar(args);
        ImportConfiguration configuration = getConfiguration(args);
        CredentialInputAdapter adapter = getAdapter(args);

        // Checked before locking, so a missing calendar fails without touching the lock;
        // onErrorWithParam also skips the failure log when the calendar is null.
        if (androidCalendar == null)
        {
            throw new CalendarNotFoundException();
        }

        Locker lock = null;
        try
        {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.DELETE, adapter, androidCalendar);
            // Without a caller listener the task makes its own; a caller's listener instead
            // receives the deferred-delete title and progress text.
            if (p_processListener == null)
            {
                processListener = new CountingProcessListener(this);
            } else
            {
                p_processListener.report(
                        context.getString(R.string.deferred_delete_title, androidCalendar.getName()),
                        R.string.deferred_delete_progress);
            }
            // Taken before any events are loaded, so the whole load, convert and delete sequence
            // runs while the DELETE lock for this calendar is held.
            lock = LockerHelper.lockWithListener("DELETE", context, androidCalendar,
                    processListener);
            processListener.notifyDone();


            processListener.onStatus(context.getString(R.string.task_initialize_timezone), true, false);

            // With stream processing, StreamingImportContext reads the events through the adapter;
            // otherwise the calendar is parsed via CalendarLoader.loadCalendarCached and wrapped
            // in an EventBatch.
            if (configuration.isUseStreamProcessing())
            {
                batch = new StreamingImportContext(context, adapter, processListener, configuration);
            } else
            {
                batch = new EventBatch(CalendarLoader.loadCalendarCached(context, adapter, configuration,
                        new VEventParseListener(p_processListener, context, true)));
            }

            // Must run before getEventCount and getEvents are read below.
            batch.loadEvents();

            VEventConverter converter = new VEventConverter(configuration,
                    androidCalendar, new TimeZoneHelper(TimeZoneRegistryFactory.getInstance().createRegistry(),
                    context), null);

            ProviderAccessor accessor = ProviderAccessor.forResolver(context.getContentResolver());
            // The accessor is wrapped only when the calendar needs scoped access and it is not
            // already a CalendarScopedAccessor.
            if (androidCalendar.needsScopedAccess() && !(accessor instanceof CalendarScopedAccessor))
            {
                accessor = new CalendarScopedAccessor(accessor, androidCalendar);
            }

            // The count includes every loaded event, including ones that configuration.accepts
            // rejects below; those are never reported to the listener.
            processListener.addCount(batch.getEventCount());

            TagHandler tagHandler = TagHandler.create(configuration, androidCalendar, accessor, context);

            for (VEvent event : batch.getEvents())
            {
                // Rejected events are skipped without a report but still reach the cancellation
                // check below.
                if (configuration.accepts(event))
                {
                    try
                    {
                        ContentValues cv = converter.convert(event);
                        String uid = EventTools.getEventUid(event);
                        // Finds the ids of stored events in this calendar that match the converted
                        // values and the UID; there may be none, one or several.
                        List<Long> ids = EventTools.findEventIds(accessor, cv, androidCalendar.getId(), uid, true);

                        // delsum adds up the rows deleted for this one source event.
                        int delsum = 0;
                        for (Long eventId : ids)
                        {
                            delsum += EventTools.deleteEvent(eventId, accessor);
                            tagHandler.onEventDeleted(eventId);
                        }

                        // Example: deleting two matching copies reports SUCCESS with count 2,
                        // while no match reports SKIPPED with count 1, so each accepted event
                        // counts at least once.
                        processListener.onEventChanged(ProcessListener.OPERATION.DELETE,
                                ((delsum > 0) ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.SKIPPED), 0,
                                event, cv, delsum > 0 ? delsum : 1, null);

                    } catch (Exception e)
                    {
                        // No ContentValues are passed because conversion may be what failed; the
                        // loop then moves on to the next event.
                        processListener
                                .onEventChanged(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, 0,
                                        event,
                                        null, 1, e);

                    }
                }
                // Checked after every event, accepted or not; the exception ends run2 and the
                // finally block still releases the lock.
                if (this.processListener.isCancelled())
                {
                    throw new ProcessingCancelledException();
                }
            }
            // Sent only after the whole loop has finished without a cancellation or other
            // exception.
            CalendarManager.notifyChanged(context);

            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.DELETE, adapter, androidCalendar.getId(),
                    processListener.getSuccess());

        } finally
        {

            if (lock != null)
            {
                lock.unlock();
            }
        }

        return null;
    }

    @Override
    protected void onErrorWithParam(Exception exception, Serializable[] data)
    {
        // Logging needs getCalendar(data).getId(), so nothing is logged when no calendar was
        // supplied.
        if (getCalendar(data) != null)
        {
            ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.DELETE, getAdapter(data), exception, processListener != null
                    ? processListener
                    .getSuccess() : null, getCalendar(data).getId());
        }
        // The choice depends only on whether processListener recorded any event; even a single
        // FAILED entry leads to the summary dialog.
        if (processListener != null && processListener.getEvents() != null && !processListener.getEvents().isEmpty())
        {
            /*Exception was non fatal. User will be advised that the problem occured during deletion*/
            getLoadingView().hide();
            showErrorDialog(exception);
        } else
        {
            /*Exception was fatal. Deletion could not be executed at all*/
            super.onError(exception);
        }

    }

    @Override
    protected void onSuccess(Void params, Serializable[] origParams)
    {
        super.onSuccess(params, origParams);
        // A null error gives the plain summary with no red error paragraph.
        showErrorDialog(null);
    }

    /**
     * Used after success as well, where nonfatalError is null, so the same dialog shows both
     * outcomes.
     */
    private void showErrorDialog(Exception nonfatalError)
    {
        // The cast requires the hosting activity to be a BaseActivity2.
        final BaseActivity2 activity = (BaseActivity2) getActivity();
        final SupportEmailSender supportListener = new SupportEmailSender(activity, "Support");
        final Success success = processListener.getSuccess();

        final DialogInterface.OnClickListener onDetailsClicked = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                EventDisplayFragment.setPendingStatusObjects(processListener.getEvents());
                activity.startActivity(new Intent(getContext2(), EventDisplayActivity.class));
            }
        };

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(EventModelFactory.buildMessage(success, activity, true));
        if (nonfatalError != null)
        {
            // oldLength marks where the appended error text begins, so only that range turns red;
            // for example, a 40-character summary is coloured from index 40 to the new end.
            int oldLength = stringBuilder.length();
            stringBuilder.append(HtmlConverter.fromHtml("<br><br>"
                    + activity.getString(R.string.list_item_recent_schedule_error,
                    ExceptionToString.getErrorMessage(nonfatalError, activity))));
            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.error_red)), oldLength,
                    stringBuilder.length(), 0);
        }

        DialogFactory.showDeleteSuccessDialog(stringBuilder, activity, supportListener, null, onDetailsClicked);
    }

    /**
     * Left empty. onErrorWithParam calls the superclass version directly, so the fatal path still
     * reaches it.
     */
    @Override
    protected void onError(Exception exception)
    {

    }


    @Override
    protected boolean dismissProgressDialog()
    {
        return true;
    }

    @Override
    public final Class<?> getTaskClass()
    {
        return DeleteImportTask.class;
    }


}
