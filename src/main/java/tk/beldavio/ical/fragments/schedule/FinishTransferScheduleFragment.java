/*
 * Finishes creating or editing a scheduled transfer from one calendar to another. With a Schedule
 * argument the selection comes from it; otherwise it comes from the argument bundle through
 * loadFromBundle, and after recreation from saved state, which wins. The change button opens
 * TransferFragment with request code 917, and its result reloads the selection. Saving checks that
 * both calendars exist and confirms the interval. submitSchedule then copies the selection into a
 * Schedule, and TransferScheduleSaveTask stores it, registers it with JobService, saves the
 * interval as the default and pops back to ScheduleTransferFragment.
 */
package tk.beldavio.ical.fragments.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

public class FinishTransferScheduleFragment extends CalendarFragment implements View.OnClickListener {
    private TextView    transferCalendarsText;
    private View        saveButton;
    private View        changeSourceButton;
    private Schedule    schedule;
    private NameView    nameView;
    /**
     * These selection fields are shared by updateResult, loadFromBundle, onSaveInstanceState, the
     * picker launch and submitSchedule. Any of them may be null.
     */
    private ArrayList<Reminder> reminders;
    private ExportConfiguration exportSettings;
    private ImportConfiguration importSettings;
    private Preferences store;
    private AndroidCalendar sourceCalendar;
    private AndroidCalendar destCalendar;
    private IntervalWidget intervalWidget;

    /**
     * Used for editing only. Without a schedule, onViewCreated expects the arguments to hold the
     * keys that loadFromBundle reads.
     */
    public static Bundle newArgs(final Schedule schedule) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("schedule", schedule);
        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_tranfer_schedule, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        store = Preferences.getInstance(getActivity());
        schedule = (Schedule) getArguments().getSerializable("schedule");

        transferCalendarsText   = (TextView) view.findViewById(R.id.fragment_finish_transfer_schedule_calendars);
        intervalWidget          = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);
        changeSourceButton      = view.findViewById(R.id.fragment_finish_transfer_source_change_button);
        saveButton              = view.findViewById(R.id.fragment_finish_import_schedule_save_button);

        nameView = (NameView) view.findViewById(R.id.view_name);
        changeSourceButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        updateResult();

        // Runs after updateResult so that a saved selection replaces the one taken from the
        // schedule or the arguments.
        if(savedInstanceState != null && savedInstanceState.getBoolean("savedTransferSelection")) {
            loadFromBundle(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The current selection is saved so that a recreation keeps it instead of reloading
        // from the arguments.
        super.onSaveInstanceState(outState);
        // intervalWidget is set only in onViewCreated. Before that nothing is saved and the marker
        // stays absent, so recreation falls back to the arguments.
        if(intervalWidget != null) {
            outState.putBoolean("savedTransferSelection", true);
            // The keys written here must match the ones loadFromBundle reads, or a restored
            // selection comes back null.
            outState.putAll(TransferFragment.createCalendarArguments(sourceCalendar, destCalendar, reminders, importSettings, exportSettings));
        }
    }

    private void updateResult() {
        if(schedule != null) {
            sourceCalendar      = schedule.getCalendar();
            destCalendar        = schedule.getDestinationCalendar();
            reminders           = schedule.getReminders();
            importSettings      = schedule.getConfiguration();
            exportSettings      = schedule.getExportConfiguration();

            intervalWidget.setInterval(schedule.getInterval(), 10 * 60 * 1000);
            nameView.setName(schedule.getName());
            // Despite its name, createResultIntent only refreshes the calendar text.
            createResultIntent();
        } else {
            intervalWidget.setInterval(store.getPlanInterval(), 10 * 60 * 1000);
            loadFromBundle(getArguments());
        }
    }

    /**
     * Builds bold HTML labels with each calendar's display name. A null calendar shows the error
     * string instead, so a missing source reads as its label followed by that message.
     */
    private void createResultIntent() {
        final String srcLabel = getString(R.string.activity_transfer_source_calendar);
        final String dstLabel = getString(R.string.activity_transfer_destination_calendar);
        final String sourceCalName = sourceCalendar != null ? sourceCalendar.getDisplayName() : getString(R.string.error_calendar_does_not_exist);
        final String targetCalName = destCalendar != null ? destCalendar.getDisplayName() : getString(R.string.error_calendar_does_not_exist);

        transferCalendarsText.setText(HtmlConverter.fromHtml(
                "<b>" + srcLabel + ":</b><br>" + sourceCalName + "<br><b>" + dstLabel + ":</b><br>" + targetCalName));
    }

    /**
     * Replaces all five selection fields at once. A missing key in the bundle gives null for that
     * field, and the text is refreshed afterwards.
     */
    private void loadFromBundle(Bundle bundle) {
        sourceCalendar      = (AndroidCalendar) bundle.getSerializable("androidCalendarSource");
        destCalendar        = (AndroidCalendar) bundle.getSerializable("androidCalendarDest");
        reminders           = (ArrayList<Reminder>) bundle.getSerializable("transferImportReminder");
        importSettings      = (ImportConfiguration) bundle.getSerializable("transferImportSettings");
        exportSettings      = ExportConfiguration.fromBundle(bundle);

        createResultIntent();
    }


    @Override
    public void onClick(final View v) {
        ClickGuard.guard(v);

        if (v == saveButton) {
            // Validation runs before the interval confirmation, so no confirmation dialog appears
            // when a calendar is missing.
            if(validateCalendars()) {
                intervalWidget.confirm(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSchedule();
                    }
                });
            }
        } else if (v == changeSourceButton) {
            // The current selection is passed along so the picker opens with it.
            Bundle bundle = TransferFragment.createArguments(false, true, sourceCalendar, destCalendar, reminders, importSettings, exportSettings);
            getActivityHost().startFragment(TransferFragment.class, bundle, 917, true);
        }
    }

    private boolean validateCalendars() {
        // Both calendars must be present because submitSchedule reads their ids.
        if(sourceCalendar == null || destCalendar == null) {
            DialogFactory.showInfoDialog(getString(R.string.fragment_finish_transfer_schedule_error), getContext());
            return false;
        }

        return true;
    }

    private void saveSchedule() {
        // An edited schedule keeps its stored type and flags. Only its selection, interval and
        // name are overwritten.
        if(schedule != null) {
            submitSchedule(schedule);
        } else {
            // The third flag is never set for transfers. Only new schedules get their type set here; edited
            // ones keep theirs.
            Schedule schedule = new Schedule(store.isTransferNotifications(), store.isTransferErrorNotifications(), false, store.isStoreOverviewPlannedTransfer());
            schedule.setType(Schedule.TYPE.TRANSFER);
            submitSchedule(schedule);
        }
    }

    @Override
    public void finishFragment() {
        // Leaves the screen the same way a successful save does.
        popBackTo(ScheduleTransferFragment.class);
    }

    private void submitSchedule(Schedule schedule) {
        schedule.setCalendarId(sourceCalendar.getId());
        schedule.setDestinationCalendarId(destCalendar.getId());
        schedule.setConfiguration(importSettings);
        schedule.setExportConfiguration(exportSettings);
        schedule.setReminders(reminders);
        schedule.setInterval(intervalWidget.getInterval());
        // Transfers always use network type NONE, and no network pinning is set.
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.NONE);
        schedule.setName(nameView.getName());

        new TransferScheduleSaveTask().execute(schedule);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 917: result of the calendar picker
        if(requestCode == 917) {
            // A cancelled picker keeps the current selection. Request code 917 is consumed here in
            // either case; other codes go to super.
            if(resultCode == Activity.RESULT_OK) {
                loadFromBundle(data.getExtras());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the schedule in the background, then registers it and returns to the transfer
     * schedule list.
     */
    private class TransferScheduleSaveTask extends LoadingTask {
        private TransferScheduleSaveTask() {
            super(FinishTransferScheduleFragment.this, FinishTransferScheduleFragment.this.getLoadingPanel());
        }

        // Untyped task callbacks, forwarded to the typed handlers below
        @Override
        protected Object doInBackground(Object o) {
            return storeSchedule((Schedule) o);
        }

        @Override
        protected void onResult(Object o) {
            onScheduleSaved((Schedule) o);
        }

        protected Schedule storeSchedule(Schedule schedule) {
            return Database.getInstance(getContext()).saveSchedule(schedule);
        }

        protected void onScheduleSaved(Schedule schedule) {
            super.onResult(schedule);

            // The next sync comes from the schedule returned by saveSchedule.
            JobService.requestAddForRetrigger("FinTraSched", getContext(), JobService.createWho(schedule).setNextSync(schedule.getNextRunTime()));

            // Only the interval becomes a default here. Reminders and configurations are not
            // written to Preferences.
            persistInterval();
            popBackTo(ScheduleTransferFragment.class);
        }
    }

    private void persistInterval() {
        store.setPlanInterval(intervalWidget.getInterval());
    }

    @Override
    protected String getSubtitle() {
        // No subtitle is shown for this screen.
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_transfer_title);
    }
}
