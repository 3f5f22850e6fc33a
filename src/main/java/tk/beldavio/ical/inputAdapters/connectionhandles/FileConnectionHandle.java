/*
 * Reads, writes, checks and deletes a local file whose path is built from the resource's host and
 * its URL-decoded path. The same path backs the dialog node.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;

/**
 * A {@link BasicConnectionHandle} to handle {@link File}s.
 *
 */
public class FileConnectionHandle extends BasicConnectionHandle {

    public FileConnectionHandle(Resource resource) {
        super(resource);
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(getFilePath());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException {
        return new FileOutputStream(getFilePath());
    }

    @Override
    public boolean hasContent(Context context) {
        File file = new File(getFilePath());

        return file.exists();
    }

    @Override
    public boolean isWritable(Context context) throws IOException {
        File file = new File(getFilePath());

        // Writability is probed by creating the file when it is absent and deleting it afterwards.
        // A missing file in a writable directory therefore reports true and leaves nothing behind,
        // while an existing file is only queried.
        boolean created = false;
        if (!file.exists()) {
            created = file.createNewFile();
        }

        boolean writeResult = file.canWrite();

        if (created) {
            file.delete();
        }

        return writeResult;
    }

    @Override
    public boolean delete2(Context context) {
        File file = new File(getFilePath());

        // Returns false when the file is absent or cannot be removed.
        return file.delete();
    }

    private String getFilePath() {
        // For example, host "sdcard" and path "cal%20a.ics" give "/sdcard/cal a.ics"; URLDecoder
        // also turns "+" into a space.
        return "/" + getResource().getHost() + "/" + URLDecoder.decode(getResource().getPath());
    }

    @Override
    public FileNode createDialog(Context context) {
        return new LocalFileWrapper(new File(getFilePath()));
    }

}
