/*
 * Sets up a transfer from a source device calendar to a destination calendar, with import settings
 * (reminders, tag, attendees) and export settings. Arguments or saved state seed the chosen
 * calendars and configurations. onViewCreated restores them and requests the calendar list, and
 * selectCalendars applies the pending choice once onCalendarsAvailable delivers a list. A click on
 * start goes through several steps: a same-calendar check, reminder and attendee checks in
 * startTransferIfValid, then startTransfer. startTransfer saves the flags and then runs a
 * TransferTask at once, or, in schedule mode, confirms the tag and hands the choices on. The task
 * factory and the task's callbacks bring finished transfers back to showProcessResult and a fresh
 * calendar request.
 */
package tk.beldavio.ical.fragments.extras;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.tasks.FragmentChecker;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.DetachedProcessingFragment;
import tk.beldavio.ical.fragments.schedule.FinishTransferScheduleFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.TransferTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.calendar.CalendarManager.CalendarsListener;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.ExportSettingsView;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.icalimportexport.premium.R;

public class TransferFragment extends DetachedProcessingFragment implements
                                                                 View.OnClickListener,
                                                                 CalendarsListener {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.extras.TransferFragment");

    private FloatingActionButton startButton     = null;
    private InsertSettingsView   settingsView    = null;
    private ExportSettingsView   exportView    = null;
    private CalendarView         sourceView      = null;
    private CalendarView         destinationView = null;
    private Preferences          settings        = null;

    /**
     * These hold the calendars read from arguments or saved state until the calendar list arrives;
     * selectCalendars consumes them and resets them to null.
     */
    private AndroidCalendar sourceCalendar      = null;
    private AndroidCalendar destinationCalendar = null;
    /**
     * Set true in onViewCreated and cleared after the first selection, so later list deliveries
     * (such as the re-request after a finished transfer) do not overwrite what the user picked.
     */
    private boolean        calendarsPending    = false;

    /**
     * Both flags come from the arguments in onViewCreated. inSchedule2 picks the button icon and
     * whether start confirms and hands data on instead of running; isRoot then decides between
     * opening FinishTransferScheduleFragment and delivering an Intent result.
     */
    private boolean inSchedule2 = false;
    private boolean isRoot      = false;

    /**
     * Merges the calendar bundle and the flag bundle with putAll; their keys do not overlap, so
     * nothing is overwritten.
     */
    public static Bundle createArguments(boolean isRoot,
                                         boolean inSchedule,
                                         AndroidCalendar source,
                                         AndroidCalendar destination,
                                         ArrayList<Reminder> reminder,
                                         ImportConfiguration importConfiguration,
                                         ExportConfiguration exportConfiguration) {
        Bundle bundle = createCalendarArguments(source, destination, reminder, importConfiguration, exportConfiguration);
        Bundle flags = createFlagArguments(inSchedule, isRoot);
        bundle.putAll(flags);
        return bundle;

    }

    /**
     * The keys match those read by restoreState and written by onSaveInstanceState. The reminder
     * list is stored only when non-null, so a restore then reads null. exportConfiguration must be
     * non-null because putInto is called on it. A null importConfiguration is stored as null and
     * replaced by the fallback in restoreState.
     */
    public static Bundle createCalendarArguments(AndroidCalendar source,
                                                 AndroidCalendar destination,
                                                 ArrayList<Reminder> reminder,
                                                 ImportConfiguration importConfiguration,
                                                 ExportConfiguration exportConfiguration) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("androidCalendarSource", source);
        bundle.putSerializable("androidCalendarDest", destination);
        if (reminder != null) {
            bundle.putSerializable("transferImportReminder", reminder);
        }
        bundle.putSerializable("transferImportSettings", importConfiguration);
        exportConfiguration.putInto(bundle);
        return bundle;

    }

    public static Bundle createFlagArguments(boolean inSchedule,
                                             boolean isRoot) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("inSchedule", inSchedule);
        bundle.putBoolean("isRoot", isRoot);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences is fetched here, before onViewCreated, because restoreState needs it for its
        // fallbacks.
        this.settings = Preferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flags are always read from the arguments, since onSaveInstanceState never writes
        // them; getArguments must therefore be non-null.
        this.inSchedule2 = getArguments().getBoolean("inSchedule", false);
        this.isRoot = getArguments().getBoolean("isRoot", false);

        this.sourceView = (CalendarView) view.findViewById(R.id.fragment_transfer_source);
        this.sourceView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        this.sourceView.setPreventEdit(true);

        this.destinationView = (CalendarView) view.findViewById(R.id.fragment_transfer_destination);
        this.destinationView.setDisplayType(CalendarView.DISPLAY_TYPE.DEFAULT);
        this.destinationView.setPreventEdit(true);

        this.settingsView = (InsertSettingsView) view.findViewById(R.id.fragment_transfer_settings);
        this.exportView = (ExportSettingsView) view.findViewById(R.id.fragment_transfer_export_settings);

        this.startButton = (FloatingActionButton) view.findViewById(R.id.fragment_transfer_start);
        // A forward arrow in schedule mode signals a next step; the copy icon signals an immediate
        // transfer.
        this.startButton.setImageResource(inSchedule2 ? R.drawable.ic_arrow_forward_black_24dp : R.drawable.ic_content_copy_black_24dp);
        this.startButton.setOnClickListener(this);

        // Set before the calendar request so that the first list delivered is applied by
        // selectCalendars.
        this.calendarsPending = true;

        // Saved state wins over arguments. A saved bundle written before any calendar was selected
        // holds none of the keys, so the restore then falls back to stored preferences and the
        // default calendar positions, not to the arguments.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);


        // The result comes back through onCalendarsAvailable or onRefreshDone.
        getActivityTools().requestCalendarsWithProgress(this, getLoadingPanel(), new FragmentChecker(this));

        // Keeps the settings view's override calendar in step with the destination whenever the
        // user changes it; selectCalendars does the same for the first selection.
        this.destinationView.setOnCalendarChangedListener(new CalendarView.OnCalendarChangedListener() {
            @Override
            public void calendarLabel(AndroidCalendar androidCalendar) {
                TransferFragment.this.settingsView.setOverrideCalendar(androidCalendar);
            }

            @Override
            public void onSelectionCancelled() {
                // ignored
            }
        });
    }

    /**
     * Each configuration is resolved in order: the bundle value, then the last transfer flags,
     * then the defaults when the stored value is -1. For example, with no bundle value and
     * getLastTransferExportSettings returning -1, getDefaultExportSettings supplies the flags.
     */
    private void restoreState(Bundle savedInstanceState) {

        ImportConfiguration importConfiguration = null;
        ArrayList<Reminder> reminder = null;
        ExportConfiguration exportConfiguration = null;

        if (savedInstanceState != null) {
            // A missing key yields null. A null calendar leaves the default list position in
            // selectCalendars, and a null configuration triggers the fallbacks below.
            this.sourceCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarSource");
            this.destinationCalendar = (AndroidCalendar) savedInstanceState.getSerializable("androidCalendarDest");
            importConfiguration = (ImportConfiguration) savedInstanceState.getSerializable("transferImportSettings");
            exportConfiguration = ExportConfiguration.fromBundle(savedInstanceState, false);
            reminder = (ArrayList<Reminder>) savedInstanceState.getSerializable("transferImportReminder");
        }


        if (exportConfiguration == null) {
            int settingsValue = this.settings.getLastTransferExportSettings();

            if (settingsValue == -1) {
                settingsValue = this.settings.getDefaultExportSettings();
            }

            exportConfiguration = new ExportConfiguration(settingsValue);
        }

        if (importConfiguration == null) {
            int settingsValue = this.settings.getLastTransferImportSettings();

            if (settingsValue == -1) {
                ImportConfiguration defaultImportConfiguration = settings.getDefaultImportConfiguration();
                settingsValue = defaultImportConfiguration.getFlags();
            }

            importConfiguration = new ImportConfiguration(settingsValue);
        }

        // Outside a schedule, purging after transfer is switched off, even if the restored
        // configuration had it on.
        if (!isInSchedule()) {
            exportConfiguration.setPurgeCalendarAfterTransfer(false);
        }

        this.settingsView.bind(this, reminder, importConfiguration, false, false, false);
        this.settingsView.setInputType(null);


        this.exportView.setExportConfiguration(exportConfiguration);
        this.exportView.showPurgeOption();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until the source view holds a calendar, which happens only after
        // selectCalendars has run.
        if (this.sourceView.getCalendar() != null) {
            outState.putSerializable("androidCalendarSource", this.sourceView.getCalendar());
            outState.putSerializable("androidCalendarDest", this.destinationView.getCalendar());

            // Reminders are saved only while the reminder option is checked, in line with
            // startTransferIfValid passing null when it is unchecked.
            if (this.settingsView.isReminderChecked()) {
                outState.putSerializable("transferImportReminder", this.settingsView.getReminders());
            }

            outState.putSerializable("transferImportSettings", this.settingsView.getImportConfiguration());
            this.exportView.getExportConfiguration().putInto(outState);
        }
    }

    /**
     * The factory is keyed by TransferTask.class. createTask goes through createTransferTask to
     * createResultIntent, so a task created later has the same overridden callbacks.
     */
    @Override
    protected ServiceTransmitter.TaskFactory[] updateResult() {
        return new ServiceTransmitter.TaskFactory[]{
                new ServiceTransmitter.TaskFactory<TransferTask>(TransferTask.class) {
                    @Override
                    public TransferTask createTask() {
                        return createTransferTask();
                    }

                    public TransferTask createTransferTask() {
                        return createResultIntent();
                    }
                }
        };
    }

    /**
     * Builds the TransferTask with two overrides. onFinished requests the calendar list again,
     * which leaves the selection alone because calendarsPending is already false.
     * onTransferProgress passes the activity on to showProcessResult.
     */
    private TransferTask createResultIntent() {
        return new TransferTask(this, getLoadingPanel()) {
            @Override
            protected void onFinished() {
                super.onFinished();
                TransferFragment.this.getActivityTools().requestCalendarsWithProgress(TransferFragment.this, TransferFragment.this.getLoadingPanel(), new FragmentChecker(TransferFragment.this));
            }

            @Override
            protected void onTransferProgress(BaseActivity2 result) {
                TransferFragment.this.onProcessResult(result);
            }
        };
    }

    private void onProcessResult(BaseActivity2 parametersError) {
        this.showProcessResult(parametersError);
    }

    /**
     * The source defaults to list position 0 and the destination to position 1, and a restored
     * calendar replaces its default only if indexOf finds it. For example, with the list [A, B,
     * C], a restored destination C gives position 2, and a source missing from the list falls back
     * to 0. onCalendarsAvailable guarantees at least two entries, so position 1 always exists. The
     * two positions can still coincide (restored source B with no destination gives 1 and 1), and
     * onClick rejects that case.
     */
    private void selectCalendars(List<AndroidCalendar> calendars) {
        if (this.calendarsPending) {
            int sourceIndex = 0;

            if (this.sourceCalendar != null) {
                sourceIndex = calendars.indexOf(this.sourceCalendar);

                if (sourceIndex <= -1) {
                    sourceIndex = 0;
                }
            }

            int destinationIndex = 1;

            if (this.destinationCalendar != null) {
                destinationIndex = calendars.indexOf(this.destinationCalendar);

                if (destinationIndex <= -1) {
                    destinationIndex = 1;
                }
            }

            this.sourceView.setCalendar(calendars.get(sourceIndex));
            this.destinationView.setCalendar(calendars.get(destinationIndex));

            this.settingsView.setOverrideCalendar(this.destinationView.getCalendar());

            // The restored calendars are cleared so that they cannot influence any later list.
            this.calendarsPending = false;
            this.sourceCalendar = null;
            this.destinationCalendar = null;
        }
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);

        if (v == this.startButton) {

            // The reference comparison catches two nulls or the same object, and equals catches
            // distinct but equal calendar objects.
            if (this.sourceView.getCalendar() == this.destinationView.getCalendar()
                    || (this.sourceView.getCalendar() != null && this.sourceView.getCalendar().equals(this.destinationView.getCalendar()))) {
                DialogFactory.showInfoDialog(getString(R.string.activity_transfer_error_same_calendar), getContext());

            } else {
                startTransferIfValid();
            }
        }
    }

    private void startTransfer(final AndroidCalendar source,
                               final AndroidCalendar destination,
                               final ArrayList<Reminder> reminder,
                               final ImportConfiguration importConfiguration,
                               final ExportConfiguration exportConfiguration) {

        // The flags are stored before either path runs, so they persist even if a later
        // confirmation dialog is abandoned.
        saveSettings(importConfiguration, exportConfiguration);
        if (this.inSchedule2) {
            confirmTransfer(source, destination, reminder, importConfiguration, exportConfiguration);
        } else {
            LOG.info("Starting transfer from calendar: {} to calendar: {}", source.getId(), destination.getId());
            // Outside a schedule the task starts at once. The stack passed with it holds one
            // TransferFragment with calendar arguments only, so that screen would read inSchedule
            // and isRoot as false.
            startProcessing(createResultIntent(), TransferTask.packArguments(source, destination, reminder, importConfiguration, exportConfiguration),
                    buildTransferRequest(source, destination, reminder, importConfiguration, exportConfiguration));
        }
    }

    private void saveSettings(ImportConfiguration importConfiguration,
                              ExportConfiguration exportConfiguration) {

        // These stored flags are what restoreState reads the next time a bundle has no
        // configuration.
        this.settings.setLastTransferImportSettings(importConfiguration.getFlags());
        this.settings.setLastTransferExportSettings(exportConfiguration.getFlags());
    }

    private void confirmTransfer(final AndroidCalendar source,
                                 final AndroidCalendar destination,
                                 final ArrayList<Reminder> reminder,
                                 final ImportConfiguration importConfiguration,
                                 final ExportConfiguration exportConfiguration) {

        // The tag dialog appears only when no tag is set and the destination is a local account.
        // Only the third listener proceeds with runTransfer; the first opens the tag picker and
        // the second hides the keyboard, and both leave the transfer unstarted.
        if (TextUtils.isEmpty(importConfiguration.getTag()) && destination.isLocalAccount()) {
            DialogFactory.showScheduleTagsDialog(this.getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TransferFragment.this.settingsView.showTagPicker();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TransferFragment.this.settingsView.hideKeyboard();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runTransfer(source, destination, reminder, importConfiguration, exportConfiguration);

                        }
                    });

        } else {
            runTransfer(source, destination, reminder, importConfiguration, exportConfiguration);
        }
    }

    private void runTransfer(AndroidCalendar source,
                             AndroidCalendar destination,
                             ArrayList<Reminder> reminder,
                             ImportConfiguration importConfiguration,
                             ExportConfiguration exportConfiguration) {
        // Uses the same keys as createCalendarArguments, but here the reminder entry is written
        // even when it is null.
        Bundle result = new Bundle();
        result.putSerializable("androidCalendarSource", source);
        result.putSerializable("androidCalendarDest", destination);
        result.putSerializable("transferImportSettings", importConfiguration);
        result.putSerializable("transferImportReminder", reminder);
        exportConfiguration.putInto(result);

        // As the root, this screen opens the finish step with the choices as its arguments.
        // Otherwise the choices go back as Intent extras through deliverResult.
        if (this.isRoot) {
            openFragment(FinishTransferScheduleFragment.class, result, 0, true);
        } else {
            Intent intent = new Intent();
            intent.putExtras(result);

            deliverResult(intent);
        }
    }

    /**
     * Carries only the calendar arguments and no flags, so schedule mode and root status are not
     * part of this stack entry.
     */
    private StackRebuilder buildTransferRequest(AndroidCalendar source, AndroidCalendar destination, ArrayList<Reminder> reminder, ImportConfiguration importConfiguration, ExportConfiguration exportConfiguration) {
        return new StackRebuilder()
                .addFragment(TransferFragment.class, createCalendarArguments(source, destination, reminder, importConfiguration, exportConfiguration));
    }

    private void startTransferIfValid() {
        // If reminders are checked but invalid, this method does nothing and no transfer starts.
        if (!this.settingsView.isReminderChecked() || this.settingsView.isReminderValid()) {

            final AndroidCalendar destination = this.destinationView.getCalendar();
            final AndroidCalendar source = this.sourceView.getCalendar();
            final ImportConfiguration importConfiguration = this.settingsView.getImportConfiguration();
            final ExportConfiguration exportConfiguration = this.exportView.getExportConfiguration();

            final ArrayList<Reminder> reminder;

            if (this.settingsView.isReminderChecked()) {
                reminder = this.settingsView.getReminders();
            } else {
                reminder = null;
            }

            // The attendee dialog appears only for a non-local destination with attendees enabled,
            // and both choices go on to transfer. The second choice turns attendees off and pushes
            // the change into the view, so the view and the saved state match what was actually
            // used.
            if (!destination.isLocalAccount() && importConfiguration.isUseAttendees()) {
                DialogFactory.showImportAttendeesDialog(this.getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startTransfer(source, destination, reminder, importConfiguration, exportConfiguration);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                importConfiguration.setUseAttendees(false);
                                TransferFragment.this.settingsView.setImportConfiguration(importConfiguration);
                                startTransfer(source, destination, reminder, importConfiguration, exportConfiguration);
                            }
                        });
            } else {
                startTransfer(source, destination, reminder, importConfiguration, exportConfiguration);
            }
        }
    }

    /**
     * The parameter serves both as the Context for Preferences and as the source of the dialog's
     * callbacks. For an unlicensed app, the donate dialog appears once the buy-count limit is
     * reached, and the count is incremented afterwards whether or not the dialog was shown. A
     * licensed app skips both steps.
     */
    private void showProcessResult(BaseActivity2 parametersError) {
        Preferences settings = Preferences.getInstance(parametersError);
        if (!parametersError.isLicensed()) {
            if (settings.isBuyCountLimitReached()) {
                DialogFactory.showDonateDialog(parametersError,
                        parametersError.promptRatingOrExit(),
                        parametersError.exitActivity(), null);
            }

            settings.incrementBuyCount();
        }
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_transfer_title);
    }

    @Override
    public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
        // A transfer needs two distinct calendars, so a list of zero or one calendar shows the
        // error and closes the screen.
        if (calendars.size() <= 1) {
            showNoCalendarsError();
        } else {
            selectCalendars(calendars);
        }
    }

    @Override
    public void onRefreshDone() {
        // A finished refresh is handled like having no usable calendars: the same error is shown
        // and the screen closes.
        showNoCalendarsError();
    }

    private void showNoCalendarsError() {
        // The dismiss listener calls finishFragment however the dialog is closed, so the user
        // cannot stay on a screen that has no usable calendars.
        DialogFactory.showInfoDialog(getString(R.string.activity_transfer_error_no_calendars), getContext(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishFragment();
            }
        });
    }
}
