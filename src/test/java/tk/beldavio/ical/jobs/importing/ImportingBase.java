package tk.beldavio.ical.jobs.importing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.adapters.CredentialTypeListAdapter;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/** Steps the import jobs share: a calendar to import into, the screens on the way, the provider's rows. */
abstract class ImportingBase extends AppTestBase {

    /** Creates a local calendar as CreateCalendarFragment does, and makes it the one chosen. */
    protected long createCalendar(String name) {
        Uri uri = new AndroidCalendar.CalendarEditor().withDisplayName(name).withName(name)
                .withOwnerAccount("me@example.org").withVisible(true).withSyncEvents(true).insert(app);
        long id = Long.parseLong(uri.getLastPathSegment());
        Preferences.getInstance(app).setCalendarId(id);
        return id;
    }

    /** Launches the app and answers its start-up dialogs (licence, changes, disclaimer) as the user does. */
    protected StartActivity start() throws Exception {
        return answerStartDialogs(launch().get());
    }

    /** Starts StartActivity with an intent of another app, and answers the start-up dialogs. */
    protected StartActivity open(Intent intent) throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent.setClass(app, StartActivity.class)).setup().get();
        idle();
        runStartedServices();
        answerStartDialogs(activity);
        runStartedServices();
        return activity;
    }

    private StartActivity answerStartDialogs(StartActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            } else if (isTitled(dialog, R.string.dialog_about_title)) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.dismiss();
            }
        }
        idle();
        return activity;
    }

    /** From the dashboard's import button to InputFragment with this type of source chosen. */
    protected InputFragment openInput(StartActivity activity, CredentialInputAdapter.TYPE type) {
        activity.findViewById(R.id.fragment_dashboard_import).performClick();
        idle();
        InputFragment input = (InputFragment) currentFragment(activity);
        Spinner types = input.getView().findViewById(R.id.view_favorite_internet_protocol_group);
        types.setSelection(((CredentialTypeListAdapter) types.getAdapter()).positionOf(type));
        idle();
        return input;
    }

    protected static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    protected static void click(View screen, int view) {
        screen.findViewById(view).performClick();
    }

    /** Clicks through to the import, runs the service it starts and closes the result dialog. */
    protected void insert(StartActivity activity) throws Exception {
        View button = activity.findViewById(R.id.fragment_insert_startinserting);
        if (button == null) {
            throw new AssertionError("Not on the insert screen: " + currentFragment(activity) + " " + shownDialogs());
        }
        button.performClick();
        idle();
        runStartedServices();
        press(R.string.dialog_import_success_title, DialogInterface.BUTTON_NEUTRAL);
    }

    /** Goes back to the dashboard, as the user does with the back key. */
    protected void backToDashboard(StartActivity activity) {
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Presses a button of the dialog showing with this title. */
    protected void press(int title, int button) {
        dialog(title).getButton(button).performClick();
        idle();
    }

    /** The dialog showing with this title. */
    protected AlertDialog dialog(int title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && isTitled(dialog, title)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("No dialog showing: " + app.getString(title));
    }

    /** Title and message of each dialog showing, for failure messages. */
    protected List<String> shownDialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                texts.add((title == null ? "" : title.getText()) + ": " + message(dialog));
            }
        }
        return texts;
    }

    /** The dialog's message; an error dialog holds it in its own text view. */
    protected String message(Dialog dialog) {
        TextView error = dialog.findViewById(R.id.dialog_error_text);
        return ((TextView) (error != null ? error : dialog.findViewById(android.R.id.message))).getText().toString();
    }

    private boolean isTitled(Dialog dialog, int title) {
        TextView view = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return view != null && app.getString(title).equals(view.getText().toString());
    }

    /** The rows of a list on the screen. */
    protected static List<View> rows(ListView list) {
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static byte[] fixture(String name) throws IOException {
        try (InputStream in = ImportingBase.class.getResourceAsStream("/importing/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A document that the phone's document provider serves (Robolectric's content resolver stands in for it). */
    protected Uri document(String name, final byte[] content) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(content);
            }
        });
        return uri;
    }

    /** Removes the calendar's events (as the calendar's sync adapter), so that the next import starts afresh. */
    protected void clearEvents() {
        Uri events = CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, "icalimportexport")
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, AndroidCalendar.LOCAL_ACCOUNT_TYPE).build();
        app.getContentResolver().delete(events, null, null);
    }

    /** Titles of the calendar's events, sorted. */
    protected List<String> titles(long calendarId) {
        return column("Events", "title", "calendar_id=" + calendarId + " AND deleted=0", "title");
    }

    protected List<String> column(String table, String column, String where, String order) {
        List<String> values = new ArrayList<>();
        Uri uri = Uri.withAppendedPath(CalendarContract.CONTENT_URI, table.toLowerCase());
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, where, null, order)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
