package tk.beldavio.ical.jobs.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/**
 * What the user does on the settings screens and their dialogs: open a screen from the dashboard,
 * find the dialog that shows a title, type into it and press its buttons.
 */
abstract class SettingsScreens extends AppTestBase {

    /** Starts the app and opens the settings screen with the dashboard's settings button. */
    protected StartActivity openSettings() throws Exception {
        return openSettings(start());
    }

    /** Starts the app and answers its start-up dialogs as the user does: accepts the disclaimer, closes the rest. */
    protected StartActivity start() throws Exception {
        StartActivity activity = launch().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog == dialog(R.string.dialog_about_title)) {
                press((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
            } else if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        idle();
        return activity;
    }

    /** Opens the settings screen with the dashboard's settings button. */
    protected StartActivity openSettings(StartActivity activity) throws Exception {
        click(activity.findViewById(R.id.fragment_dashboard_settings));
        return activity;
    }

    protected void click(View view) throws Exception {
        view.performClick();
        idle();
        runStartedServices();
    }

    /** The latest showing dialog titled with the given text, or null. */
    protected AlertDialog dialog(int title) {
        String text = app.getString(title);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            TextView titleView = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && titleView != null && text.contentEquals(titleView.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Types into the dialog's input field and presses its positive button. */
    protected void enter(int title, String text) throws Exception {
        AlertDialog dialog = dialog(title);
        ((EditText) dialog.findViewById(R.id.dialog_input_edittext)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    protected void press(AlertDialog dialog, int button) throws Exception {
        click(dialog.getButton(button));
    }

    /** The message of the latest showing dialog with the given title. */
    protected String message(int title) {
        return ((TextView) dialog(title).findViewById(android.R.id.message)).getText().toString();
    }
}
