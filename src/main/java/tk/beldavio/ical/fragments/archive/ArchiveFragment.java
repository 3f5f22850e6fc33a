/*
 * Runs the archive flow: the user picks a destination through the input view, a cutoff date and
 * export settings, then starts an archive run for the top calendar. On start, the choices are
 * saved to Preferences and CalendarCheckTask runs first; only its onSuccess hands an ArchiveTask
 * to startProcessing. When the archive reports back through onConfirmed, an email adapter first
 * triggers the send-mail listener, and then two confirmation dialogs must both be accepted before
 * ArchiveDeleteTask is started. The screen's inputs come from saved state, else arguments, else
 * the last stored Preferences. updateResult supplies factories that rebuild both task types with
 * the same callbacks.
 */
package tk.beldavio.ical.fragments.archive;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.fragments.DetachedProcessingFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter.TaskFactory;
import tk.beldavio.ical.tasks.ArchiveDeleteTask;
import tk.beldavio.ical.tasks.ArchiveTask;
import tk.beldavio.ical.tasks.CalendarCheckTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.SendEmailClickListener;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.premium.R;

public class ArchiveFragment extends DetachedProcessingFragment implements View.OnClickListener, ContentCallback {

    /**
     * Bundle keys shared by createArguments, onSaveInstanceState and restoreState, so arguments
     * and saved state are read by the same code path.
     */
    private static final String KEY_ADAPTER = "archiveAdapter";
    private static final String KEY_TIME    = "archiveTime";

    private InternetFavoriteView inputView;
    private DatePicker  datePicker;
    private Preferences settings;
    private ExportSettingsView exportSettingsView;
    private View startButton;


    /**
     * Builds the arguments that restoreState reads on first creation; buildArchiveTask also uses
     * it for the rebuilt ArchiveFragment. A time of 0 counts as "no date" there, so the picker
     * keeps its default.
     */
    public static Bundle createArguments(CredentialInputAdapter internetAccount, long time) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ADAPTER, internetAccount);
        bundle.putLong(KEY_TIME, time);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate because restoreState, called from onViewCreated, falls back to these
        // preferences.
        settings = Preferences.getInstance(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whatever the input view currently holds, even if the archive was never started,
        // so a recreated fragment shows the same destination.
        outState.putSerializable(KEY_ADAPTER, inputView.createAdapter(false, true));
        // Stored as the start of the picked day; setDate turns it back into a year, month and day.
        outState.putLong(KEY_TIME, getSelectedTimeMillis());
        // Written with putInto and read back in restoreState through
        // ExportConfiguration.fromBundle.
        exportSettingsView.getExportConfiguration().putInto(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = (DatePicker) view.findViewById(R.id.fragment_archive_datepicker);

        // The default date is one day before today; Calendar.add rolls across month and year
        // boundaries, so on the first of a month it shows the last day of the previous month.
        // restoreState may replace it.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);

        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        startButton = view.findViewById(R.id.fragment_archive_start);

        ((TextView) view.findViewById(R.id.fragment_archive_description)).setText(HtmlConverter.fromHtml(getString(R.string
            .fragment_archive_description)));

        inputView = (InternetFavoriteView) view.findViewById(R.id.fragment_archive_input_view);
        // The input view needs the host, this callback and the loading panel before it is switched
        // to export mode and given the current top calendar.
        inputView.setup(getActivityHost(), this, getLoadingPanel());
        inputView.enableExportMode();
        inputView.setCalendar(getTopCalendar());

        exportSettingsView = (ExportSettingsView) view.findViewById(R.id.fragment_archive_export_settings);

        startButton.setOnClickListener(this);

        // Saved state wins over arguments: after recreation the user's edits are restored, while a
        // first launch uses the values passed through createArguments.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    /**
     * Fills the date, the adapter and the export settings, each separately, from the bundle first
     * and from Preferences second. For example, if the bundle has a time but no adapter, the date
     * comes from the bundle and the adapter from getLastArchiveAdapter. A null bundle skips
     * straight to Preferences.
     */
    private void restoreState(Bundle savedInstanceState) {
        CredentialInputAdapter adapter      = null;
        long                   time         = 0;
        ExportConfiguration    config       = null;

        if (savedInstanceState != null) {
            time = savedInstanceState.getLong(KEY_TIME, 0);
            if (time != 0) setDate(time);
            adapter = (CredentialInputAdapter) savedInstanceState.getSerializable(KEY_ADAPTER);
            config = ExportConfiguration.fromBundle(savedInstanceState, false);

        }

        // Still null after the bundle, so the last adapter used for an archive is offered.
        if (adapter == null) adapter = settings.getLastArchiveAdapter();


        // A time of 0 means neither the bundle nor an earlier step gave a date.
        if (time == 0) time = settings.getLastArchiveTime();

        if (config == null) {
            int flags = settings.getLastArchiveExportSettings();
            // -1: no archive flags stored yet, fall back to the export flags
            if (flags == -1) flags = settings.getDefaultExportSettings();

            // Built from raw flags, either the archive flags or the general export defaults.
            config = new ExportConfiguration(flags);
        }

        // With no adapter from any source, the input view keeps its own state.
        if (adapter != null)
            inputView.setBasicInputAdapter(adapter);

        // If both the bundle and Preferences give 0, the "yesterday" default set in onViewCreated
        // stays.
        if (time != 0) {
            setDate(time);
        }

        exportSettingsView.setExportConfiguration(config);
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        // The start button is the only view this listener is registered on.
        if (v == startButton) {
            createResultIntent();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inputView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The input view gets first chance at the item; the superclass only sees it if the input
        // view returns false.
        return inputView.onOptionsItemSelected(item)
            || super.onOptionsItemSelected(item);
    }


    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_archive_title);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 1023 go to the input view; every other code goes to the
        // superclass.
        if (requestCode == 1023)
            inputView.onActivityResult(resultCode, data);
        else super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Does nothing until a destination is chosen. The choices are saved before CalendarCheckTask
     * runs, so they are remembered even if the check fails. The date, the configuration and the
     * calendar are captured now, so later changes to the screen do not affect this run.
     */
    private void createResultIntent() {
        final CredentialInputAdapter adapter = inputView.getBasicInputAdapter();

        if (adapter != null) {
            final long            time          = getSelectedTimeMillis();
            final ExportConfiguration configuration = exportSettingsView.getExportConfiguration();
            saveSettings(adapter, time, configuration);

            final AndroidCalendar calendar = getTopCalendar();
            new CalendarCheckTask(adapter, calendar, this, getLoadingPanel()) {

                @Override
                public void onSuccess() {

                    // Starts the archive with a processor whose callback leads to
                    // handleArchiveResult. The StackRebuilder carries the adapter and the captured
                    // time.
                    startProcessing(createProcessor(),
                        ArchiveTask.createArguments(time, calendar, adapter, configuration),
                        buildArchiveTask(
                            adapter,
                            time
                        ));

                }
            }.execute();

        }
    }

    /**
     * Writes the three values that restoreState reads as its fallback on the next visit; the
     * export settings are stored as their flag integer.
     */
    private void saveSettings(CredentialInputAdapter adapter, long time, ExportConfiguration configuration) {
        settings.setLastArchive(adapter);
        settings.setLastArchiveTime(time);
        settings.setLastArchiveExportSettings(configuration.getFlags());
    }

    /**
     * A new ArchiveTask whose onConfirmed forwards to handleArchiveResult. updateResult uses the
     * same method, so a rebuilt task reports to the same place.
     */
    private ArchiveTask createProcessor() {
        return new ArchiveTask(this, getLoadingPanel()) {
            @Override
            protected void onConfirmed(
                BaseActivity2 activity,
                AndroidCalendar calendar, CountingProcessListener counter,
                CredentialInputAdapter adapter) {
                handleArchiveResult(
                    activity, calendar,
                    counter, adapter);

            }
        };
    }

    private ArchiveDeleteTask createCheckTask() {
        return new ArchiveDeleteTask(this, getLoadingPanel());
    }

    @Override
    public void onResume() {
        // Refreshes the input view's calendar before super.onResume, because the top calendar may
        // have changed while the fragment was paused.
        inputView.setCalendar(getTopCalendar());
        super.onResume();
    }

    @Override
    protected TaskFactory[] updateResult() {
        return new TaskFactory[]{
            new TaskFactory(ArchiveTask.class) {

                @Override
                public Object createTask() {
                    return createProcessor();
                }
            }
            ,
            new TaskFactory(ArchiveDeleteTask.class) {

                @Override
                public Object createTask() {
                    return createCheckTask();
                }
            },
        };

    }

    @Override
    public void setTopCalendar(AndroidCalendar calendar) {
        super.setTopCalendar(calendar);
        // setTopCalendar can run before onViewCreated has assigned inputView, so the view is only
        // updated once it exists.
        if (inputView != null)
            inputView.setCalendar(calendar);
    }

    private void handleArchiveResult(
        BaseActivity2 activity,
        AndroidCalendar calendar, CountingProcessListener counter
        , CredentialInputAdapter adapter) {

        Preferences settingsStore = Preferences.getInstance(getContext());
        // Also records the archive destination as the last export destination.
        settingsStore.setLastExport(adapter);

        // Both branches end in confirmDelete. An email adapter first has its send-mail listener
        // invoked directly, with no dialog and index 0.
        if (adapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
            new SendEmailClickListener(activity, adapter).onClick(null, 0);
            confirmDelete(counter, calendar, adapter);

        } else {
            confirmDelete(counter, calendar, adapter);

        }
    }

    /**
     * Builds the fragment stack handed to startProcessing: ExtrasFragment, then an ArchiveFragment
     * whose arguments hold this adapter and time plus the base and top calendars.
     */
    private StackRebuilder buildArchiveTask(
        CredentialInputAdapter inputAdapter, long time) {
        Bundle archive = createArguments(
            inputAdapter, time
        );
        putCalendars(archive, getBaseCalendar(), getTopCalendar());

        return new StackRebuilder().addFragment(ExtrasFragment.class).addFragment(ArchiveFragment.class, archive);
    }

    /**
     * Shows two confirmation dialogs in a row, and ArchiveDeleteTask starts only after the
     * positive button in both. Cancelling either one stops the chain. The counter and calendar are
     * the ones reported by the finished archive.
     */
    private void confirmDelete(final CountingProcessListener counter, final AndroidCalendar calendar, final CredentialInputAdapter
        adapter) {
        DialogFactory.showConfirmDialog(
            getContext(),
            R.string.dialog_archive_dialog_delete_title,
            R.string.dialog_archive_dialog_delete_message,
            R.string.dialog_archive_dialog_delete_delete,
            android.R.string.cancel,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(
                    DialogInterface dialog, int which) {

                    DialogFactory.showConfirmDialog(
                        getContext(),
                        R.string.dialog_archive_dialog_delete_title,
                        R.string.dialog_archive_dialog_delete_message,
                        R.string.dialog_archive_dialog_delete_reallydelete,
                        android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startProcessing(
                                    createCheckTask(),
                                    ArchiveDeleteTask.buildArguments(
                                        calendar,
                                        counter), buildArchiveTask(adapter,
                                        getSelectedTimeMillis()

                                    ));

                            }
                        }, null);

                }
            }, null);
    }

    /**
     * Returns local midnight at the start of the picked day. The time fields are zeroed and then
     * year, month and day are copied from the picker. DatePicker and Calendar both use zero-based
     * months, so the month passes through unchanged.
     */
    private long getSelectedTimeMillis() {
        Calendar time = Calendar.getInstance();

        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.MINUTE, 0);

        time.set(Calendar.YEAR, datePicker.getYear());
        time.set(Calendar.MONTH, datePicker.getMonth());
        time.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        return time.getTimeInMillis();
    }


    /**
     * The reverse of getSelectedTimeMillis: only the day is applied to the picker, in the default
     * time zone, and any time of day is dropped.
     */
    private void setDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
