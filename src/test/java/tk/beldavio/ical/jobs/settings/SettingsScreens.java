package tk.beldavio.ical.jobs.settings;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/**
 * What the user does on the settings screens and their dialogs: open a screen from the dashboard,
 * type into a dialog and press its buttons; each tap lets the services it starts run.
 */
abstract class SettingsScreens extends AppTestBase {

    /** Starts the app and opens the settings screen with the dashboard's settings button. */
    protected StartActivity openSettings() throws Exception {
        return openSettings(start());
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

    /** Types into the dialog's input field and presses its positive button. */
    protected void enter(int title, String text) throws Exception {
        AlertDialog dialog = dialog(title);
        ((EditText) dialog.findViewById(R.id.dialog_input_edittext)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types a new password twice into the dialog and presses its positive button. */
    protected void enterNewPassword(int title, String password) throws Exception {
        AlertDialog dialog = dialog(title);
        ((EditText) dialog.findViewById(R.id.view_password_password1)).setText(password);
        ((EditText) dialog.findViewById(R.id.view_password_password2)).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses the button as click does. */
    @Override
    protected void press(AlertDialog dialog, int button) throws Exception {
        click(dialog.getButton(button));
    }
}
