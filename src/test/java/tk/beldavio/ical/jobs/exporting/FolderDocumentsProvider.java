/*
 * Stand-in for the phone's storage documents provider, which serves the folder tree a user picks
 * through the system's document UI (ACTION_OPEN_DOCUMENT_TREE), on the URIs of DocumentsContract:
 * documents and children of a tree, documents created by the createDocument call, and their
 * files. It keeps one tree ("root") as a folder; a document's id is its file name. (A subclass of
 * DocumentsProvider can't be used: Robolectric's resolver calls the query form it refuses.)
 */
package tk.beldavio.ical.jobs.exporting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Answers the DocumentsContract URIs and the createDocument call for one tree whose id is "root",
 * backed by the static folder.
 */
public class FolderDocumentsProvider extends ContentProvider {

    /**
     * Used both to register the provider and to build the tree URI handed back from the picker, so
     * the two must match.
     */
    static final String AUTHORITY = "host.storage.documents";
    static final String ROOT = "root";

    /**
     * Static because Robolectric creates the instance itself; it must be set before any call, or
     * every file lookup fails.
     */
    static File folder;

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // addRow sets values by column name, so a requested projection keeps only its own columns
        // and drops the rest.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        // A children URI lists every file of the folder flat; any other URI is read as one
        // document, and a missing file gives an empty cursor.
        if ("children".equals(uri.getLastPathSegment())) {
            for (String name : folder.list()) {
                addRow(cursor, name);
            }
        } else if (file(DocumentsContract.getDocumentId(uri)).exists()) {
            addRow(cursor, DocumentsContract.getDocumentId(uri));
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            // Any method other than createDocument gets no result bundle.
            return null;
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // The display name becomes both the file name and the document id; if the file already
            // exists, createNewFile leaves it alone and the same URI is returned.
            new File(folder, name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // The new document's URI is built under the caller's tree, so later opens resolve its id
        // through file().
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode string, such as "w" or "rwt", becomes open flags on the real file, so
        // writes go straight into the folder.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Only the root is a directory; every other id reports text/calendar, whatever the file
        // holds.
        return ROOT.equals(DocumentsContract.getDocumentId(uri)) ? Document.MIME_TYPE_DIR : "text/calendar";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates aren't served; null and zero report that nothing changed.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        boolean isFolder = ROOT.equals(documentId);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, isFolder ? "Storage" : documentId);
        row.add(Document.COLUMN_MIME_TYPE, getType(DocumentsContract.buildDocumentUri(AUTHORITY, documentId)));
        // The root advertises creating children and files advertise write and delete, the flags a
        // document client checks before creating or writing.
        row.add(Document.COLUMN_FLAGS, isFolder ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private File file(String documentId) {
        // "root" maps to the folder itself, and any other id to a file directly inside it, with no
        // nesting.
        return ROOT.equals(documentId) ? folder : new File(folder, documentId);
    }
}
