package tk.beldavio.ical.jobs.importing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

/** Steps the import jobs share: a calendar to import into, the screens on the way, the provider's rows. */
abstract class ImportingBase extends AppTestBase {

    /** Starts StartActivity with an intent of another app, and answers the start-up dialogs. */
    protected StartActivity open(Intent intent) throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent.setClass(app, StartActivity.class)).setup().get();
        idle();
        runStartedServices();
        answerStartDialogs();
        runStartedServices();
        return activity;
    }

    /** The fixture three-events.ics as a file on the phone's storage. */
    protected File threeEventsFile() throws IOException {
        File file = new File(app.getExternalFilesDir(null), "three-events.ics");
        Files.write(file.toPath(), fixture("three-events.ics"));
        return file;
    }

    /** Starts the app and opens three-events.ics as a local file, its path typed in: the insert screen. */
    protected StartActivity openInsertOfFile() throws Exception {
        File file = threeEventsFile();
        StartActivity activity = start();
        View screen = openInput(activity, CredentialInputAdapter.TYPE.FILE).getView();
        type(screen, R.id.view_input_internet_url_sd, file.getAbsolutePath());
        click(screen, R.id.fragment_input_ok);
        idle();
        return activity;
    }

    /** From the dashboard's import button to InputFragment with this type of source chosen. */
    protected InputFragment openInput(StartActivity activity, CredentialInputAdapter.TYPE type) {
        activity.findViewById(R.id.fragment_dashboard_import).performClick();
        idle();
        InputFragment input = (InputFragment) currentFragment(activity);
        chooseType(activity, type);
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

    /** Title and message of each dialog showing, for failure messages. */
    protected List<String> shownDialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.add(title(dialog) + ": " + message(dialog));
            }
        }
        return texts;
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
        return resource("/importing/" + name);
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
