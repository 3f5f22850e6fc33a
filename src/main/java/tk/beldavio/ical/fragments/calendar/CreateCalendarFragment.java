/*
 * Form that creates a new calendar or, when given "caltoedit" arguments, edits that calendar.
 * fillFields fills the inputs and sets edit mode; the create button validates, asks for
 * confirmation before changing a non-editable calendar, then saveCalendar writes through
 * AndroidCalendar.CalendarEditor. On success the calendar id is delivered with RESULT_OK in an
 * "id" extra, the key ChooseCalendarFragment reads back. A color picker dialog sets pickedColor,
 * and an opaque copy of it tints the preview button.
 */
package tk.beldavio.ical.fragments.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.premium.R;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Create/Update Calendar
 */
public class CreateCalendarFragment extends CalendarFragment implements View.OnClickListener, AmbilWarnaDialog.OnAmbilWarnaListener {
    private final static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.CreateCalendarActivity");
    private EditText ownerInput;
    private EditText displayNameInput;
    private EditText nameInput;
    private HelpCheckBox visibleCheckBox;
    private HelpCheckBox syncableCheckBox;
    private HelpCheckBox keepCaldavCheckBox;
    private AppCompatButton colorButton;
    private TextView warningView;
    private View createButton;
    /**
     * Set only in edit mode; updateCalendar writes against it and returns its id.
     */
    private AndroidCalendar editedCalendar;
    /**
     * pickedColor is the value that gets saved and handed to the picker; displayColor has the same
     * RGB forced opaque and is used only for the preview.
     */
    private int pickedColor = Color.BLUE;
    private int displayColor = pickedColor;
    private boolean isEditing = false;
    private AmbilWarnaDialog colorPicker;

    /**
     * The "caltoedit" key is what fillFields checks to enter edit mode.
     */
    public static Bundle createEditArguments(AndroidCalendar calendar) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("caltoedit", calendar);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ownerInput = (EditText) view.findViewById(R.id.fragment_create_calendar_owner);
        displayNameInput = (EditText) view.findViewById(R.id.fragment_create_calendar_displayname);
        nameInput = (EditText) view.findViewById(R.id.fragment_create_calendar_name);
        keepCaldavCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_keepcaldavprops_checkbox);
        visibleCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_isvisible_checkbox);
        syncableCheckBox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_synchable_checkbox);
        colorButton = (AppCompatButton) view.findViewById(R.id.fragment_create_calendar_colorindicator);
        warningView = (TextView) view.findViewById(R.id.fragment_create_calendar_warning);
        createButton = view.findViewById(R.id.fragment_create_calendar_button_create);

        createButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);

        fillFields();
    }

    private void fillFields() {
        // Edit mode copies the texts, visibility, sync flag and both color variants from the
        // passed calendar. Create mode checks both boxes and keeps the default blue.
        if (getArguments() != null && getArguments().containsKey("caltoedit")) {
            editedCalendar = (AndroidCalendar) getArguments().getSerializable("caltoedit");

            ownerInput.setText(editedCalendar.getOwnerAccount());
            displayNameInput.setText(editedCalendar.getDisplayName());
            nameInput.setText(editedCalendar.getName());

            pickedColor = editedCalendar.getColor();
            displayColor = editedCalendar.getColorNoAlpha();

            isEditing = true;
            visibleCheckBox.setChecked(editedCalendar.isVisible());
            syncableCheckBox.setChecked(editedCalendar.isSyncable());

            createResultIntent();
        } else {
            isEditing = false;
            visibleCheckBox.setChecked(true);
            syncableCheckBox.setChecked(true);
            showWarning();
        }

        // The keep-CalDAV option is offered only for calendars whose account type equals
        // AppConstants.packagePrefix. Otherwise it is unchecked and hidden, which also stops
        // buildCalendarBuilder from sending it.
        if (editedCalendar != null && TextUtils.equals(AppConstants.packagePrefix, editedCalendar.getAccountType())) {
            keepCaldavCheckBox.setChecked(editedCalendar.isIgnoreRemotePropertyChanges());
            keepCaldavCheckBox.setVisibility(View.VISIBLE);
        } else {
            keepCaldavCheckBox.setChecked(false);
            keepCaldavCheckBox.setVisibility(View.GONE);
        }

        updateColorPreview();
    }

    private void createResultIntent() {
        warningView.setVisibility(View.GONE);
    }

    private void showWarning() {
        // On the legacy API the warning gets HTML-formatted text; otherwise it is hidden.
        if (AndroidCalendar.IS_LEGACY_API) {
            warningView.setText(HtmlConverter.fromHtml(getString(R.string.activity_create_calendar_warning)));
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    /**
     * Only owner and display name are required; the name field may be empty. Both checks run
     * before returning, so every missing field shows its error at once.
     */
    private boolean validateInput() {
        String ownerText = ownerInput.getText().toString();
        boolean result = true;
        if (TextUtils.isEmpty(ownerText)) {
            ownerInput.setError(getString(R.string.activity_create_calendar_input_error_owner));
            result = false;
        }

        String displaynameText = displayNameInput.getText().toString();
        if (TextUtils.isEmpty(displaynameText)) {
            displayNameInput.setError(getString(R.string.activity_create_calendar_input_error_displayname));
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == createButton) {
            if (validateInput()) {
                // Calendars that report not editable need a confirmation before saving; cancelling
                // does nothing.
                if (isEditing && !editedCalendar.isEditable()) {
                    DialogFactory.showConfirmDialog(getContext(), R.string.fragment_create_calendar_syncadaptermodify_title, R.string.fragment_create_calendar_syncadaptermodify_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveCalendar();
                        }
                    }, null);
                } else {
                    saveCalendar();
                }
            }
        } else if (v == colorButton) {
            colorPicker = new AmbilWarnaDialog(getActivity(), pickedColor, pickedColor, this);
            colorPicker.show();
        }
    }

    /**
     * An id of 0 means failure. An exception is logged and shown as it is. A 0 without an
     * exception, such as an update returning false, gets a generic failure dialog. In both cases
     * the form stays open.
     */
    private void saveCalendar() {
        long id = 0;
        boolean error = false;
        try {
            if (isEditing) {
                id = updateCalendar();
            } else {
                id = insertCalendar();
            }
        } catch (Exception e) {
            error = true;
            LOG.error("Calendar could not be {}.", isEditing ? "updated" : "created", e);
            DialogFactory.showErrorDialog(getActivity(), e);
        }
        // A non-zero id sends RESULT_OK to the caller with the id under "id".
        if (id != 0) {
            Intent res = new Intent();
            res.putExtra("id", id);
            setResultCode(Activity.RESULT_OK);
            deliverResult(res);
        } else if (!error) {
            DialogFactory.showErrorDialog(getActivity(), new Exception(getString(R.string.activity_create_calendar_dialog_failed_message)));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change the open picker is rebuilt, passing the color currently
        // chosen in it so the pick in progress is kept.
        if (colorPicker != null) {
            int color = colorPicker.getColor();
            colorPicker.dismiss();
            colorPicker = new AmbilWarnaDialog(getActivity(), pickedColor, color, this);
            colorPicker.show();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment.
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }
        super.onDestroy();
    }

    /**
     * Gathers all form values into one editor used by both update and insert. The keep-CalDAV flag
     * is set only when its checkbox is visible.
     */
    private AndroidCalendar.CalendarEditor buildCalendarBuilder() {
        AndroidCalendar.CalendarEditor builder = new AndroidCalendar.CalendarEditor()
                .withDisplayName(displayNameInput.getText().toString())
                .withName(nameInput.getText().toString())
                .withColor(pickedColor)
                .withOwnerAccount(ownerInput.getText().toString())
                .withVisible(visibleCheckBox.isChecked())
                .withSyncEvents(syncableCheckBox.isChecked());
        if (keepCaldavCheckBox.getVisibility() == View.VISIBLE)
            builder.withIgnoreRemotePropertyChanges(keepCaldavCheckBox.isChecked());
        return builder;
    }

    /**
     * Returns the edited calendar's id on success and 0 otherwise, the failure value saveCalendar
     * checks for.
     */
    private long updateCalendar() {
        if (buildCalendarBuilder().updateCalendar(editedCalendar, getContext()))
            return editedCalendar.getId();
        return 0;
    }

    /**
     * The new id is the last path segment of the inserted row's Uri, e.g. a Uri ending in /42
     * gives 42. A non-numeric segment throws NumberFormatException, which saveCalendar catches and
     * reports.
     */
    private long insertCalendar() {
        Uri result = buildCalendarBuilder().insert(getContext());
        return Long.parseLong(result.getLastPathSegment());
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }

    /**
     * The picked value is kept with its alpha for saving, while the preview uses the same RGB with
     * alpha 0xff, e.g. 0x80FF0000 previews as 0xFFFF0000.
     */
    @Override
    public void onOk(AmbilWarnaDialog dialog, int colorPicked) {
        pickedColor = colorPicked;
        int red = Color.red(colorPicked);
        int blue = Color.blue(colorPicked);
        int green = Color.green(colorPicked);
        displayColor = Color.argb(0xff, red, green, blue);
        updateColorPreview();
    }

    /**
     * Tints the button with displayColor and chooses readable text by the weighted luminance
     * 0.299R + 0.587G + 0.114B. Yellow (255,255,0) gives about 225.9, which is above 186, so the
     * text is black; the default blue (0,0,255) gives about 29.1, so it is white.
     */
    private void updateColorPreview() {
        colorButton.getBackground().setColorFilter(displayColor, PorterDuff.Mode.SRC_IN);
        double luminance = 0.299 * Color.red(displayColor) + 0.587 * Color.green(displayColor) + 0.114 * Color.blue(displayColor);
        int color = Color.WHITE;
        if (luminance > 186.0) {
            color = Color.BLACK;
        }
        colorButton.setTextColor(color);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    /**
     * isEditing is set in fillFields; before that it is false, so the create title is shown.
     */
    @Override
    protected String getTitle() {
        return getString(isEditing ? R.string.activity_create_calendar_update_button : R.string.activity_create_calendar_create_button);
    }
}
