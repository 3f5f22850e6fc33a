package tk.beldavio.android.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closing, copying and deleting helpers. None of the close methods throws, and all of them accept
 * null.
 */
public class IoUtils {

    private static final Logger LOG = LoggerFactory.getLogger(IoUtils.class);

    /**
     * Closes the given object; a failure is logged and swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOG.warn("Could not close {}: {}", closeable.getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Closes the given object and ignores any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Copies everything from in to out with a buffer of bufferSize bytes. The input is always
     * closed afterwards; the output is flushed, and closed only when closeOutput is set.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize, boolean closeOutput) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            if (closeOutput) {
                closeQuietly(out);
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true if nothing is left at that path.
     */
    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
