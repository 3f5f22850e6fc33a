/*
 * A node reports a finished listing, or one of two failures, through these callbacks.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

public interface ListingListener<E extends FileNode> {

    void onLoaded(E listed, List<E> children);

    void onLoadFailed(Exception e);

    void onLoadError(Exception e);
}
