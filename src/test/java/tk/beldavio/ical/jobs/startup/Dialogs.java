package tk.beldavio.ical.jobs.startup;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The app's alert dialogs shown so far, found by their title. */
final class Dialogs {

    private Dialogs() {
    }

    /** Every alert dialog shown so far with this title, open or closed. */
    static List<AlertDialog> titled(Context context, int titleRes) {
        String title = context.getString(titleRes);
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (view != null && title.equals(view.getText().toString())) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    /** The one open dialog with this title; fails if there is none. */
    static AlertDialog open(Context context, int titleRes) {
        for (AlertDialog dialog : titled(context, titleRes)) {
            if (dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("No open dialog titled: " + context.getString(titleRes));
    }
}
