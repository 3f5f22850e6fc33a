/*
 * Wraps a support-library DocumentFile as a FileNode by forwarding each query to the wrapped file.
 * Listing works only through the synchronous listChildren; loadChildren starts nothing, and both
 * getPath and getName report the document's display name.
 */
package tk.beldavio.ical.tools.dialog;

import android.support.v4.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.AppConstants;

/**
 * File node implementation for support library storage access framework.
 */
public class DocumentFileNode extends FileNode<DocumentFileNode> {
    private DocumentFile file;

    public DocumentFileNode(DocumentFile file) {
        this.file = file;
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    /**
     * A node counts as supported only if it is not a directory and AppConstants.isCalendarFile
     * accepts its name, which lets FileComparator sort such files ahead of other files.
     */
    public boolean isSupportedFile() {
        return !this.file.isDirectory() && AppConstants.isCalendarFile(this.file.getName());
    }

    public boolean isFile() {
        return this.file.isFile();
    }

    public boolean canRead() {
        return this.file.canRead();
    }

    public boolean canWrite() {
        return this.file.canWrite();
    }

    /**
     * The display name stands in for a path. FileNode.getParentPath therefore finds the name at
     * index 0 and returns the whole name, not a prefix.
     */
    public String getPath() {
        return this.file.getName();
    }

    public String getName() {
        return this.file.getName();
    }

    /**
     * Wraps the parent of the current document, not the document itself. getParent relies on this.
     */
    public DocumentFileNode copyNode() {
        return new DocumentFileNode(this.file.getParentFile());
    }

    public long getSize() {
        return this.file.length();
    }

    public long getModified() {
        return this.file.lastModified();
    }

    public boolean delete() throws FileNotFoundException {
        return this.file.delete();
    }

    /**
     * Returning false tells FileChooseDialog.navigateTo that no asynchronous load began, so no
     * loading panel appears and no listener call follows.
     */
    public boolean loadChildren(ListingListener<DocumentFileNode> listener) {
        // do nothing
        return false;
    }

    /**
     * Yields null both when the document is unreadable and when it has no children, so callers
     * never receive an empty list.
     */
    public List<DocumentFileNode> listChildren() {
        if (canRead()) {
            DocumentFile[] files = this.file.listFiles();
            if (files != null && files.length != 0) {
                List<DocumentFileNode> children = new ArrayList<DocumentFileNode>();
                for (DocumentFile f : files) {
                    children.add(new DocumentFileNode(f));
                }
                return children;
            }
        }
        return null;
    }

    @Override
    public DocumentFileNode getParent() {
        // Returns a new node on every call, built from file.getParentFile().
        return copyNode();
    }
}
