/*
 * Virtual directory with no backing File that hands out a fixed list of LocalFileWrapper entries,
 * such as several storage roots. It has no path and no parent and refuses folder creation.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

public class MultiFileWrapper extends LocalFileWrapper {
    /**
     * Returned as is by both listing methods, without any copy.
     */
    private List<LocalFileWrapper> children;

    public MultiFileWrapper(List<LocalFileWrapper> children) {
        super(null);
        this.children = children;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public LocalFileWrapper findParent() {
        return null;
    }

    @Override
    public boolean canCreateFolder() {
        return false;
    }

    @Override
    public boolean loadChildren(ListingListener listener) {
        listener.onLoaded(this, children);
        return false;
    }

    @Override
    public List<LocalFileWrapper> listChildren() {
        return children;
    }
}
