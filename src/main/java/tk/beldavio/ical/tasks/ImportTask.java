/*
 * Imports events into an Android calendar through InsertProcessor, either from an ical4j Calendar
 * given by setCalendar or from the source behind a CredentialInputAdapter. doInBackground creates
 * the task's own CountingProcessListener, while run2 sends a deferred-import message to a caller's
 * listener and imports with that listener. Arguments travel in a positional array of at least five
 * elements built by buildArguments. After success, or after an error once some events were
 * recorded, showResultDialog shows the summary with support, confirm and details actions, and
 * confirm passes the saved-credentials flag to the overridable onConfirm hook.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.model.models.formatters.EventModelFactory;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.MessageCallback;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

public class ImportTask extends ProcessTask2<Serializable[], Serializable>
{

    /* Calendar to import from instead of reading the input adapter */
    private Calendar calendar;

    /**
     * Protected, so instances are created only by subclasses or classes in this package.
     */
    protected ImportTask(Fragment dialog, LoadingPanel loadingView)
    {
        super(dialog, loadingView);
    }

    public static Serializable[] buildArguments(CredentialInputAdapter adapter,
                                                AndroidCalendar androidCalendar, ArrayList<Reminder> selectedReminders, ImportConfiguration configuration,
                                                boolean saveUserCredentials, Serializable... additionalParameters)
    {
        // Indices 0 to 4 are fixed and read by the getters below; extra parameters follow from
        // index 5, so one additional value makes a six-element array, and a null varargs array
        // adds nothing.
        List<Serializable> params = Lists.newArrayList(adapter, androidCalendar, selectedReminders, configuration, saveUserCredentials);
        if (additionalParameters != null && additionalParameters.length > 0)
        {
            params.addAll(Lists.newArrayList(additionalParameters));
        }
        return params.toArray(new Serializable[params.size()]);
    }

    public static CredentialInputAdapter getAdapter(Serializable[] args)
    {
        return (CredentialInputAdapter) args[0];
    }


    public static AndroidCalendar getCalendar(Serializable[] args)
    {
        return (AndroidCalendar) args[1];
    }

    private static ArrayList<Reminder> getReminders(Serializable[] args)
    {
        return (ArrayList<Reminder>) args[2];
    }

    public static ImportConfiguration getConfiguration(Serializable[] args)
    {
        return (ImportConfiguration) args[3];
    }

    /**
     * Index 4 holds the boxed saveUserCredentials value given to buildArguments.
     */
    protected static boolean getFlag(Serializable[] args)
    {
        return (Boolean) args[4];
    }

    /**
     * Reads the summary from processListener, so a run that set that field must come first.
     */
    public Success runDefault()
    {
        return this.processListener.getSuccess();
    }

    @Override
    protected Serializable doInBackground(Serializable[] args)
    {
        // A new listener for each run, bound to this task, so counts from an earlier run are not
        // carried over.
        this.processListener = new CountingProcessListener(this);
        InsertProcessor processor = new InsertProcessor(getContext2(), ProviderAccessor.forResolver(
                getContext2().getContentResolver()), this.processListener);
        // A calendar set through setCalendar takes priority over reading the input adapter.
        if (calendar != null)
        {
            processor.insertFromCalendar(getCalendar(args), calendar, getReminders(args),
                    getConfiguration(args));
        } else
        {
            processor.insertFromInput(getCalendar(args), getAdapter(args), getReminders(args),
                    getConfiguration(args));
        }
        return null;
    }

    public void setCalendar(Calendar calendar)
    {
        this.calendar = calendar;
    }

    /**
     * Imports with the caller's listener, so progress and results go there rather than to the
     * task's processListener field.
     */
    @Override
    public <E extends CountingProcessListener & MessageCallback> Serializable run2(
            Context context, E processListener, Serializable[] args)
    {
        notifyStart(getCalendar(args), context, processListener);
        InsertProcessor processor = new InsertProcessor(context, ProviderAccessor.forResolver(
                getContext2().getContentResolver()), processListener);
        if (calendar != null)
        {
            processor.insertFromCalendar(getCalendar(args), calendar, getReminders(args),
                    getConfiguration(args));
        } else
        {
            processor.insertFromInput(getCalendar(args), getAdapter(args), getReminders(args),
                    getConfiguration(args));
        }

        return null;
    }

    protected <E extends CountingProcessListener & MessageCallback> void notifyStart(AndroidCalendar calendar,
                                                                                     Context context, E processListener)
    {
        processListener.report(
                context.getString(R.string.deferred_import_title, calendar.getName()),
                R.string.deferred_import_progress);
    }

    /**
     * Switches the loading text to the timezone initialisation message when the done notification
     * arrives.
     */
    @Override
    public void notifyDone()
    {
        setLoadingTextResource(R.string.task_initialize_timezone);
    }

    @Override
    protected void onSuccess(Serializable params, Serializable[] origParams)
    {
        super.onSuccess(params, origParams);
        showResultDialog(params, origParams, null);
    }

    private void showResultDialog(Serializable params, final Serializable[] origParams, Exception nonfatalError)
    {
        final BaseActivity2 activity = (BaseActivity2) getActivity();
        Success e = processListener.getSuccess();


        // The confirm action reads the saveUserCredentials flag from origParams when clicked and
        // hands it to onConfirm.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ImportTask.this.onConfirm(activity, getFlag(origParams));
            }
        };

        // This subclass runs the normal support action and then the confirm listener, so sending
        // support mail also reaches onConfirm.
        SupportEmailSender supportListener = new SupportEmailSender(getActivity(), "Support")
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                super.onClick(dialog, which);
                listener.onClick(dialog, which);
            }
        };
        DialogInterface.OnClickListener onDetailsClicked = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                EventDisplayFragment.setPendingStatusObjects(processListener.getEvents());
                getContext2().startActivity(new Intent(activity, EventDisplayActivity.class));
            }
        };

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(EventModelFactory.buildMessage(e, activity, true));
        if (nonfatalError != null)
        {
            // oldLength marks where the error text begins, so only the appended part is coloured
            // red.
            int oldLength = stringBuilder.length();
            stringBuilder.append(HtmlConverter.fromHtml("<br><br>"
                    + activity.getString(R.string.list_item_recent_schedule_error,
                    ExceptionToString.getErrorMessage(nonfatalError, activity))));
            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.error_red)), oldLength,
                    stringBuilder.length(), 0);
        }

        DialogFactory.showImportSuccessDialog(stringBuilder, activity, supportListener, listener, onDetailsClicked);
    }

    /**
     * Left empty. onErrorWithParam calls the superclass version directly for fatal errors.
     */
    @Override
    protected void onError(Exception exception)
    {

    }

    @Override
    protected void onErrorWithParam(Exception exception, Serializable[] data)
    {
        // The choice rests on whether processListener recorded any event; data is passed on so the
        // confirm action can still read its flag.
        if (processListener != null && processListener.getEvents() != null && !processListener.getEvents().isEmpty())
        {
            /*Exception was non fatal. User will be advised that the problem occured during import*/
            getLoadingView().hide();
            showResultDialog(null, data, exception);
        } else
        {
			/*Exception was fatal. Import could not be executed at all*/
            super.onError(exception);
        }
    }

    /**
     * Hook for subclasses; userCredentials is the saveUserCredentials value from buildArguments.
     */
    protected void onConfirm(BaseActivity2 activity, boolean userCredentials)
    {

    }

    @Override
    public final Class<?> getTaskClass()
    {
        return ImportTask.class;
    }


}
