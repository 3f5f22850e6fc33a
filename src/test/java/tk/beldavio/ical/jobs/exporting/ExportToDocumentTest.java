/*
 * Drives the export screen to a folder picked as a document tree and checks that the calendar
 * lands there as a file. It registers FolderDocumentsProvider over a fresh temporary folder and
 * clicks browse. It answers the tree-picker intent with the provider's root tree URI and its
 * grants, then types the file name and exports. The provider maps that tree onto the folder, so
 * the assertions read the written file straight from disk.
 */
package tk.beldavio.ical.jobs.exporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

/** Export into a folder the user picked through the system's document UI (a SAF tree). */
public class ExportToDocumentTest extends ExportTestBase {

    /** The picked folder receives a new document holding the calendar. */
    @Test
    public void exportsIntoPickedDocumentTree() throws Exception {
        // The provider resolves every document id against this static folder, so it must be set
        // before the provider is registered and first queried.
        FolderDocumentsProvider.folder = Files.createTempDirectory("documents").toFile();
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        openExport();
        chooseType(activity, CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
        // With the automatic timestamp off, the typed name is used as is, so the folder should end
        // up holding exactly work.ics.
        setChecked(R.id.view_favorite_internet_useautotimestamp, false);

        activity.findViewById(R.id.view_input_internet_browse).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT);
        // The grant flags travel with the result as a real picker would send them, including the
        // persistable one that lets the app keep access to the tree.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Lets the activity finish handling the picked tree before the file name is typed.
        idle();
        setText(R.id.view_internet_favorite_filename_sd, "work.ics");

        startExport();

        assertExportFinished();
        // A single entry shows the export created exactly one document in the tree and wrote
        // nowhere else in it.
        assertArrayEquals(new String[]{"work.ics"}, FolderDocumentsProvider.folder.list());
        assertWorkCalendar(new FileInputStream(new File(FolderDocumentsProvider.folder, "work.ics")));
    }
}
