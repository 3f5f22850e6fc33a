/*
 * Shows the export options as a vertical list of help checkboxes and converts their states to and
 * from an ExportConfiguration. The deleted-events and purge options start hidden, and the host
 * reveals them with showExportDeletedOption and showPurgeOption. getExportConfiguration reports a
 * hidden option as false even when its box is checked. Checking purge opens a confirmation dialog,
 * and declining or cancelling it unchecks the box again. Programmatic restores in
 * setExportConfiguration detach the purge listener so that no dialog appears.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.licensing.LibraryResources;
import tk.beldavio.icalimportexport.premium.R;

public class ExportSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private HelpCheckBox writeBackUidBox;
    private HelpCheckBox exportDeletedBox;
    private HelpCheckBox purgeCalendarBox;

    public ExportSettingsView(Context context) {
        super(context);
        init(null);
    }

    public ExportSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExportSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * attrs is null when the view is built from code, so the header then keeps the text from the
     * inflated layout.
     */
    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_export_settings, this);

        exportDeletedBox = (HelpCheckBox) findViewById(R.id.view_export_settings_exportdeleted);

        writeBackUidBox = (HelpCheckBox) findViewById(R.id.view_export_settings_writebackuid);
        // Only the purge box gets a listener below, because it is the only option whose check
        // needs confirmation.
        exportDeletedBox.setVisibility(View.GONE);

        purgeCalendarBox = (HelpCheckBox) findViewById(R.id.view_export_settings_purge_calendar_after_transfer);
        purgeCalendarBox.setVisibility(View.GONE);
        purgeCalendarBox.setOnCheckedChangeListener(this);

        int title = 0;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    LibraryResources.Styleable.ExportSettingsView);

            // A missing attribute yields 0, and 0 means the layout's own header text stays in
            // place.
            title = typedArray.getResourceId(0, 0);
            // The TypedArray must be recycled after reading and must not be used afterwards.
            typedArray.recycle();
        }

        if (title != 0) {
            TextView titleView = (TextView) findViewById(R.id.view_export_settings_header);
            titleView.setText(title);
        }
    }

    public void showExportDeletedOption() {
        exportDeletedBox.setVisibility(View.VISIBLE);
    }

    public void showPurgeOption() {
        purgeCalendarBox.setVisibility(View.VISIBLE);
    }

    public ExportConfiguration getExportConfiguration() {
        ExportConfiguration exportConfiguration = new ExportConfiguration(0);
        exportConfiguration.setWriteBackUid(writeBackUidBox.isChecked());
        // The visibility gate means that a value restored by setExportConfiguration is dropped
        // unless the option was shown. For example, a saved true for deleted events returns false
        // if showExportDeletedOption was never called.
        exportConfiguration.setExportDeletedEvents(exportDeletedBox.getVisibility() == View.VISIBLE && exportDeletedBox.isChecked());
        exportConfiguration.setPurgeCalendarAfterTransfer(
                purgeCalendarBox.getVisibility() == View.VISIBLE && purgeCalendarBox.isChecked());

        return exportConfiguration;
    }

    public void setExportConfiguration(ExportConfiguration remoteConfiguration) {
        writeBackUidBox.setChecked(remoteConfiguration.isWriteBackUid());
        exportDeletedBox.setChecked(remoteConfiguration.isExportDeletedEvents());
        // The listener is detached so that restoring a saved true does not open the confirmation
        // dialog; it is reattached right after.
        purgeCalendarBox.setOnCheckedChangeListener(null);
        purgeCalendarBox.setChecked(remoteConfiguration.isPurgeCalendarAfterTransfer());
        purgeCalendarBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // HelpCheckBox forwards the listener to its inner CheckBox, so buttonView is that inner
        // box and must be compared with getCheckBox(). Unchecking is not confirmed.
        if (buttonView == purgeCalendarBox.getCheckBox() && isChecked) {
            DialogFactory.showConfirmDialog(getContext(),
                    R.string.dialog_export_settings_really_delete_title,
                    R.string.dialog_export_settings_really_delete_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The box is already checked at this point; detaching the listener
                            // keeps this confirmation from reopening the dialog.
                            purgeCalendarBox.setOnCheckedChangeListener(null);
                            purgeCalendarBox.setChecked(true);
                            purgeCalendarBox.setOnCheckedChangeListener(ExportSettingsView.this);

                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unchecking fires onCheckedChanged with false, which the check-only
                            // test ignores, so no new dialog opens.
                            purgeCalendarBox.setChecked(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog without choosing a button counts as a refusal.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            purgeCalendarBox.setChecked(false);
                        }
                    });
        }
    }
}
