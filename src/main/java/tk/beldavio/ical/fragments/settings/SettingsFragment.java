/*
 * Shows the app-wide settings screen and keeps its widgets in step with Preferences. onViewCreated
 * binds the views, wires click listeners, and sets up the sections that change only through their
 * own clicks, such as the one-click spinner and the timezone and one-click reset buttons. On each
 * resume, and on refresh, refreshSettingsState copies the stored values into the checkboxes and
 * timeout fields. onCheckedChanged, onItemSelected and the number dialogs write user changes
 * straight back. onClick dispatches by view identity to sub-screens, permission and vendor
 * autostart prompts, resets, and a background deletion of tag holder calendars, whose count a
 * separate thread loads on resume.
 */
package tk.beldavio.ical.fragments.settings;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.BootinUpTask;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DeviceInfo;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.premium.R;

public class SettingsFragment extends CalendarFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private final static Logger log = LoggerFactory.getLogger(SettingsFragment.class.getName());

    private CheckBox updateCheckBox;
    private View encryptionButton;
    private View backupButton;
    private View resetTimezoneButton;
    private HelpCheckBox skipInsertCheck;
    private HelpCheckBox deprecatedCiphersCheck;
    private HelpCheckBox retriggerOperationsCheck;
    private Spinner oneClickSpinner;
    private CheckBox autoCloseCheckBox;
    private View deactivateOneClickButton;
    /**
     * Assigned in onViewCreated; every handler and refresh reads it, so none of them may run
     * before the view exists.
     */
    private Preferences appSettings;
    private View fixPermissionsButton;
    private HelpCheckBox animateTransitionsCheck;

    /**
     * These fields show whole seconds while Preferences stores milliseconds, and a click on them
     * opens a number dialog.
     */
    private EditText connectTimeoutField;
    private EditText readTimeoutField;
    private EditText writeTimeoutField;
    /**
     * Made visible by loadTagHolderCount when tag holder calendars exist, and hidden again after
     * they are deleted.
     */
    private TextView deleteTagHolderView;
    private View fixBootButton;

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_settings_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appSettings = Preferences.getInstance(getContext());

        backupButton = view.findViewById(R.id.fragment_settings_backup_restore_button);
        encryptionButton =
                view.findViewById(R.id.fragment_settings_encryption_button);

        fixPermissionsButton = view.findViewById(R.id.fragment_settings_fix_permissions);
        updateCheckBox = view.findViewById(R.id.fragment_settings_enable_update_check);
        oneClickSpinner = view.findViewById(R.id.fragment_settings_one_click_decision);
        deactivateOneClickButton = view.findViewById(R.id.fragment_settings_deactivate_one_click);
        autoCloseCheckBox = view.findViewById(R.id.fragment_settings_one_click_autoclose);
        resetTimezoneButton = view.findViewById(R.id.fragment_settings_reset_timezone_mappings);

        skipInsertCheck = view.findViewById(R.id.fragment_settings_skip_insert_check);
        deprecatedCiphersCheck = view.findViewById(R.id
                .fragment_settings_support_deprecated_ciphers);

        retriggerOperationsCheck = view.findViewById(R.id
                .fragment_settings_retrigger_planned_operations);

        animateTransitionsCheck = view.findViewById(R.id.fragment_settings_animate_fragment_transitions);

        connectTimeoutField = view.findViewById(R.id.fragment_settings_network_connect_timeout);
        readTimeoutField = view.findViewById(R.id.fragment_settings_network_read_timeout);
        writeTimeoutField = view.findViewById(R.id.fragment_settings_network_write_timeout);
        deleteTagHolderView = view.findViewById(R.id.fragment_settings_delete_tag_holder);

        fixBootButton = view.findViewById(R.id.fragment_settings_fix_boot_permission);

        backupButton.setOnClickListener(this);
        encryptionButton.setOnClickListener(this);
        fixPermissionsButton.setOnClickListener(this);
        deactivateOneClickButton.setOnClickListener(this);
        resetTimezoneButton.setOnClickListener(this);
        deleteTagHolderView.setOnClickListener(this);
        fixBootButton.setOnClickListener(this);

        // The boot fix button appears only when one of DeviceInfo's two vendor checks matches;
        // elsewhere it takes no space.
        fixBootButton.setVisibility(DeviceInfo.isXiaomi() || DeviceInfo.isHuawei() ? View
                .VISIBLE : View.GONE);

        // These three run once per view creation; afterwards the one-click and timezone buttons
        // are updated only from their own click handlers.
        updateDeactivateOneClick();
        updateOneClickSection(view);
        createResultIntent();
    }

    private void updateOneClickSection(View view) {
        // Without premium the header and spinner are hidden and no item listener is attached, so
        // onItemSelected never stores a value for them.
        if (!LicenseController.getInstance(getContext()).isPremium()) {
            view.findViewById(R.id.fragment_settings_one_click_decision_header).setVisibility(View
                    .GONE);
            oneClickSpinner.setVisibility(View.GONE);
        } else {
            // The stored value is used directly as the spinner position, matching onItemSelected,
            // which stores the position. The listener is attached only after the selection is set.
            oneClickSpinner.setSelection(appSettings.getPlannerOrImport());
            oneClickSpinner.setOnItemSelectedListener(this);
        }
    }

    private void createResultIntent() {
        // Only toggles the timezone reset button: shown while mappings are stored, gone otherwise.
        setVisible(resetTimezoneButton, appSettings.hasTimezoneMappings());
    }

    private void updateFixPermissions() {
        // The button shows whenever getMissingPermissions returns non-null. The check repeats on
        // every refreshSettingsState, so the button can disappear once the screen resumes with
        // nothing missing.
        setVisible(fixPermissionsButton, BootinUpTask.getMissingPermissions(getActivity()) != null);
    }

    private void updateDeactivateOneClick() {
        setVisible(deactivateOneClickButton, appSettings.isOneClickImport());
    }

    @Override
    public void onClick(View view) {
        ClickGuard.guard(view);
        if (view == backupButton) {
            startFragment(
                    BackupSettingsFragment.class, new Bundle(), 0, true);
        } else if (view == encryptionButton) {
            startFragment(EncryptionFragment.class, new Bundle(), 0, true);
        } else if (view == fixPermissionsButton) {
            // The missing permissions are computed again at click time and requested through the
            // host activity with request code 201.
            ActivityCompat.requestPermissions(getActivityHost(), BootinUpTask.getMissingPermissions
                    (getContext()), 201);
        } else if (view == deactivateOneClickButton) {
            // Turning one-click import off also hides this button at once, because
            // updateDeactivateOneClick reads the new value.
            appSettings.setOneClickImport(false);
            updateDeactivateOneClick();
        } else if (view == resetTimezoneButton) {
            appSettings.clearTimezoneMappings();
            // Recomputes visibility from the cleared store, so the button hides when no mappings
            // remain.
            createResultIntent();
        } else if (view == connectTimeoutField) {
            // The dialog is prefilled with the shown seconds and limited to 10 to 100. Entering 30
            // sets the field to 30 and stores 30000 milliseconds.
            showNumberInputDialog(connectTimeoutField.getText().toString(),
                    R.string.dialog_connect_timeout_title,
                    R.string.dialog_connect_timeout_hint,
                    R.string.dialog_connect_timeout_error,
                    10,
                    100,
                    new DialogFactory.InputCallback() {
                        @Override
                        public void onInput(String input) {
                            connectTimeoutField.setText(input);
                            appSettings.setConnectTimeout(Integer.parseInt(input) * 1000);
                        }

                        @Override
                        public void onCancel3() {

                        }
                    });
        } else if (view == readTimeoutField) {
            // Same flow as the connect timeout, but the read timeout accepts up to 180 seconds.
            showNumberInputDialog(readTimeoutField.getText().toString(),
                    R.string.dialog_read_timeout_title,
                    R.string.dialog_read_timeout_hint,
                    R.string.dialog_read_timeout_error,
                    10,
                    180,
                    new DialogFactory.InputCallback() {
                        @Override
                        public void onInput(String input) {
                            readTimeoutField.setText(input);
                            appSettings.setReadTimeout(Integer.parseInt(input) * 1000);
                        }

                        @Override
                        public void onCancel3() {

                        }
                    });
        } else if (view == writeTimeoutField) {
            // The write timeout uses the same 10 to 100 second range and seconds-to-milliseconds
            // conversion as the connect timeout.
            showNumberInputDialog(writeTimeoutField.getText().toString(),
                    R.string.dialog_write_timeout_title,
                    R.string.dialog_write_timeout_hint,
                    R.string.dialog_write_timeout_error,
                    10,
                    100, new DialogFactory.InputCallback() {
                        @Override
                        public void onInput(String input) {
                            writeTimeoutField.setText(input);
                            appSettings.setWriteTimeout(Integer.parseInt(input) * 1000);
                        }

                        @Override
                        public void onCancel3() {

                        }
                    });
        } else if (view == deleteTagHolderView) {
            // Deletion needs confirmation, then runs in the doInBackground of a LoadingTask tied
            // to this fragment's loading panel.
            DialogFactory.showConfirmDialog(getContext(), getString(R.string.dialog_delete_tag_holder_title),
                    getString(R.string.dialog_delete_tag_holder_message), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new LoadingTask<Void, Integer>(SettingsFragment.this,
                                    getLoadingPanel()) {
                                @Override
                                protected Integer doInBackground(Void unused) {
                                    // Deletes every calendar row whose name column equals the
                                    // fixed tag holder name, and returns the number of rows
                                    // removed.
                                    int count = new QueryBuilder(AndroidCalendar.CONTENT_URI)
                                            .whereAlso(AndroidCalendar.NAME_COLUMN, "iCalImportExportTagHolderCalendarDontUseDontDelete")
                                            .delete(ProviderAccessor.forResolver(getContext2()
                                                    .getContentResolver()));
                                    log.info("Deleted {}, tagholders", count);

                                    return count;
                                }

                                @Override
                                protected void onResult(Integer result) {
                                    super.onResult(result);
                                    // The entry is hidden and the count is shown in an info
                                    // dialog, even when the delete removed zero rows.
                                    deleteTagHolderView.setVisibility(View.GONE);
                                    DialogFactory.showInfoDialog(
                                            SettingsFragment.this.getString(R.string.fragment_settings_tag_holder_deleted, result),
                                            getContext2());
                                }
                            }.executeNoArgs();
                        }
                    }, null);
        } else if (view == fixBootButton) {
            // Opens the vendor autostart dialog with its flag false and no callback.
            DialogFactory.showVendorAutostartDialog(getActivity(), false, null);
        }
    }

    private void loadTagHolderCount() {
        // A plain thread runs the provider query, and the view change is posted to the view so it
        // happens on the UI thread.
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    try {
                        cursor = new QueryBuilder(AndroidCalendar.CONTENT_URI)
                                .whereAlso(AndroidCalendar.NAME_COLUMN, "iCalImportExportTagHolderCalendarDontUseDontDelete")
                                .query(ProviderAccessor.forResolver(getContext().getContentResolver()));

                        final int count = cursor.getCount();
                        // With no matches the view is left untouched.
                        if (count > 0) {
                            deleteTagHolderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    String text = getString(R.string.fragment_settings_delete_tag_holder_calendar);
                                    // The count is appended only for more than one match: 1 gives
                                    // the plain label, and 3 gives the label followed by " (3)".
                                    if (count != 1) {
                                        text += " (" + count + ")";
                                    }

                                    deleteTagHolderView.setText(text);
                                    deleteTagHolderView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } finally {
                        // The cursor is closed even when getCount or the post throws; such
                        // exceptions then reach the outer catch.
                        IoUtils.close(cursor);
                    }
                } catch (Exception e) {
                    // Counting the tag holders is optional, failures are ignored
                }
            }
        }.start();
    }

    /**
     * min and max are final so the validator can read them. The validator accepts the parsed value
     * only when it lies between min and max inclusive.
     */
    private void showNumberInputDialog(String value, int title, int hint, int error, final int
            min, final int max,
                                       DialogFactory.InputCallback inputCallback) {
        DialogFactory.showInputDialog(getContext(), value, "[0-9]+", android.R.string.ok,
                title, hint, error, InputType.TYPE_CLASS_NUMBER, inputCallback,
                new DialogFactory.InputValidator() {
                    @Override
                    public boolean validate(String input) {
                        int i = Integer.parseInt(input);
                        // With min 10 and max 100, input 9 or 101 is rejected and 10 or 100 is
                        // accepted.
                        if (i >= min && i <= max) {
                            return true;
                        }

                        return false;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tag holder count is loaded only on resume, while refresh reloads only the settings
        // state.
        refreshSettingsState();
        loadTagHolderCount();
    }

    @Override
    public void refresh() {
        super.refresh();

        refreshSettingsState();
    }

    private void refreshSettingsState() {
        updateFixPermissions();

        // Listeners are removed first so the setChecked calls below do not reach onCheckedChanged.
        // Otherwise each refresh would rewrite Preferences and, with retriggering on, request a
        // retrigger of all planned operations.
        updateCheckBox.setOnCheckedChangeListener(null);
        skipInsertCheck.setOnCheckedChangeListener(null);
        deprecatedCiphersCheck.setOnCheckedChangeListener(null);
        retriggerOperationsCheck.setOnCheckedChangeListener(null);
        autoCloseCheckBox.setOnCheckedChangeListener(null);
        animateTransitionsCheck.setOnCheckedChangeListener(null);

        // Integer division drops partial seconds: 15500 ms shows as 15.
        connectTimeoutField.setText(Integer.toString(appSettings.getConnectTimeout() / 1000));
        readTimeoutField.setText(Integer.toString(appSettings.getReadTimeout() / 1000));
        writeTimeoutField.setText(Integer.toString(appSettings.getWriteTimeout() / 1000));

        // These click listeners are set only here, so the timeout fields respond to clicks once
        // the first refresh has run.
        connectTimeoutField.setOnClickListener(this);
        readTimeoutField.setOnClickListener(this);
        writeTimeoutField.setOnClickListener(this);

        updateCheckBox.setChecked(appSettings.isUpdateCheckEnabled());
        skipInsertCheck.setChecked(appSettings.isSkipInsertCheck());
        deprecatedCiphersCheck.setChecked(appSettings.isSupportDeprecatedCiphers());
        retriggerOperationsCheck.setChecked(appSettings.isRetriggerPlannedOperations());
        autoCloseCheckBox.setChecked(appSettings.isOneClickAutoClose());
        animateTransitionsCheck.setChecked(appSettings.isAnimateFragmentTransitions());

        // Listeners return only after every widget reflects Preferences, so only user changes
        // reach onCheckedChanged.
        updateCheckBox.setOnCheckedChangeListener(this);
        skipInsertCheck.setOnCheckedChangeListener(this);
        deprecatedCiphersCheck.setOnCheckedChangeListener(this);
        retriggerOperationsCheck.setOnCheckedChangeListener(this);
        autoCloseCheckBox.setOnCheckedChangeListener(this);
        animateTransitionsCheck.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Plain checkboxes are compared directly, while each HelpCheckBox is matched through the
        // inner checkbox returned by getCheckBox.
        if (updateCheckBox == compoundButton) {
            appSettings.setUpdateCheckEnabled(isChecked);
        } else if (skipInsertCheck.getCheckBox() == compoundButton) {
            appSettings.setSkipInsertCheck(isChecked);
        } else if (deprecatedCiphersCheck.getCheckBox() == compoundButton) {
            appSettings.setSupportDeprecatedCiphers(isChecked);
        } else if (retriggerOperationsCheck.getCheckBox() == compoundButton) {
            appSettings.setRetriggerPlannedOperations(isChecked);
            // Only turning retriggering on requests a retrigger of all planned operations, tagged
            // with this fragment's name; turning it off just stores the flag.
            if (isChecked) {
                JobService.requestRetriggerAll(getContext(), "SettingsFragment");
            }
        } else if (autoCloseCheckBox == compoundButton) {
            appSettings.setOneClickAutoClose(isChecked);
        } else if (animateTransitionsCheck.getCheckBox() == compoundButton) {
            appSettings.setAnimateFragmentTransitions(isChecked);
            // The host is told at once, in addition to storing the preference.
            getActivityHost().setFragmentAnimationsEnabled(isChecked);
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                               long l) {
        if (adapterView == oneClickSpinner) {
            // The spinner position is stored unchanged and read back by updateOneClickSection.
            appSettings.setPlannerOrImport(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void setVisible(View view, boolean visible) {
        // GONE is used instead of INVISIBLE so a hidden view takes no layout space.
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
