package tk.beldavio.ical.tools.dialog;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Node of a browsable file hierarchy. A leaf normally represents a real file. A node represents a directory.
 */
public abstract class FileNode<E extends FileNode<E>> {
    private String parentPath;

    public abstract boolean isDirectory();

    /**
     * Load the children of the file from it's origin protocol, if it's a directory.
     *
     * @param listener     A listener to get notified when the children have been loaded.
     * @return True if loading was started, false otherwise.
     */
    public abstract boolean loadChildren(ListingListener<E> listener);

    /**
     * Deletes the file or folder of the node.
     *
     * @return true, if it was deleted
     */
    public abstract boolean delete() throws FileNotFoundException, UnsupportedEncodingException, SSLException;

    /**
     * Lists all children files of the node.
     *
     * @return The list of children. Might be null.
     * @see #loadChildren(ListingListener)
     */
    public abstract List<E> listChildren();

    public abstract boolean isSupportedFile();

    /**
     * Returns the path up to the last occurrence of the name, for example "/a/b.ics" with name
     * "b.ics" gives "/a/". A null path or name gives "". When the name is not found or starts the
     * path, the whole path is returned and cached; only that branch caches.
     */
    public String getParentPath() {
        if (this.parentPath != null) {
            return this.parentPath;
        } else {
            final String path = getPath();
            final String name = getName();

            if (path == null || name == null) {
                return "";
            }

            final int indexOfName = path.lastIndexOf(name);

            if (indexOfName > 0) {
                return path.substring(0, indexOfName);
            } else {
                this.parentPath = path;
                // only file name
                return this.parentPath;
            }
        }
    }

    public abstract boolean isFile();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract String getPath();

    public abstract String getName();


    public abstract E getParent();

    public abstract long getSize();

    public abstract long getModified();

    /**
     * Gets the root directories of the node source.
     */
    public E[] getRoots(Context context, FileChooseDialog.WRITE_TYPE writeType) {
        // Null means no alternative roots, which hides the root spinner in FileChooseDialog.
        return null;
    }

    /**
     * Creates a subfolder to the given folder.
     */
    public boolean createFolder(final String folderName, ListingListener<E> listener) {
        // By default folder creation is unsupported and the listener is never called.
        return false;
    }

    /**
     * @return True if creating a folder is possible at this node.
     */
    public boolean canCreateFolder() {
        // False by default, which keeps the add-folder button hidden.
        return false;
    }
}
