/*
 * Addresses a document by name inside a granted document tree. The resource's parent location is
 * parsed as the tree URI, and its file name is looked up among that tree's children. Reading uses
 * a lookup cached in documentFile, while writing, the existence check and the writability check
 * each repeat the lookup. Writing creates the document with the text/calendar MIME type when it is
 * absent.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.DocumentFileNode;
import tk.beldavio.ical.tools.dialog.FileNode;

public class DocumentTreeConnectionHandle extends DocumentConnectionHandle {

    /**
     * Caches the first successful lookup. A null result is not stored, so the search runs again on
     * the next call, which also finds a document created since.
     */
    private DocumentFile getDocumentFile(Context context) {
        if (documentFile == null) {
            String parent = getResource().getParentLocation();
            final String child = getResource().getFileName();
            final DocumentFile parentFile = DocumentFile.fromTreeUri(context,
                    Uri.parse(parent));

            documentFile = parentFile.findFile(child);
        }

        return documentFile;
    }

    /**
     * Set lazily by getDocumentFile; it stays null until the child has been found.
     */
    private DocumentFile documentFile;

    public DocumentTreeConnectionHandle(Resource resource) {
        super(resource);
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        String parent = getResource().getParentLocation();
        final String child = getResource().getFileName();
        final ContentResolver contentResolver = context.getContentResolver();
        final DocumentFile parentFile = DocumentFile.fromTreeUri(context,
                Uri.parse(parent));
        // This is a fresh lookup rather than the cached one, so a file created or removed since
        // the last read is seen.
        final DocumentFile file = parentFile.findFile(child);
        Uri uri = null;
        // An entry that is listed but no longer exists is treated like an absent one, and a new
        // document is created.
        if (file == null || !file.exists()) {
            DocumentFile create = parentFile.createFile("text/calendar",
                    child);

            uri = create.getUri();
        } else {
            uri = file.getUri();
        }

        return contentResolver.openOutputStream(uri);
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getDocumentFile(context).getUri());
    }

    @Override
    public boolean hasContent(Context context) {
        boolean exits = false;
        try {
            String parent = getResource().getParentLocation();
            final String child = getResource().getFileName();
            final DocumentFile parentFile = DocumentFile.fromTreeUri(context,
                    Uri.parse(parent));

            final DocumentFile documentFile = parentFile.findFile(child);
            // Only existence is checked, not content, unlike the single-document handle, which
            // reads a byte. Any failure, such as an unparsable parent location, counts as no
            // content.
            exits = documentFile != null && documentFile.exists();
        } catch (Exception e) {
        }

        return exits;
    }

    @Override
    public boolean isWritable(Context context) {
        boolean canWrite = false;
        try {
            // The parent tree's writability is what counts, since a missing child is created on
            // write.
            canWrite = DocumentFile.fromTreeUri(context, Uri.parse(getResource().getParentLocation())).canWrite();
        } catch (Exception e) {
        }
        return canWrite;
    }

    @Override
    public boolean delete2(Context context) {
        return false;
    }

    @Override
    public FileNode createDialog(Context context) {
        return new DocumentFileNode(getDocumentFile(context));
    }
}
