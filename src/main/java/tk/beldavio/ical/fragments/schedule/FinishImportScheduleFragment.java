/*
 * Finishes creating or editing a scheduled import into the top calendar. The arguments carry
 * either a serialized input adapter for a new schedule or an existing Schedule, whose own adapter
 * replaces it, and an adapter kept in saved state replaces both. updateResult fills the widgets
 * from the schedule or from Preferences defaults. Saving passes through the interval confirmation,
 * a reminder check, an optional attendees dialog and an optional tag dialog. submitSchedule then
 * copies the widget values into the Schedule, and ImportScheduleSaveTask stores it, registers it
 * with JobService, writes interval and reminders back to Preferences and leaves the screen.
 */
package tk.beldavio.ical.fragments.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.InsertSettingsView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

public class FinishImportScheduleFragment extends CalendarFragment implements View.OnClickListener, ContentCallback {
    private View                saveButton;
    private IntervalWidget      intervalWidget;
    private InsertSettingsView  insertSettingsView;
    private NameView            nameView;
    private Preferences         calendarModel;
    private DataSourceView      sourceView;
    private NetworkTypeWidget   networkTypeWidget;
    private Schedule            schedule;
    private CredentialInputAdapter adapter;
    /**
     * When true, finishFragment closes the whole activity instead of popping this fragment, and a
     * successful save shows a toast first.
     */
    private boolean oneClick;

    /**
     * Same bundle as newArgs plus the oneClick flag. Without this key onViewCreated reads false.
     */
    public static Bundle newArgsWithOneClick(AndroidCalendar androidCalendar, final BasicInputAdapter adapter, boolean oneClick) {
        final Bundle bundle = newArgs(androidCalendar, adapter);
        bundle.putBoolean("oneClick", oneClick);
        return bundle;
    }

    /**
     * The adapter is stored under "adapter" and onViewCreated casts it to CredentialInputAdapter,
     * so the object passed in must be one at runtime.
     */
    public static Bundle newArgs(AndroidCalendar androidCalendar, final BasicInputAdapter adapter) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("adapter", adapter);
        bundle.putAll(CalendarFragment.calendarArgsInSchedule(androidCalendar, true));
        return bundle;
    }

    /**
     * Arguments for editing. No adapter key is written, so onViewCreated takes the adapter from
     * the schedule.
     */
    public static Bundle newScheduleArgs(AndroidCalendar androidCalendar, Schedule schedule) {
        final Bundle bundle = new Bundle();
        bundle.putAll(CalendarFragment.calendarArgsInSchedule(androidCalendar, true));
        bundle.putSerializable("schedule", schedule);

        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_import_schedule, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        calendarModel = Preferences.getInstance(getActivity());
        oneClick = getArguments().getBoolean("oneClick", false);
        adapter = (CredentialInputAdapter) getArguments().getSerializable("adapter");

        // Adapter precedence is set by the order of these lines: argument adapter, then the
        // schedule's adapter, then the saved-state adapter.
        schedule = (Schedule) getArguments().getSerializable("schedule");
        if(schedule != null) adapter = schedule.getAdapter();
        // The saved adapter wins so that a source chosen through the picker survives recreation,
        // since the arguments still hold the old one.
        if(savedInstanceState != null && savedInstanceState.getSerializable("adapter") != null) adapter = (CredentialInputAdapter) savedInstanceState.getSerializable("adapter");

        sourceView          = (DataSourceView) view.findViewById(R.id.fragment_finish_import_source);
        intervalWidget      = (IntervalWidget) view.findViewById(R.id.fragment_finish_import_interval);
        networkTypeWidget   = (NetworkTypeWidget) view.findViewById(R.id.fragment_finish_import_network);
        insertSettingsView  = (InsertSettingsView) view.findViewById(R.id.fragment_finish_import_settings);

        sourceView.setOnClickListener(this);
        saveButton = view.findViewById(R.id.fragment_finish_import_schedule_save_button);
        saveButton.setOnClickListener(this);

        nameView = (NameView) view.findViewById(R.id.view_name);

        // Must run after every view above has been looked up, because updateResult touches all of
        // them.
        updateResult();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The adapter can change after creation through onActivityResult, so it is saved here
        // rather than re-read from the arguments.
        outState.putSerializable("adapter", adapter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on creation and again after a new source is picked. It re-binds every widget, not only
     * the source view.
     */
    private void updateResult() {
        sourceView.setCredentialInputAdapter(adapter);
        // The network widget is hidden only when the input type is known and local. A null or
        // remote input type leaves it visible.
        networkTypeWidget.setVisibility(adapter.getType() != null && !adapter.getType().isRemote() ? View.GONE : View.VISIBLE);

        if(schedule != null) {
            // The second argument is 600000, ten minutes in milliseconds.
            intervalWidget.setInterval(schedule.getInterval(), 10 * 60 * 1000);
            insertSettingsView.bind(this, schedule.getReminders(), schedule.getConfiguration(), false, false, false);
            networkTypeWidget.setNetworkType(schedule.getNetworkType(), schedule.getNetworkPinning());
            nameView.setName(schedule.getName());
        } else {
            // A new schedule starts from the default import configuration, with purge and
            // delete-after-import forced off whatever the defaults say.
            final ImportConfiguration importConfiguration = calendarModel.getDefaultImportConfiguration();
            importConfiguration.setPurge(false);
            importConfiguration.setDeleteFileAfterImport(false);

            intervalWidget.setInterval(calendarModel.getPlanInterval(), 10 * 60 * 1000);
            insertSettingsView.bind(this, calendarModel.getDefaultReminders(), importConfiguration, false, false, false);
        }

        // Runs in both branches after bind, so the settings view always knows the current
        // adapter's input type.
        insertSettingsView.setInputType(adapter.getType());
    }

    @Override
    public void onClick(final View v) {
        ClickGuard.guard(v);

        if (v == saveButton) {
            // The save path continues only from the interval confirmation callback. If the
            // reminders are invalid, nothing is saved at this point.
            intervalWidget.confirm(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(insertSettingsView.isReminderValid()) {
                        createResultIntent();
                    }
                }
            });
        } else if (v == sourceView) {
            final Bundle createArguments = InputFragment.buildArguments(false, getTopCalendar(), true, adapter);
            // Request code 917 is matched in onActivityResult, which reads the chosen adapter.
            getActivityHost().startFragment(InputFragment.class, createArguments, 917, true);
        }
    }

    private void createResultIntent() {
        final ImportConfiguration configuration = insertSettingsView.getImportConfiguration();

        // The attendees question is asked only for non-local calendars with attendees enabled. The
        // first button saves as configured and the second saves without attendees.
        if(getTopCalendar().isLocalAccount() || !configuration.isUseAttendees()) {
            saveSchedule();
        } else {
            DialogFactory.showImportAttendeesDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveSchedule();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configuration.setUseAttendees(false);
                    // Writing the changed configuration back into the view matters because
                    // confirmAndSave reads the configuration from the view again; without this the
                    // attendee flag would return.
                    insertSettingsView.setImportConfiguration(configuration);
                    saveSchedule();
                }
            });
        }
    }

    private void saveSchedule() {
        // An edited schedule is reused as the same object. submitSchedule overwrites its fields
        // before storing.
        if(schedule != null) {
            confirmAndSave(schedule);
        } else {
            // A new schedule takes its notification and option flags from Preferences. submitSchedule
            // fills in everything else.
            confirmAndSave(new Schedule(calendarModel.isNotifications(), calendarModel.isErrorNotifications(), calendarModel.isIgnore404(), calendarModel.isStoreOverviewPlannedImport()));
        }
    }

    @Override
    public void finishFragment() {
        if(oneClick) {
            getActivity().finish();
        } else {
            super.finishFragment();
        }
    }

    /**
     * Attaches the view's configuration, then asks about tags when the tag is empty and the
     * schedule has no calendar or its calendar has entries. For example, an empty tag on a
     * calendar with 0 entries goes straight to submitSchedule. Of the three dialog buttons, the
     * first opens the tag picker and the second only hides the keyboard; neither saves. Only the
     * third submits.
     */
    private void confirmAndSave(final Schedule schedule) {
        final ImportConfiguration importConfiguration = insertSettingsView.getImportConfiguration();
        schedule.setConfiguration(importConfiguration);

        if(TextUtils.isEmpty(importConfiguration.getTag()) && (schedule.getCalendar() == null || schedule.getCalendar().getEntries() > 0)) {
            DialogFactory.showScheduleTagsDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.showTagPicker();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insertSettingsView.hideKeyboard();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitSchedule(schedule);
                }
            });
        } else {
            submitSchedule(schedule);
        }
    }

    /**
     * The calendar id always comes from the top calendar, even when an existing schedule is
     * edited.
     */
    private void submitSchedule(Schedule schedule) {
        schedule.setAdapter(adapter);
        schedule.setType(Schedule.TYPE.IMPORT);
        schedule.setCalendarId(getTopCalendar().getId());

        if(insertSettingsView.isReminderChecked()) {
            schedule.setReminders(insertSettingsView.getReminders());
        } else {
            // Unchecked reminders are stored as null, not as an empty list.
            schedule.setReminders((ArrayList) null);
        }

        schedule.setInterval(intervalWidget.getInterval());
        schedule.setNetworkType(networkTypeWidget.getNetworkType());
        schedule.setNetworkPinning(networkTypeWidget.getPinnedNetworks());
        schedule.setName(nameView.getName());

        // storeSchedule runs in doInBackground and onScheduleSaved runs with its result.
        new ImportScheduleSaveTask().execute(schedule);
    }

    /**
     * Saves the schedule off the UI thread, then does the follow-up work with the schedule
     * returned by Database.
     */
    private class ImportScheduleSaveTask extends LoadingTask {
        private ImportScheduleSaveTask() {
            super(FinishImportScheduleFragment.this, FinishImportScheduleFragment.this.getLoadingPanel());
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
            // The next sync is taken from the stored schedule returned by saveSchedule, not from
            // the object that was submitted.
            JobService.requestAddForRetrigger("FinImpSched", getContext(), JobService.createWho(schedule).setNextSync(schedule.getNextRunTime()));

            // These values become the defaults that updateResult reads for the next new schedule.
            persistCalendarSettings();
            if(oneClick) {
                Toast.makeText(getContext(), R.string.activity_finish_schedule_import_schedule_ok, Toast.LENGTH_LONG).show();
                finishFragment();
            } else {
                // Without oneClick, the stack is popped back to the ImportScheduleFragment screen.
                popBackTo(ImportScheduleFragment.class);
            }
        }
    }

    private void persistCalendarSettings() {
        calendarModel.setPlanInterval(intervalWidget.getInterval());

        if (insertSettingsView.isReminderChecked()) {
            calendarModel.setDefaultReminders(insertSettingsView.getReminders());
        } else {
            calendarModel.setDefaultReminders((List) null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 917: result of the input source picker
        if(resultCode == Activity.RESULT_OK && requestCode == 917) {
            // The picker returns the adapter under "inputprovider". updateResult then rebinds the
            // source, network, interval and insert settings.
            adapter = (CredentialInputAdapter) data.getExtras().getSerializable("inputprovider");

            updateResult();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getSubtitle() {
        // No subtitle is shown for this screen.
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_import_title);
    }
}
