package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;
import android.text.Spanned;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.ical.tools.dialog.ParentPathComparator;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Recursively collects supported files below a root node. Results are sorted by parent path.
 */
public class SearchTask<E extends FileNode<E>> extends
		LoadingTask<E, List<E>> {

	public SearchTask(
			Fragment c,
			LoadingPanel loadingPane) {
		super(c, loadingPane);
	}

	@Override
	protected List<E> doInBackground(
			E root) {
		return findAll(root);
	}

	/**
	 * Finds all recognized files.
	 * 
	 * @param root
	 *            the root node of the search.
	 * @return the list of files that were found, or an empty list if no file was found.
	 */
	protected synchronized List<E> findAll(
			final E root) {
		return collectMatches(root);
	}

	/**
	 * Collects all matching files.
	 * 
	 * @param root
	 *            root the root node of the search.
	 * @return the list of files that were found, or an empty list if no file was found.
	 */
	public List<E> collectMatches(
			final E root) {
		List<E> result = new ArrayList<E>();

		collectRecursive(root, result);

		// The sort happens after traversal, so partial results from an aborted search are sorted
		// too.
		Collections.sort(result, new ParentPathComparator());
		return result;
	}

	private void publishProgress(
			int numProcessed) {
		setLoadingText2(formatProgress(numProcessed));
	}

	private Spanned formatProgress(
			int numProcessed) {
		return HtmlConverter.fromHtml(getContext2().getString(R.string.task_search_sdcard, Integer.valueOf(numProcessed)));
	}

	@SuppressWarnings("unchecked")
	private void collectRecursive(
			final E element,
			List<E> fileList) {

		// Once the context dies, no further nodes are visited, and the files found so far are
		// kept.
		if (isContextAlive()) {
			if (!element.isFile()) {

				// traverse sub elements as soon as we are in a folder.
				List subFiles = element.listChildren();

				// A null child list is skipped. Liveness is checked again because listChildren may
				// take time.
				if (subFiles != null && isContextAlive()) {
					for (Object entry : subFiles) {
						collectRecursive((E) entry, fileList);
					}
				}
			} else if (element.isSupportedFile() && !fileList.contains(element)) {
				fileList.add(element);
				publishProgress(fileList.size());
			}
		}
	}
}
