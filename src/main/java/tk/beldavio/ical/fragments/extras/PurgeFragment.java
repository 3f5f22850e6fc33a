/*
 * Lets the user purge the calendar chosen as the top calendar, after confirming in a dialog, and
 * runs the purge as a PurgeTask through the detached-processing base class. createPurgeTask builds
 * a fresh task bound to this fragment and its loading panel. It is used both when the user
 * confirms and by the factory in updateResult, which lets the base class create the task again by
 * its class. createResultIntent describes the fragment stack to go with the job: ExtrasFragment,
 * then this fragment carrying the base and top calendars.
 */
package tk.beldavio.ical.fragments.extras;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.fragments.DetachedProcessingFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.PurgeTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.icalimportexport.premium.R;

public class PurgeFragment extends DetachedProcessingFragment implements View.OnClickListener, ContentCallback {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.PurgeActivity");

    private View startButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.startButton = view.findViewById(R.id.fragment_purge_start);
        this.startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == this.startButton) {
            // The calendar is captured once, so the confirm listener purges the same calendar
            // whose display name the dialog message shows.
            final AndroidCalendar calendar = getTopCalendar();

            DialogFactory.showConfirmDialog(getActivity(),
                    getString(R.string.activity_purge_dialog_title),
                    getString(R.string.activity_purge_dialog_message, calendar.getDisplayName()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task receives three things: a new PurgeTask, the calendar
                            // converted by PurgeTask.toSerializable, and the stack described by
                            // createResultIntent.
                            PurgeFragment.this.startProcessing(PurgeFragment.this.createPurgeTask(), PurgeTask.toSerializable(calendar), createResultIntent());
                        }
                    }, null);
        }
    }

    /**
     * The stack is ordered with ExtrasFragment below PurgeFragment, and only the PurgeFragment
     * entry carries arguments: the base and top calendars packed by putCalendars.
     */
    private StackRebuilder createResultIntent() {
        Bundle calendars = putCalendars(new Bundle(), getBaseCalendar(), getTopCalendar());
        return new StackRebuilder()
                .addFragment(ExtrasFragment.class)
                .addFragment(PurgeFragment.class, calendars);
    }


    /**
     * Returns a single factory keyed by PurgeTask.class, whose createTask delegates to
     * createPurgeTask.
     */
    @Override
    protected ServiceTransmitter.TaskFactory[] updateResult() {
        return new ServiceTransmitter.TaskFactory[]{
                new ServiceTransmitter.TaskFactory<PurgeTask>(PurgeTask.class) {
                    @Override
                    public PurgeTask createTask() {
                        return createPurgeTask();
                    }
                }
        };
    }

    /**
     * Each call makes a new task tied to this fragment instance and its current loading panel.
     */
    private PurgeTask createPurgeTask() {
        return new PurgeTask(this, getLoadingPanel());
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_purge_title);
    }
}
