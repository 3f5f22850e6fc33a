/*
 * Sorts by parent path string first, which is case-sensitive. Only nodes with equal parent paths
 * fall back to the directory, supported-file and name order.
 */
package tk.beldavio.ical.tools.dialog;

public class ParentPathComparator extends FileComparator {

    public int compare(final Object lhs, final Object rhs) {
        return compareNodes((FileNode<?>) lhs, (FileNode<?>) rhs);
    }

    public int compareNodes(final FileNode<?> lhs, final FileNode<?> rhs) {
        final int compareTo = lhs.getParentPath().compareTo(rhs.getParentPath());
        return compareTo == 0 ? super.compareNodes(lhs, rhs) : compareTo;
    }

}
