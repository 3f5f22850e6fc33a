/*
 * Reads and writes one document chosen through the Storage Access Framework, always by the
 * resource's URI through the content resolver. It also builds the intents for opening a document,
 * creating one or choosing a document tree. Whether the device has an activity for each kind of
 * intent is looked up once per type and cached for the whole process. Deleting is not supported
 * and no dialog is offered.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;

public class DocumentConnectionHandle extends BasicConnectionHandle {

    public enum DOCUMENT_TYPE {
        OPEN,
        CREATE,
        OPEN_TREE
    }

    /**
     * Indexed by DOCUMENT_TYPE ordinal. A null entry means not yet resolved; after that the stored
     * answer is returned for the rest of the process.
     */
    private static final Boolean[] resolvableCache = new Boolean[DOCUMENT_TYPE.values().length];

    public static Intent createIntent(DOCUMENT_TYPE documentType) {
        Intent intent = null;
        // Tree selection takes no category or MIME type, while the create and open cases accept
        // any MIME type but only openable documents.
        if (documentType == DOCUMENT_TYPE.OPEN_TREE) {
            final String action = Intent.ACTION_OPEN_DOCUMENT_TREE;
            intent = new Intent(action);
        } else if (documentType == DOCUMENT_TYPE.CREATE) {
            final String action = Intent.ACTION_CREATE_DOCUMENT;

            intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        } else {
            final String action = Intent.ACTION_OPEN_DOCUMENT;

            intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        return intent;
    }

    public static boolean isAvailable(Context context, DOCUMENT_TYPE documentType) {
        if (resolvableCache[documentType.ordinal()] != null) {
            return resolvableCache[documentType.ordinal()];
        } else {
            // The assignment stores and returns the result in one step; a missing handler is
            // cached as false, just as a found one is cached as true.
            return resolvableCache[documentType.ordinal()] = createIntent(documentType).resolveActivity(context.getPackageManager()) != null;
        }
    }

    public DocumentConnectionHandle(Resource resource) {
        super(resource);
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        // Overrides the base class's URL-first choice, so a URL on the resource is ignored.
        return context.getContentResolver().openOutputStream(getResource().getUri());
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getResource().getUri());
    }

    @Override
    public boolean delete2(Context context) {
        return false;
    }

    @Override
    public boolean hasContent(Context context) {
        boolean hasContent = false;
        InputStream inputStream = null;
        try {
            inputStream = createInputStream(context);
            // One byte is enough: a non-empty document yields 0 to 255 and an empty one yields -1.
            // Any failure, including a missing document or a null stream, leaves the answer false.
            hasContent = inputStream.read() > -1;
        } catch (Exception e) {
        } finally {
            IoUtils.close(inputStream);
        }
        return hasContent;
    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

    @Override
    public FileNode createDialog(Context context) {
        return null;
    }
}
