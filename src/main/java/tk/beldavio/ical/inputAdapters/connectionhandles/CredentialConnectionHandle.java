/*
 * Writes to a local share file instead of the resource the handle was built with. On the first
 * write it asks FileContentProvider for a share file named after the original resource and stores
 * it on the adapter as the email source. It then points the handle at that file. It reports no
 * content, is always writable and offers no dialog.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;

public class CredentialConnectionHandle extends FileConnectionHandle {
    private CredentialInputAdapter adapter;
    /**
     * Kept because setResource replaces the inherited resource on every write, while the share
     * file's name must come from the resource given at construction.
     */
    private Resource originalResource;

    public CredentialConnectionHandle(CredentialInputAdapter adapter, Resource resource) {
        super(resource);

        this.adapter = adapter;
        this.originalResource = resource;
    }

    @Override
    public boolean hasContent(Context context) {
        return false;
    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        if (!adapter.hasEmailSource()) {
            Pair<File, Uri> create = FileContentProvider.createShareFile(context, originalResource.getFileName());

            adapter.setEmailSource(create.first, create.second);
        }

        // Every write reopens the adapter's current email file through FileOutputStream, so
        // repeated writes overwrite the same share file rather than append.
        setResource(new Resource(Uri.fromFile(adapter.getEmailFile())));

        return super.createOutputStream(context);
    }

    @Override
    public FileNode createDialog(Context context) {
        return null;
    }
}
