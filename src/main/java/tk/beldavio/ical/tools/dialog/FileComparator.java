/*
 * Orders nodes with directories first, then supported files, then the rest. Within each group the
 * order is by lower-cased name, so a directory "b" precedes the file "a.ics".
 */
package tk.beldavio.ical.tools.dialog;

import java.util.Comparator;

public class FileComparator implements Comparator<Object> {

	public int compare(final Object lhs, final Object rhs) {
		return compareNodes((FileNode<?>) lhs, (FileNode<?>) rhs);
	}

	public int compareNodes(final FileNode<?> lhs, final FileNode<?> rhs) {
		if (lhs.isDirectory() && !rhs.isDirectory()) {
			return -1;
		} else if (rhs.isDirectory() && !lhs.isDirectory()) {
			return 1;
		} else if (lhs.isSupportedFile() && !rhs.isSupportedFile()) {
			return -1;
		} else if (!lhs.isSupportedFile() && rhs.isSupportedFile()) {
			return 1;
		} else {
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	}

}
