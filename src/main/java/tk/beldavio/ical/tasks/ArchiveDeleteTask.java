/*
 * Deletes a given set of events from one Android calendar in a single provider batch.
 * buildArguments packs the calendar and the status objects gathered by a CountingProcessListener
 * into a two-element array, which getCalendar and getEvents read back by position. doInBackground
 * calls run2 with no outside listener, so run2 creates the task's own processListener, takes the
 * DELETE lock for the calendar, queues one delete per event, applies the batch and releases the
 * lock in a finally block. onPostExecute then shows a dialog built from processListener's success
 * summary, with a details button that opens the event list.
 */
package tk.beldavio.ical.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.tag.TagHandler;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.ical.tools.interprocessexclusion.LockerHelper;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Works both as a background ProcessTask2 and through the ProcessTask interface, so the same
 * deletion can be started from the UI or driven by a caller that passes its own listener to run2.
 */
public class ArchiveDeleteTask extends ProcessTask2<Serializable[], Void> implements   ProcessTask<Serializable[],Void>
{

    public ArchiveDeleteTask(Fragment dialog, LoadingPanel loadingView)
    {
        super(dialog, loadingView);
    }

    /**
     * Element 0 is the calendar and element 1 the listener's event list; the cast needs
     * getEvents() to return an ArrayList, or a ClassCastException is thrown here.
     */
    public static Serializable[] buildArguments(AndroidCalendar androidCalendar, CountingProcessListener listener)
    {
        return new Serializable[]{androidCalendar, (ArrayList<StatusObject<VEvent>>) listener.getEvents()};
    }

    @Override
    protected Void doInBackground(Serializable[] args)
    {
        // A null listener makes run2 create its own CountingProcessListener bound to this task.
        return run2(getContext2(), null, args);
    }

    private List<StatusObject<VEvent>> getEvents(Serializable[] args) {
        return (ArrayList<StatusObject<VEvent>>) args[1];
    }

    private AndroidCalendar getCalendar(Serializable[] args) {
        return (AndroidCalendar) args[0];
    }

    @Override
    public <X extends CountingProcessListener & MessageCallback> Void run2(final Context context, X listener, Serializable[] args)
    {
        AndroidCalendar androidCalendar = getCalendar(args);
        List<StatusObject<VEvent>> events = getEvents(args);

        ProviderAccessor accessor;

        // Calendars that need scoped access have their provider calls wrapped in a
        // CalendarScopedAccessor; the same accessor is used both to build the deletes and to
        // create the tag handler.
        if (androidCalendar.needsScopedAccess())
        {
            accessor = new CalendarScopedAccessor(ProviderAccessor.forResolver(context.getContentResolver()), androidCalendar);
        } else
        {
            accessor = ProviderAccessor.forResolver(context.getContentResolver());
        }
        // null stands where DeleteImportTask passes its ImportConfiguration, as no import settings
        // apply to this deletion.
        TagHandler tagHandler = TagHandler.create(null, androidCalendar, accessor, context);

        // Stays null until lockWithListener returns, so the finally block only unlocks a lock that
        // was actually obtained.
        Locker lock = null;
        try
        {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, androidCalendar);
            if (listener == null)
            {
                processListener = new CountingProcessListener(this);
            } else
            {
                listener.report(context.getString(R.string.deferred_delete_title, androidCalendar.getName()), R.string.deferred_delete_progress);
            }
            // The lock is keyed by "DELETE" and this calendar, and processListener is passed in so
            // it receives reports while the lock is being obtained; notifyDone follows once that
            // step is over.
            lock = LockerHelper.lockWithListener("DELETE", context, androidCalendar, processListener);
            processListener.notifyDone();
            // Registers the number of events with the listener before the loop reports each one.
            processListener.addCount(events.size());

            // Deletes are only collected here; nothing is submitted until applyBatch after the
            // loop, so an exception inside the loop applies no deletions and goes straight to the
            // finally block.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (StatusObject<VEvent> vEvent : events)
            {
                // One delete per stored event, matched on EventColumns.ID and built through the
                // accessor chosen above.
                operations.add(new QueryBuilder().setUri(EventColumns.CONTENT_URI).where(EventColumns.ID, vEvent.getEventId()).build()
                                                 .buildDelete(accessor));
                // Reports the state, count and exception already held in the StatusObject, not the
                // result of this deletion, since the batch has not run yet.
                processListener.onEventChanged(ProcessListener.OPERATION.DELETE, vEvent.getState(), vEvent.getEventId(), (VEvent) vEvent.getContent()
                                                                                                               .getObject(),
                        vEvent.getContent()
                              .getValues(), vEvent.getCount(), vEvent.getException());
                // The tag handler gets the same operations list that applyBatch later submits.
                tagHandler.onEventUpdated(vEvent.getEventId(), operations);
            }

            accessor.applyBatch(AndroidCalendar.PROVIDER_AUTHORITY, operations);

            // Reached only after applyBatch returns, so the change notice and the finish log
            // happen only for a batch that was applied.
            CalendarManager.notifyChanged(context);
            ProcessLogger.logFinish(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, androidCalendar.getId(),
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
        // processListener can still be null if the failure came before run2 created it; a null
        // success is logged then.
        ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.ARCHIVE_DELETE, null, exception,
                processListener != null ? processListener.getSuccess() : null, getCalendar(data).getId());
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        final Context context = getContext2();
        final Success success = processListener.getSuccess();
        SupportEmailSender listener = new SupportEmailSender(getActivity(), "Support");

        DialogInterface.OnClickListener onDetailsClicked = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The status objects go into EventDisplayFragment's pending slot before
                // startActivity, so they are already there when EventDisplayActivity starts.
                EventDisplayFragment.setPendingStatusObjects(processListener.getEvents());
                context.startActivity(new Intent(context, EventDisplayActivity.class));
            }
        };
        DialogFactory.showDeleteSuccessDialog(EventModelFactory.buildMessage(
                success, context, true), context, listener, null, onDetailsClicked);

    }


    @Override
    public Class<?> getTaskClass()
    {
        return ArchiveDeleteTask.class;
    }
}
