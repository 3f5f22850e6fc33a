/*
 * Export screen. It shows an input view for the export destination and an export settings view,
 * seeded from the arguments or from the last stored export adapter and default settings. Pressing
 * the start button stores the chosen adapter and flags as the new defaults and runs a
 * CalendarCheckTask. On success, it opens ScheduleFinishFragment for a root screen in schedule
 * mode, starts an ExportTask through startProcessing for a root screen outside a schedule, or
 * returns the adapter and configuration to the caller with deliverResult for a non-root screen.
 * After an export, email destinations are sent through SendEmailClickListener, possibly after a
 * donate dialog.
 */
package tk.beldavio.ical.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.schedule.ScheduleFinishFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.CalendarCheckTask;
import tk.beldavio.ical.tasks.ExportTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SendEmailClickListener;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.premium.R;

public class ExportFragment extends DetachedProcessingFragment implements View.OnClickListener, ContentCallback {
    private Preferences dataManager;
    private InternetFavoriteView inputView;
    private CredentialInputAdapter credentialAdapter;
    private ExportSettingsView exportSettingsView;

    private FloatingActionButton startButton;
    /**
     * Read from "isroot", default true. When false, the chosen adapter and configuration are
     * returned through deliverResult instead of being exported.
     */
    private boolean isRoot;
    /**
     * Set in loadSettings; performExport reads a fresh configuration from the settings view
     * instead.
     */
    private ExportConfiguration exportConfiguration;

    /**
     * The adapter and the configuration are stored only when non-null. When they are absent,
     * loadSettings falls back to the values saved in Preferences.
     */
    public static Bundle createExportArgs(boolean isRoot, AndroidCalendar calendar, boolean inSchedule,
                                          BasicInputAdapter credentialAdapter, ExportConfiguration exportConfiguration) {
        Bundle args = new Bundle();
        args.putBoolean("isroot", isRoot);
        if (credentialAdapter != null)
            args.putSerializable("adapter", credentialAdapter);
        if (exportConfiguration != null)
            exportConfiguration.putInto(args);
        // Merges in the inSchedule flag that CalendarFragment.onCreate reads back.
        args.putAll(CalendarFragment.calendarArgsInSchedule(calendar, inSchedule));
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataManager = Preferences.getInstance(getActivity());
        startButton = (FloatingActionButton) view.findViewById(R.id.fragment_export_startbackup);
        inputView = (InternetFavoriteView) view.findViewById(R.id.fragment_export_input_view);
        inputView.setup((BaseActivity2) getActivity(), this, getLoadingPanel());
        inputView.enableExportMode();
        startButton.setOnClickListener(this);
        // getArguments() must be non-null here; createExportArgs always supplies the bundle.
        isRoot = getArguments().getBoolean("isroot", true);
        // Shows a forward arrow in schedule mode, where pressing leads to the next step, and an
        // upload icon otherwise.
        startButton.setImageResource(isInSchedule() ? R.drawable.ic_arrow_forward_black_24dp : R.drawable.ic_cloud_upload_black_24dp);
        inputView.setCalendar(getTopCalendar());
        exportSettingsView = (ExportSettingsView) view.findViewById(R.id.fragment_export_export_settings);
        loadSettings();
    }

    private void loadSettings() {
        // An explicit "adapter" argument wins over the last export stored in Preferences. If
        // neither yields an adapter, the input view is left as it is.
        if (getArguments().containsKey("adapter"))
            credentialAdapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");
        else
            credentialAdapter = dataManager.getLastExportAdapter();
        if (credentialAdapter != null) {
            inputView.setBasicInputAdapter(credentialAdapter);
        }
        // When fromBundle returns null, a configuration is built from the stored default export
        // flags.
        exportConfiguration = ExportConfiguration.fromBundle(getArguments(), false);
        if (exportConfiguration == null)
            exportConfiguration = new ExportConfiguration(dataManager.getDefaultExportSettings());
        exportSettingsView.setExportConfiguration(exportConfiguration);

        // The option for deleted events is offered only outside schedule mode.
        if (!isInSchedule()) {
            exportSettingsView.showExportDeletedOption();
        }
    }

    private void startExport(final CredentialInputAdapter adapter, final ExportConfiguration exportConfiguration) {
        // startProcessing receives the task to run now, its packed arguments, and a StackRebuilder
        // holding this fragment class with export args for the same adapter and configuration.
        startProcessing(new ExportTask(this, getLoadingPanel()) {
                            @Override
                            protected void onDialogDismissed(BaseActivity2 activity, CredentialInputAdapter adapter) {
                                handleAdapterClick(activity, adapter);
                            }
                        },
                ExportTask.packArguments(adapter, getTopCalendar(), exportConfiguration),
                buildExportTask(adapter, exportConfiguration)
        );
    }

    private void handleAdapterClick(BaseActivity2 activity, CredentialInputAdapter adapter) {
        DialogInterface.OnClickListener onClickListener = new SendEmailClickListener(activity, adapter);

        // There are three cases. A licensed email export sends at once. An unlicensed email export
        // goes through showExportDialog with the sender as follow-up. Any other type gets
        // showExportDialog with no follow-up.
        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL && getActivityHost().isLicensed()) {
            // Send directly without showing the donate dialog
            onClickListener.onClick(null, 0);
        } else if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            // Send after the donate dialog
            showExportDialog(activity, onClickListener);
        } else {
            // Only show the donate dialog
            showExportDialog(activity, null);
        }
    }

    @Override
    public ServiceTransmitter.TaskFactory[] updateResult() {
        return new ServiceTransmitter.TaskFactory[]{
                new ServiceTransmitter.TaskFactory(ExportTask.class) {
                    @Override
                    public Object createTask() {
                        return createExportTask();
                    }

                    public ExportTask createExportTask() {
                        return new ExportTask(ExportFragment.this, ExportFragment.this.getLoadingPanel()) {
                            @Override
                            protected void onDialogDismissed(BaseActivity2 activity, CredentialInputAdapter adapter) {
                                handleAdapterClick(activity, adapter);
                            }
                        };
                    }
                }
        };
    }

    private StackRebuilder buildExportTask(final CredentialInputAdapter adapter,
                                           final ExportConfiguration exportConfiguration) {
        // The rebuilt arguments keep isRoot but always set inSchedule to false.
        return new StackRebuilder().addFragment(ExportFragment.class, createExportArgs(isRoot, getTopCalendar(), false, adapter, exportConfiguration));
    }

    /**
     * The donate dialog appears only for unlicensed users once Preferences reports that the
     * buy-count limit is reached. Otherwise the follow-up listener, if there is one, runs directly
     * with a null dialog and 0. The count is incremented on every call, whichever branch ran.
     */
    private void showExportDialog(final BaseActivity2 activity, final DialogInterface.OnClickListener onClickListener) {
        // followingAction can be a new task or just an onClick listener
        if (!activity.isLicensed() && dataManager
                .isBuyCountLimitReached()) {
            DialogFactory
                    .showDonateDialog(activity, activity.newDialogBuilder(onClickListener), activity.newAlertBuilder(onClickListener),
                            onClickListener);
        } else {
            if (onClickListener != null)
                onClickListener.onClick(null, 0);
        }
        dataManager.incrementBuyCount();
    }


    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);

        if (v == startButton) {
            performExport();
        }
    }

    /**
     * The current choice is read from the view. With no adapter selected, the press does nothing
     * and nothing is saved.
     */
    private void performExport() {
        // Update settings
        credentialAdapter = inputView.getBasicInputAdapter();
        final ExportConfiguration exportConfiguration = exportSettingsView.getExportConfiguration();

        if (credentialAdapter != null) {
            // Adapter and flags are saved as defaults before the calendar check, so they persist
            // even if onSuccess never runs.
            dataManager.setLastExport(credentialAdapter);
            dataManager.setDefaultExportSettings(exportConfiguration.getFlags());

            final AndroidCalendar calendar = getTopCalendar();
            new CalendarCheckTask(credentialAdapter, calendar, this, getLoadingPanel()) {
                @Override
                public void onSuccess() {
                    // Root screens act on the choice themselves; a non-root screen returns it to
                    // the screen that opened it.
                    if (isRoot) {
                        if (isInSchedule()) {
                            openFragment(ScheduleFinishFragment.class, ScheduleFinishFragment.createArguments(calendar, credentialAdapter, exportConfiguration), 0, true);
                        } else {
                            startExport(credentialAdapter, exportConfiguration);
                        }
                    } else {
                        // Returns the adapter and configuration; deliverResult adds the calendars
                        // and the resultFromFragment marker.
                        Intent data = new Intent();
                        data.putExtra("adapter", credentialAdapter);
                        exportConfiguration.putInto(data);
                        deliverResult(data);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1023 go to the input view without the code; all other codes go
        // to the base handling.
        if (requestCode == 1023) {
            inputView.onActivityResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // The input view is brought in line with the current top calendar on every onResume() call.
        inputView.setCalendar(getTopCalendar());
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The input view adds its items after the base class has removed the filter and favorites
        // items.
        inputView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The input view gets the first chance to handle an item; only items it leaves unhandled
        // reach the base class.
        return inputView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void setTopCalendar(AndroidCalendar calendar) {
        super.setTopCalendar(calendar);
        // The view is null when onCreate(Bundle) restores a top calendar before onViewCreated. It gets
        // the raw argument, not the base fallback.
        if (inputView != null)
            inputView.setCalendar(calendar);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_export_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
