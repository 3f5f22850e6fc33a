/*
 * Reads a resource over WebDAV using a Sardine client built by CalDavSardineFactory from the given
 * credentials and the user's timeouts. Only reading is supported: the handle is never writable,
 * cannot delete and offers no dialog. close releases the recorded input stream and then the
 * Sardine client itself.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

import de.ralrenor.sardine.impl.SardineImpl;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;

/**
 * A {@link BasicConnectionHandle} to read resources via sardine.
 *
 */
public class SardineConnectionHandle extends BasicConnectionHandle {
    private SardineImpl sardine;

    public SardineConnectionHandle(Context context, Resource resource, String username, String password) {
        super(resource);
        sardine = CalDavSardineFactory.createSardine(context, username, password);

    }

    @Override
    protected InputStream createInputStream(Context context) {
        // The resource's string form serves as the request address.
        return sardine.get(getResource().toString());
    }

    @Override
    public boolean hasContent(Context context) {
        try {
            boolean hasContent = false;
            try {
                // Reads one byte, so an empty resource gives false, and a FileNotFoundException
                // also gives false.
                hasContent = openConnectionStream(context).read() >= 0;
            } catch (FileNotFoundException e) {
            } finally {
                // This close also closes the Sardine client held by the handle, not only the
                // stream.
                close();
            }

            return hasContent;
        } catch (Throwable t) {
            // Any other failure, checked or not, is rethrown unchanged without a throws clause.
            throw SardineConnectionHandle.<RuntimeException>sneakyThrow(t);
        }
    }

    @Override
    public boolean isWritable(Context context) {
        return false;
    }

    @Override
    public boolean delete2(Context context) {
        return false;
    }

    @Override
    public void close() {
        super.close();
        IoUtils.close(sardine);
    }

    @Override
    public FileNode createDialog(Context context) {
        return null;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
