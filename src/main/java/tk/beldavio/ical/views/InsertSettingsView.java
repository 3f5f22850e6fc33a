/*
 * Edits import settings: bind stores the host fragment and fills the reminder widget, the
 * one-click options and every checkbox from an ImportConfiguration, and getImportConfiguration
 * reads them back into a new one. Checkbox changes route through onCheckedChanged, which refreshes
 * dependent visibility and enabled states and asks for confirmation when purge is checked. The tag
 * spinner never opens its own dropdown; it starts TagLoadTask, which queries existing tags for the
 * current calendar and offers them in a chooser. The encoding field opens a charset dialog. bind
 * must run before showTagPicker or any use of getCalendar without an override calendar, because
 * both dereference hostFragment.
 */
package tk.beldavio.ical.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Widget for configuring the import settings
 */
public class InsertSettingsView extends LinearLayout implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    /**
     * Null until bind; the tag picker and getCalendar rely on it.
     */
    private CalendarFragment hostFragment;

    /**
     * The override also takes precedence over the host fragment's top calendar in getCalendar, and
     * it is passed to the reminder widget right away.
     */
    public void setOverrideCalendar(AndroidCalendar overrideCalendar) {
        this.overrideCalendar = overrideCalendar;

        applyCalendar(overrideCalendar);
    }

    private AndroidCalendar overrideCalendar;

    @SuppressLint("NewApi")
    public InsertSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public InsertSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InsertSettingsView(Context context) {
        super(context);
        initViews();
    }

    private Spinner tagSpinner;
    private EditText tagEditText;
    private TextView encodingView;
    private CheckBox oneClickBox;
    private CheckBox oneClickAutoCloseBox;

    /**
     * The reminder widget inside the view
     */
    private ReminderWidget reminderWidget;

    /**
     * Checkbox which causes the reminder view to open immediately
     */
    private Checkable openReminderCheckable;
    /**
     * Checkbox which causes more settings to open immediately
     */
    private Checkable moreSettingsCheckable;

    private HelpCheckBox importAttendeesBox;
    private HelpCheckBox skipRemindersBox;
    private HelpCheckBox skipRemindersAllDayBox;
    private HelpCheckBox purgeCalendarBox;
    private HelpCheckBox dontUseExtendedSearchBox;
    private HelpCheckBox useReminderBox;
    private HelpCheckBox alwaysAddReminderBox;
    private HelpCheckBox deleteEventsBox;
    private HelpCheckBox deleteAttendeeBox;
    private HelpCheckBox deleteReminderBox;
    private HelpCheckBox mergeAttendeeBox;
    private HelpCheckBox deleteFileBox;
    private HelpCheckBox fixT00000ToAllDayBox;
    private HelpCheckBox dontFixPt0sBox;
    private HelpCheckBox forceLocalTimezoneBox;
    private HelpCheckBox discardOrganizerBox;
    private HelpCheckBox connectSameUidBox;
    private HelpCheckBox chooseFloatingTzBox;

    private Spinner overrideAvailabilitySpinner;

    /**
     * The layout must be inflated before findCheckBoxes, and listeners are wired before the final
     * updateDependentViews, which sets the starting visibility and enabled states.
     */
    private void initViews() {
        // inflate layout
        LayoutInflater.from(getContext()).inflate(R.layout.view_insert_settings, this);
        setOrientation(VERTICAL);

        findCheckBoxes();

        reminderWidget = (ReminderWidget) findViewById(R.id.view_insert_interval);

        openReminderCheckable = (Checkable) findViewById(R.id.view_insert_settings_open_reminder);
        moreSettingsCheckable = (Checkable) findViewById(R.id.view_insert_settings_open_more_settings);
        overrideAvailabilitySpinner = (Spinner) findViewById(R.id.view_insert_settings_override_availability);

        // alwaysAddReminderBox and oneClickAutoCloseBox get no listener, since no other view
        // depends on them.
        importAttendeesBox.setOnCheckedChangeListener(this);
        skipRemindersBox.setOnCheckedChangeListener(this);
        skipRemindersAllDayBox.setOnCheckedChangeListener(this);
        useReminderBox.setOnCheckedChangeListener(this);
        purgeCalendarBox.setOnCheckedChangeListener(this);
        dontUseExtendedSearchBox.setOnCheckedChangeListener(this);
        deleteEventsBox.setOnCheckedChangeListener(this);
        deleteAttendeeBox.setOnCheckedChangeListener(this);
        deleteReminderBox.setOnCheckedChangeListener(this);
        mergeAttendeeBox.setOnCheckedChangeListener(this);
        deleteFileBox.setOnCheckedChangeListener(this);
        fixT00000ToAllDayBox.setOnCheckedChangeListener(this);
        dontFixPt0sBox.setOnCheckedChangeListener(this);
        forceLocalTimezoneBox.setOnCheckedChangeListener(this);
        oneClickBox.setOnCheckedChangeListener(this);
        discardOrganizerBox.setOnCheckedChangeListener(this);
        connectSameUidBox.setOnCheckedChangeListener(this);
        chooseFloatingTzBox.setOnCheckedChangeListener(this);

        tagEditText = (EditText) findViewById(R.id.view_insert_settings_tag);

        tagSpinner = (Spinner) findViewById(R.id.view_insert_settings_tag_spinner);
        // Returning true consumes every touch, so the spinner never shows its own dropdown;
        // lifting the finger opens the tag picker instead.
        tagSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showTagPicker();
                }
                // return true to consume all touch events
                return true;
            }
        });

        encodingView = (TextView) findViewById(R.id.view_insert_settings_encoding);
        encodingView.setOnClickListener(this);

        updateDependentViews();
    }

    private void findCheckBoxes() {
        oneClickBox = (CheckBox) findViewById(R.id.view_insert_checkbox_oneclick);
        oneClickAutoCloseBox = (CheckBox) findViewById(R.id.view_insert_checkbox_oneclick_autoclose);

        importAttendeesBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_import_attendees);
        skipRemindersBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_skip_reminders);
        skipRemindersAllDayBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_skip_reminders_allday);
        purgeCalendarBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_purge_calendar);
        dontUseExtendedSearchBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_dont_use_extended_search);
        useReminderBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_reminder_use_checkbox);
        alwaysAddReminderBox = (HelpCheckBox) findViewById(R.id.view_insert_reminder_always_add_checkbox);
        deleteEventsBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_delete_events);
        deleteAttendeeBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_delete_attendee);
        deleteReminderBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_delete_reminder);
        mergeAttendeeBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_merge_attendee);
        deleteFileBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_delete_file);
        fixT00000ToAllDayBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_fix_t00000_to_all_day);
        dontFixPt0sBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_dont_fix_pt0s);
        forceLocalTimezoneBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_force_local_timezone);
        discardOrganizerBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_discard_organizer);
        connectSameUidBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_connect_same_uid);
        chooseFloatingTzBox = (HelpCheckBox) findViewById(R.id.view_insert_settings_choose_floating_tz);
    }

    /**
     * The reminder widget and always-add box are visible only while reminders are used. Purge
     * disables delete-events, and purge or delete-events disables the three finer options. For
     * example, with purge true and delete-events false, all four boxes are disabled. Disabled
     * boxes keep their check state, and getImportConfiguration still reads them.
     */
    private void updateDependentViews() {
        boolean b = useReminderBox.isChecked();
        reminderWidget.setVisibility(b ? VISIBLE : GONE);
        alwaysAddReminderBox.setVisibility(b ? VISIBLE : GONE);

        boolean purgeCalendar = purgeCalendarBox.isChecked();
        boolean deleteEvents = deleteEventsBox.isChecked();
        deleteEventsBox.setEnabled(!purgeCalendar);
        deleteAttendeeBox.setEnabled(!purgeCalendar && !deleteEvents);
        deleteReminderBox.setEnabled(!purgeCalendar && !deleteEvents);
        mergeAttendeeBox.setEnabled(!purgeCalendar && !deleteEvents);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // oneClickBox is a plain CheckBox, so it is compared directly, while HelpCheckBoxes report
        // their inner CheckBox.
        if (buttonView == oneClickBox) {
            oneClickAutoCloseBox.setVisibility(isChecked ? VISIBLE : GONE);
        } else {
            if (purgeCalendarBox.getCheckBox() == buttonView && isChecked) {
                // The listener given to the purge dialog unchecks purge and refreshes the
                // dependent boxes. Until then, the call below already treats purge as checked.
                DialogFactory.showPurgeDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purgeCalendarBox.setChecked(false);
                        updateDependentViews();
                    }
                });
            }

            updateDependentViews();
        }
    }

    /**
     * Binds the reminders and the import settings to the views
     */
    public void bind(CalendarFragment hostFragment, List<Reminder> reminders, ImportConfiguration importConfiguration, boolean showOneClick, boolean oneClickChecked, boolean oneClickAutoClose) {
        // Stored first because getCalendar below may fall back to the host fragment's top
        // calendar.
        this.hostFragment = hostFragment;

        // Reminders are enabled only for a non-null, non-empty list; null or empty hides the
        // widget. Because this box has a listener, the change also runs updateDependentViews.
        useReminderBox.setChecked(reminders != null && reminders.size() > 0);
        openReminderCheckable.setChecked(useReminderBox.isChecked());

        reminderWidget.setReminders(reminders, 0, getCalendar());

        findViewById(R.id.view_insert_oneclick).setVisibility(showOneClick ? VISIBLE : GONE);
        // One-click can be checked only when its section is shown, so a hidden section never
        // reports true.
        oneClickBox.setChecked(showOneClick && oneClickChecked);
        oneClickAutoCloseBox.setChecked(oneClickAutoClose);

        setImportConfiguration(importConfiguration);
    }

    public void applyCalendar(AndroidCalendar calendar) {
        reminderWidget.setCalendar(calendar);
    }

    /**
     * Every box is set silently, which skips the purge dialog and per-box refreshes; one
     * updateDependentViews runs afterwards.
     */
    public void setImportConfiguration(ImportConfiguration importConfiguration) {
        setCheckedSilently(importAttendeesBox, importConfiguration.isUseAttendees());
        setCheckedSilently(skipRemindersBox, importConfiguration.isSkipReminders());
        setCheckedSilently(skipRemindersAllDayBox, importConfiguration.isSkipRemindersAllDay());
        setCheckedSilently(purgeCalendarBox, importConfiguration.isPurge());
        setCheckedSilently(dontUseExtendedSearchBox, importConfiguration.isDontUseExtendedSearch());
        setCheckedSilently(deleteEventsBox, importConfiguration.isPurgeEvents());
        setCheckedSilently(deleteAttendeeBox, importConfiguration.isPurgeAttendee());
        setCheckedSilently(deleteReminderBox, importConfiguration.isPurgeReminder());
        setCheckedSilently(mergeAttendeeBox, importConfiguration.isPreferAttendeeLocal());
        setCheckedSilently(alwaysAddReminderBox, importConfiguration.isAlwaysAddReminder());
        setCheckedSilently(deleteFileBox, importConfiguration.isDeleteFileAfterImport());
        setCheckedSilently(fixT00000ToAllDayBox, importConfiguration.isFixT000000ToAllDay());
        setCheckedSilently(dontFixPt0sBox, importConfiguration.isDontFixPT0SEvents());
        setCheckedSilently(forceLocalTimezoneBox, importConfiguration.isForcedLocalTimezone());
        setCheckedSilently(discardOrganizerBox, importConfiguration.isDiscardOrganizer());
        setCheckedSilently(connectSameUidBox, importConfiguration.isConnectWithSameUid());
        setCheckedSilently(chooseFloatingTzBox, importConfiguration.isChooseFloatingTZ());

        // Spinner positions are 0 for no override, 1 for free and 2 for busy, and
        // getImportConfiguration maps them back the same way. When both flags are set, free wins.
        if (importConfiguration.isOverrideAvailabilityFree()) {
            overrideAvailabilitySpinner.setSelection(1);
        } else if (importConfiguration.isOverrideAvailabilityBusy()) {
            overrideAvailabilitySpinner.setSelection(2);
        } else {
            overrideAvailabilitySpinner.setSelection(0);
        }

        // The hint shows the default charset while the field is empty. A null encoding leaves any
        // previous text in place, and the same holds for a null tag.
        encodingView.setHint(underlined(getContext().getString(R.string.view_insert_settings_character_default)));
        if (importConfiguration.getEncoding() != null) {
            encodingView.setText(underlined(importConfiguration.getEncoding()));
        }

        if (importConfiguration.getTag() != null) {
            tagEditText.setText(importConfiguration.getTag());
            tagEditText.setSelection(tagEditText.length());
        }

        updateDependentViews();

        // More settings are expanded when the configuration differs from its defaults.
        moreSettingsCheckable.setChecked(importConfiguration.isNonDefault());
    }

    /**
     * Handles the visibility of {@link #deleteFileBox}, which is only shown for file, WebDAV and FTP input
     *
     * @param type the type of the imported data
     */
    public void setInputType(CredentialInputAdapter.TYPE type) {
        // A null type is handled like an unsupported type. The box is also unchecked when hidden,
        // because getImportConfiguration reads it whatever its visibility.
        if (type == null) {
            deleteFileBox.setChecked(false);
            deleteFileBox.setVisibility(GONE);
        } else {
            switch (type) {
                case FILE:
                case WEBDAV:
                case FTP:
                    deleteFileBox.setVisibility(VISIBLE);
                    break;
                default:
                    deleteFileBox.setChecked(false);
                    deleteFileBox.setVisibility(GONE);
                    break;
            }
        }
    }

    public void showKeyboard() {
        ViewUtils.showKeyboard(tagEditText);
    }

    /**
     * Wraps the text in <u> tags and converts it, so it shows underlined; getText().toString()
     * later returns the displayed text without the tags.
     */
    private CharSequence underlined(String text) {
        return HtmlConverter.fromHtml("<u>" + text + "</u>");
    }

    /**
     * With the listener detached, setChecked cannot trigger onCheckedChanged, so no purge dialog
     * or dependent refresh runs until the listener is reattached.
     */
    private void setCheckedSilently(HelpCheckBox checkbox, boolean checked) {
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(checked);
        checkbox.setOnCheckedChangeListener(this);
    }

    public void hideKeyboard() {
        ViewUtils.hideKeyboard(tagEditText);
    }

    /**
     * Loads the existing tags and lets the user pick one
     */
    public void showTagPicker() {
        // Needs bind to have set hostFragment, whose loading panel the task uses.
        new TagLoadTask(hostFragment, hostFragment.getLoadingPanel()).executeNoArgs();
    }

    public boolean isOneClickChecked() {
        return oneClickBox.isChecked();
    }

    public boolean isOneClickAutoClose() {
        return oneClickAutoCloseBox.isChecked();
    }

    /**
     * Only the settings are read here; one-click state and reminders are fetched separately
     * through their own getters.
     */
    public ImportConfiguration getImportConfiguration() {
        ImportConfiguration importConfiguration = new ImportConfiguration();
        importConfiguration.setPurge(purgeCalendarBox.isChecked());
        importConfiguration.setDontUseExtendedSearch(dontUseExtendedSearchBox.isChecked());
        importConfiguration.setPurgeEvents(deleteEventsBox.isChecked());
        importConfiguration.setPurgeAttendee(deleteAttendeeBox.isChecked());
        importConfiguration.setPurgeReminder(deleteReminderBox.isChecked());
        importConfiguration.setPreferAttendeeLocal(mergeAttendeeBox.isChecked());
        importConfiguration.setAlwaysAddReminder(alwaysAddReminderBox.isChecked());
        importConfiguration.setDeleteFileAfterImport(deleteFileBox.isChecked());
        importConfiguration.setUseAttendees(importAttendeesBox.isChecked());
        importConfiguration.setSkipReminders(skipRemindersBox.isChecked());
        importConfiguration.setSkipRemindersAllDay(skipRemindersAllDayBox.isChecked());
        importConfiguration.setFixT000000ToAllDay(fixT00000ToAllDayBox.isChecked());
        importConfiguration.setDontFixPT0SEvents(dontFixPt0sBox.isChecked());
        importConfiguration.setForcedLocalTimezone(forceLocalTimezoneBox.isChecked());
        importConfiguration.setDiscardOrganizer(discardOrganizerBox.isChecked());
        importConfiguration.setConnectWithSameUid(connectSameUidBox.isChecked());
        importConfiguration.setChooseFloatingTZ(chooseFloatingTzBox.isChecked());
        importConfiguration.setOverrideAvailabilityFree(overrideAvailabilitySpinner.getSelectedItemPosition() == 1);
        importConfiguration.setOverrideAvailabilityBusy(overrideAvailabilitySpinner.getSelectedItemPosition() == 2);

        // TextUtils.isEmpty treats null and zero length alike, so an empty field is stored as
        // null, while whitespace-only text is kept as typed.
        if (!TextUtils.isEmpty(tagEditText.getText())) {
            importConfiguration.setTag(tagEditText.getText().toString());
        } else {
            importConfiguration.setTag((String) null);
        }

        if (!TextUtils.isEmpty(encodingView.getText())) {
            importConfiguration.setEncoding(encodingView.getText().toString());
        } else {
            importConfiguration.setEncoding((String) null);
        }

        return importConfiguration;
    }

    public boolean isReminderChecked() {
        return useReminderBox.isChecked();
    }

    public ArrayList<Reminder> getReminders() {
        return reminderWidget.getReminders();
    }

    /**
     * With reminders switched off, the widget's content is ignored and the check always passes.
     */
    public boolean isReminderValid() {
        if (isReminderChecked()) {
            return reminderWidget.validateReminders();
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        DialogFactory.showCharsetDialog(getContext(), new DialogFactory.CharsetCallback() {
            @Override
            public void onSelected(String charsetName) {
                // A null charset clears the field, so the hint with the default charset shows
                // again and getImportConfiguration stores a null encoding.
                if (charsetName == null) {
                    encodingView.setText(charsetName);
                } else {
                    encodingView.setText(underlined(charsetName));
                }
            }
        });
    }

    /**
     * Loads the tags from the calendar
     */
    public class TagLoadTask extends LoadingTask<Void, List<String>> {

        protected List<String> loadTags(Void params) {
            return ExtendedProperties.queryEventIds(ProviderAccessor.forResolver(getContext().getContentResolver()), getCalendar());
        }

        protected void showTags(final List<String> tags) {
            // The base class's result handling runs before any toast or dialog appears.
            super.onResult(tags);

            // With no tags, a toast is shown. Otherwise, the chosen index which selects a tag from
            // the same list, and the cursor moves to the end of the inserted text.
            if (tags.isEmpty()) {
                Toast.makeText(getContext(), R.string.view_insert_settings_tag_no_tags_toast, Toast.LENGTH_SHORT).show();
            } else {
                DialogFactory.showTagChooserDialog(getContext(), tags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tagEditText.setText(tags.get(which));
                        tagEditText.setSelection(tagEditText.length());

                    }
                });
            }
        }

        @Override
        protected List<String> doInBackground(Void o) {
            return loadTags(o);
        }

        @Override
        protected void onResult(List<String> tags) {
            showTags(tags);
        }

        public TagLoadTask(Fragment fragment, LoadingPanel loadingPanel) {
            super(fragment, loadingPanel);
        }
    }

    /**
     * An override calendar set through setOverrideCalendar wins. Otherwise, the host fragment's
     * top calendar is used, which requires bind to have run.
     */
    private AndroidCalendar getCalendar() {
        return overrideCalendar != null ? overrideCalendar : hostFragment.getTopCalendar();
    }
}
