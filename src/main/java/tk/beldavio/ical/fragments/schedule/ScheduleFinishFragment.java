/*
 * Final step for creating or editing an export schedule. createArguments supplies an adapter and
 * export configuration for a new schedule; createEditArguments supplies an existing Schedule,
 * whose values take precedence, and saved state overrides both. Tapping the source view opens
 * ExportFragment with request 917, and its result replaces the adapter and configuration before
 * updateResult redraws the widgets. Save first waits for the interval widget to confirm, then
 * copies the screen into the Schedule and persists it on ScheduleSaveTask. After that it registers
 * the schedule with JobService, stores the interval as the new default and pops back to
 * ExportScheduleFragment.
 */
package tk.beldavio.ical.fragments.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.fragments.ExportFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

public class ScheduleFinishFragment extends CalendarFragment implements View.OnClickListener, ContentCallback {

    /**
     * KEY_ADAPTER is also the key read from ExportFragment's result extras in onActivityResult.
     */
    private static final String KEY_ADAPTER  = "adapter";
    private static final String KEY_SCHEDULE = "schedule";

    /**
     * Non-null only in edit mode; it then provides the initial values and is the object that gets
     * saved.
     */
    private Schedule        schedule;
    private NetworkTypeWidget networkWidget;
    private IntervalWidget intervalWidget;
    private View           saveButton;
    private DataSourceView sourceView;

    private CredentialInputAdapter credentialAdapter;
    private Preferences            settingsStore;
    private NameView                        nameView;
    private ExportConfiguration  exportConfiguration;

    /**
     * exportConfiguration is dereferenced, so it must not be null. The configuration is spread
     * into the bundle by putInto and read back by ExportConfiguration.fromBundle in onViewCreated.
     */
    public static Bundle createArguments(AndroidCalendar calendar, BasicInputAdapter adapter, ExportConfiguration
         exportConfiguration) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ADAPTER, adapter);
        exportConfiguration.putInto(bundle);
        bundle.putAll(CalendarFragment.calendarArgsInSchedule(calendar, true));

        return bundle;
    }

    public static Bundle createEditArguments(AndroidCalendar calendar, Schedule schedule) {
        Bundle bundle = new Bundle();
        bundle.putAll(CalendarFragment.calendarArgsInSchedule(calendar, true));
        bundle.putSerializable(KEY_SCHEDULE, schedule);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_export_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsStore = Preferences.getInstance(getActivity());


        // Initial values are applied in three layers: arguments, then the edited schedule, then
        // saved state. For example, when editing, a rotation after picking a new source keeps the
        // new source rather than the schedule's original one.
        credentialAdapter = (CredentialInputAdapter) getArguments().getSerializable(KEY_ADAPTER);
        exportConfiguration = ExportConfiguration.fromBundle(getArguments());

        schedule = (Schedule) getArguments().getSerializable(KEY_SCHEDULE);
        if (schedule != null) {
            credentialAdapter = schedule.getAdapter();
            exportConfiguration = schedule.getExportConfiguration();
        }

        if (savedInstanceState != null) {
            credentialAdapter = (CredentialInputAdapter) savedInstanceState.getSerializable(KEY_ADAPTER);
            exportConfiguration = ExportConfiguration.fromBundle(savedInstanceState, true);
        }

        sourceView = (DataSourceView) view.findViewById(R.id.fragment_finish_import_source);
        sourceView.setOnClickListener(this);
        intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);

        saveButton = view.findViewById(R.id.fragment_finish_import_schedule_save_button);

        networkWidget = (NetworkTypeWidget) view.findViewById(R.id.fragment_finish_export_network);
        nameView = (NameView) view.findViewById(R.id.view_name);
        saveButton.setOnClickListener(this);

        // Called only after every widget is bound, because it writes to all of them.
        updateResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the current adapter and configuration, including one picked through
        // ExportFragment, so onViewCreated's last layer restores them.
        outState.putSerializable(KEY_ADAPTER, credentialAdapter);
        exportConfiguration.putInto(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * credentialAdapter must be non-null here. An email adapter hides the interval widget. The
     * network widget is shown when the type is null or remote.
     */
    private void updateResult() {

        if (credentialAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            intervalWidget.setVisibility(View.GONE);
        } else {
            intervalWidget.setVisibility(View.VISIBLE);
        }

        sourceView.setCredentialInputAdapter(credentialAdapter);

        boolean networkWidgetVisible = credentialAdapter.getType() == null || credentialAdapter.getType().isRemote();
        networkWidget.setVisibility(networkWidgetVisible ? View.VISIBLE : View.GONE);

        // Edit mode pre-fills interval, network and name from the schedule. A new schedule starts
        // with the interval stored by updateInterval after the last save.
        if (schedule != null) {
            intervalWidget.setInterval(schedule.getInterval(), 600000L);
            networkWidget.setNetworkType(schedule.getNetworkType(), schedule.getNetworkPinning());
            nameView.setName(schedule.getName());
        } else {
            intervalWidget.setInterval(settingsStore.getPlanInterval(), 600000L);
        }

    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == saveButton) {
            // save runs only when the interval widget calls back; otherwise nothing is written.
            intervalWidget.confirm(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            });
        } else if (v == sourceView) {
            // Reopens export selection with the current adapter and configuration; the chosen
            // values come back through onActivityResult with request code 917.
            Bundle bundle = ExportFragment.createExportArgs(false, getTopCalendar(), true, credentialAdapter, exportConfiguration);

            getActivityHost().startFragment(ExportFragment.class, bundle, 917, true);
        }

    }

    private void save() {
        createResultIntent();
    }

    private void createResultIntent() {
        if (schedule != null) {
            writeSchedule(schedule);
        } else {
            // A new schedule takes its notification and overview flags from the current
            // preferences.
            writeSchedule(new Schedule(settingsStore.isExportNotifications(), settingsStore.isExportErrorNotifications(), false, settingsStore.isStoreOverviewPlannedExport()));
        }
    }

    /**
     * Copies the full screen state into the schedule, forces the export type and ties it to the
     * top calendar's id. It then saves in the background, so the fragment must still be attached
     * when ScheduleSaveTask finishes.
     */
    private void writeSchedule(Schedule schedule) {
        schedule.setAdapter(credentialAdapter);
        schedule.setExportConfiguration(exportConfiguration);
        schedule.setType(Schedule.TYPE.EXPORT);
        schedule.setCalendarId(getTopCalendar().getId());
        schedule.setInterval(intervalWidget.getInterval());
        schedule.setNetworkType(networkWidget.getNetworkType());
        schedule.setNetworkPinning(networkWidget.getPinnedNetworks());
        schedule.setName(nameView.getName());

        new ScheduleSaveTask().execute(schedule);
    }

    private void updateInterval() {

        settingsStore.setPlanInterval(intervalWidget.getInterval());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result for request 917 is handled; cancelled or other results go to
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 917) {
            Bundle extras = intent.getExtras();
            credentialAdapter = (CredentialInputAdapter) extras.getSerializable(KEY_ADAPTER);
            exportConfiguration = ExportConfiguration.fromIntent(intent);

            // Redraws the widgets for the newly chosen adapter, for example hiding the interval
            // for an email adapter.
            updateResult();

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_export_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    /**
     * Persists the schedule off the main thread. The object returned by saveSchedule, not the one
     * passed in, is what the job is registered with.
     */
    private class ScheduleSaveTask extends LoadingTask<Schedule, Schedule> {

        private ScheduleSaveTask() {
            super(ScheduleFinishFragment.this, ScheduleFinishFragment.this.getLoadingPanel());
        }

        @Override
        protected Schedule doInBackground(Schedule schedule) {
            return persistSchedule(schedule);
        }

        protected Schedule persistSchedule(Schedule schedule) {
            Database dataModel = Database.getInstance(getContext2());
            return dataModel.saveSchedule(schedule);
        }

        @Override
        protected void onPostExecute(Schedule schedule) {
            onScheduleSaved(schedule);
        }

        /**
         * Finishes the LoadingTask handling first, then asks JobService to schedule the next run
         * from the saved schedule's next run time. It then stores the interval as the default for
         * new schedules and returns to the overview.
         */
        protected void onScheduleSaved(Schedule schedule) {
            super.onPostExecute(schedule);
            JobService.requestAddForRetrigger(
                "FinExpSched",
                getContext2(),
                JobService.createWho(schedule).setNextSync(schedule.getNextRunTime()));

            //write back interval
            updateInterval();
            popBackTo(ExportScheduleFragment.class);
        }
    }
}
