/*
 * Deletes a whole Android calendar in the background once an inter-process lock keyed by the
 * calendar id is held. doInBackground keeps calling waitForLock(500). Between attempts it throws a
 * cancellation exception if the hosting context is gone, and returns -1 when the locker reports a
 * decision without granting the lock. onPostExecute maps the returned number to a success, in-use
 * or failure dialog.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.interprocessexclusion.Locker;
import tk.beldavio.icalimportexport.premium.R;

public class CalendarDeleteTask extends LoadingTask<AndroidCalendar, Integer>
{


    /**
     * Stored as a field and released in doInBackground's finally block; it is non-null from the
     * first line of the try onward.
     */
    Locker lock = null;

    public CalendarDeleteTask(Activity activity, LoadingPanel loadingView)
    {
        super(activity, loadingView);
    }

    @Override
    @SneakyThrows
    protected Integer doInBackground(AndroidCalendar androidCalendar)
    {
        try
        {

            lock = new Locker("");
            lock.startLocking(getContext2(), Long.toString(androidCalendar.getId()));
            setLoadingTextResource(R.string.locker_helper_locking);
            // Each pass waits once with waitForLock(500); only a granted lock, a dead context or a
            // decided locker ends the loop.
            while (true)
            {
                if (lock.waitForLock(500))
                {
                    setLoadingTextResource(R.string.task_calendar_delete_progress);
                    return CalendarTools.deleteCalendar(getContext2(), androidCalendar);

                } else
                {
                    if (!isContextAlive())
                    {
                        throw new ProcessingCancelledException();
                    }

                    if (lock.getDecided())
                    {
                        // -1 is the in-use marker that onPostExecute turns into the
                        // task_calendar_delete_failed_inuse dialog.
                        return -1;
                    }
                }
            }
        } finally
        {
            if (lock != null)
            {
                lock.unlock();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        // Any result of 1 or more counts as success, -1 means the lock was decided against, and
        // any other value, such as 0, shows the general failure dialog.
        if (result >= 1)
        {
            DialogFactory.showInfoDialog(getContext2().getString(R.string.task_calendar_delete_success),
                    getContext2());
        } else if (result == -1)
        {
            DialogFactory.showInfoDialog(getContext2().getString(R.string.task_calendar_delete_failed_inuse),
                    getContext2());
        } else
        {
            DialogFactory.showInfoDialog(getContext2().getString(R.string.task_calendar_delete_failed),
                    getContext2());
        }
    }
}
