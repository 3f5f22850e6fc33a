/*
 * A modal Android dialog for browsing any FileNode hierarchy and handing one chosen node to a
 * FileChooseCallback. show builds the views and opens the start directory through navigateTo. Each
 * listing arrives through the ListingListener methods: onLoaded filters and sorts the children,
 * and showDirectory displays them. Three stacks that move in step (visited nodes, their filtered
 * listings and scroll offsets) let the back button restore earlier views without reloading.
 * currentNode, the button views and the adapter are shared by every handler, so show must run
 * before any listener fires.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.adapters.SmallFileListAdapter;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class FileChooseDialog<E extends FileNode<E>> implements ListingListener<E> {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FileChooseDialog");
    /**
     * Stack for previous paths.
     */
    private Stack<E> nodeStack = new Stack<E>();
    /**
     * Stack for previous listings.
     */
    private Stack<List<E>> listStack = new Stack<List<E>>();
    /**
     * Stack for scroll positions.
     */
    private Stack<Integer> scrollStack = new Stack<Integer>();
    /**
     * Filename filter.
     */
    private Predicate<E> filter;
    private AlertDialog dialog;
    private ListView listView;
    /**
     * listener for name selection.
     */
    private FileChooseCallback<E> callback;
    private View backButton;
    private View okButton;
    private View addFolderButton;
    private SmallFileListAdapter adapter;
    /**
     * Context to use.
     */
    private Activity activity;
    private TextView breadcrumb;
    private Spinner pathSpinner;
    private LoadingPanel loadingPanel;
    private LIST_TYPE listType;
    private WRITE_TYPE writeType;
    /**
     * Stays null until the first listing is shown. The error handlers use this to tell a failed
     * initial load, which closes the whole dialog, from a failure after something is already on
     * screen.
     */
    private E currentNode;
    public static long idCounter = 0;

    /**
     * In READ_WRITE mode, choosing a node that cannot be written only goes through after the user
     * confirms a warning; otherwise the callback fires at once. The dialog closes in either case.
     */
    private void selectItem(final E item) {
        if (writeType == WRITE_TYPE.READ_WRITE && !item.canWrite()) {
            DialogFactory.showConfirmDialog(activity, R.string.dialog_choose_folder_no_write_premission_title, R.string.dialog_choose_folder_no_write_premission_message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int id) {
                            callback.onFileSelected(item);
                            dialog.dismiss();
                        }
                    }, null);
        } else {
            callback.onFileSelected(item);
            dialog.dismiss();
        }
    }

    public void show(final Activity activity, final E node, FileChooseCallback<E> callback, LIST_TYPE listType, WRITE_TYPE writeType, boolean singleSelect) {
        show(activity, node, callback, listType, writeType, null, singleSelect);
    }

    /**
     * Stores the options before building any view, because the listeners and the onLoaded filter
     * read these fields. The first listing starts only after the dialog has been shown and its
     * buttons are wired.
     */
    public void show(final Activity activity, final E node, FileChooseCallback<E> callback, LIST_TYPE listType, WRITE_TYPE writeType, Predicate<E> filter, boolean singleSelect) {
        this.filter = filter;
        this.activity = activity;
        this.listType = listType;
        this.writeType = writeType;
        this.callback = callback;

        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_file, null);
        this.breadcrumb = (TextView) content.findViewById(R.id.dialog_file_breadcrumb);
        this.pathSpinner = (Spinner) content.findViewById(R.id.dialog_file_preselect);
        this.listView = (ListView) content.findViewById(R.id.dialog_file_listview);
        this.loadingPanel = (LoadingPanel) content.findViewById(R.id.dialog_file_loadingpanel);
        this.adapter = new SmallFileListAdapter(null, singleSelect);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickListener());
        // add folder
        this.addFolderButton = content.findViewById(R.id.dialog_file_add_folder);
        this.addFolderButton.setOnClickListener(new AddFolderListener());

        // The storage-root chooser is set up only for a start node with a non-empty path;
        // otherwise the spinner keeps its layout default.
        if (!TextUtils.isEmpty(node.getPath())) {
            updatePathSpinner(node);
        }

        AlertDialog.Builder alertDialogBuilder = DialogFactory.createAlertBuilder(activity);

        // Only DIRECTORY and BOTH listings get an OK button, which selects the directory currently
        // shown. In FILE mode a choice happens only by tapping a file.
        View.OnClickListener okListener;
        if (listType == LIST_TYPE.DIRECTORY || listType == LIST_TYPE.BOTH) {
            // A null listener is passed here and the real one is attached after show(). The click
            // then runs OkListener without the builder's default dismissal.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
            okListener = new OkListener();

            alertDialogBuilder.setTitle(R.string.dialog_choose_folder_title);
        } else {
            alertDialogBuilder.setTitle(R.string.dialog_choose_file_title);
            okListener = null;
        }
        alertDialogBuilder.setNeutralButton(R.string.dialog_choose_folder_back, null);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.setView(content);
        // The back key and outside touches cannot close the dialog, so it closes only through the
        // buttons or a selection, and each of these paths reaches onDismiss.
        alertDialogBuilder.setCancelable(false);

        dialog = alertDialogBuilder.create();

        // Every way of closing ends here. The callback uses this, for example, to close an FTP
        // connection it owns.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (FileChooseDialog.this.callback != null) {
                    FileChooseDialog.this.callback.onDismissed();
                }
            }
        });
        dialog.show();

        // The buttons are fetched after show() because AlertDialog creates its button views only
        // then. Replacing their listeners keeps the back button from closing the dialog.
        this.backButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        this.backButton.setOnClickListener(new BackListener());
        this.okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okListener != null) {
            this.okButton.setOnClickListener(okListener);
        }

        // A file given as the start node is not selected directly: the dialog opens its parent.
        // forceDownload=true makes a failed first load close the dialog.
        navigateTo(node.isFile() ? node.getParent() : node, true);
    }

    /**
     * Navigate to directory.
     *
     * @param directory
     */
    private void openDirectory(final E directory) {
        navigateTo(directory, false);
    }

    /**
     * Directories are loaded, and the result comes back through a ListingListener. Any other node
     * counts as a final choice and closes the dialog. A null target, such as the parent of a root,
     * is silently ignored.
     */
    private void navigateTo(final E target, final boolean forceDownload) {
        if (target == null) {
            return;
        }
        // Directories are listed, files are selected
        if (target.isDirectory()) {
            boolean loading;
            try {
                // On the first navigation, a wrapper forwards to this dialog but also dismisses it
                // when loading fails. A chooser with nothing shown yet cannot stay open. Later
                // navigations pass this dialog directly.
                loading = target.loadChildren(forceDownload ? new ListingListener<E>() {
                    public void onLoaded(E listed, List<E> children) {
                        FileChooseDialog.this.onLoaded(listed, children);
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                        FileChooseDialog.this.onLoadFailed(e);
                        dialog.dismiss();
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        FileChooseDialog.this.onLoadError(e);
                    }
                } : this);
                // The buttons stay disabled while the panel is shown. onLoaded re-enables them;
                // the error handlers do so only once their error dialog is dismissed.
                if (loading) {
                    setButtonsEnabled(false);
                    loadingPanel.show();
                }
            } catch (Exception e) {
                onLoadFailed(e);
                if (forceDownload) {
                    dialog.dismiss();
                }
            }
        } else {
            callback.onFileSelected(target);
            dialog.dismiss();
        }
    }

    /**
     * Updates the path spinner.
     *
     * @param toListNode
     */
    private void updatePathSpinner(final E toListNode) {
        final E[] pathOptions;
        if (toListNode != null) {
            pathOptions = toListNode.getRoots(activity, writeType);
        } else {
            pathOptions = null;
        }

        // The spinner appears only when the node source reports at least two roots. With zero or
        // one root there is nothing to switch to, so it stays hidden.
        if (pathOptions != null && pathOptions.length > 1) {

            pathSpinner.setVisibility(View.VISIBLE);
            // The touch is consumed so the spinner's own dropdown never opens. The root chooser
            // opens on finger-up instead. The breadcrumb opens the same chooser.
            pathSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showPathChooser(pathOptions);
                    }
                    return true;
                }
            });
            breadcrumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPathChooser(pathOptions);
                }
            });
        } else {
            pathSpinner.setVisibility(View.GONE);
        }
    }

    private void showPathChooser(final E[] paths) {
        DialogFactory.showStorageChooserDialog(activity, paths, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Switching roots drops the node and listing history, so back from the new root
                // goes to its parent rather than into the old tree.
                listStack.clear();
                nodeStack.clear();
                openDirectory(paths[which]);
            }
        });
    }

    /**
     * Enable/disable up and ok button
     *
     * @param enable True to enable, false to disable
     */
    private void setButtonsEnabled(final boolean enable) {
        backButton.setEnabled(enable);
        okButton.setEnabled(enable);
    }

    /**
     * Update the visibility of the back button.
     */
    private void updateBackVisibility() {
        // Back is hidden at a node with no parent. goBack can still pop history if an earlier
        // screen remains.
        backButton.setVisibility(currentNode.getParent() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Moves the dialog to the previous directory, to the parent directory if there is no history, or closes it.
     */
    private void goBack() {
        // The top of each stack is the directory on screen. Example with stacks [A, B] and scrolls
        // [0, posA]: popping B, then A and posA, gives showDirectory(A, listA, posA), which pushes
        // A again, leaving [A] and [0]. No reload happens.
        if (nodeStack.size() > 1) {
            nodeStack.pop();
            listStack.pop();
            showDirectory(nodeStack.pop(), listStack.pop(), scrollStack.pop());
            log.debug("Got files from stack.");
        } else {
            // With no history left, back loads the parent from scratch. At a root it closes the
            // dialog.
            scrollStack.clear();
            nodeStack.clear();
            listStack.clear();
            if (currentNode.getParent() != null) {
                openDirectory(currentNode.getParent());
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Keeps a child only if it passes the optional filter, is a directory when only directories
     * are listed, is readable, and is writable unless the mode is READ. In READ_WRITE mode, for
     * example, a read-only file is hidden. Survivors are sorted directories first, then supported
     * files, then by name.
     */
    public void onLoaded(E listed, List<E> children) {
        loadingPanel.hide();
        setButtonsEnabled(true);
        List<E> list = Lists.newArrayList(com.google.common.collect.Collections2.filter(children, new Predicate<E>() {
            @Override
            public boolean apply(E node) {
                return (filter == null || filter.apply(node)) && (listType != LIST_TYPE.DIRECTORY || node.isDirectory()) && node.canRead() &&
                        (WRITE_TYPE.READ == writeType || node.canWrite());
            }
        }));
        Collections.sort(list, new FileComparator());
        // Saves the scroll position of the listing being left, before showDirectory replaces it,
        // so goBack can pop it for the matching node. The new listing always starts at the top.
        scrollStack.push(listView.getFirstVisiblePosition());
        showDirectory(listed, list, 0);
    }

    /**
     * Every shown directory is pushed onto both stacks, including one restored by goBack. That is
     * why goBack pops twice before calling this.
     */
    private void showDirectory(E directory, List<E> files, int scrollPosition) {
        this.currentNode = directory;
        this.nodeStack.push(directory);
        this.listStack.push(files);
        updateHeader();
        updateBackVisibility();

        // A null listing reaches the adapter as null, not as an empty list.
        List<FileNode> items = null;
        if (files != null) {
            items = new ArrayList<FileNode>(files.size());
            for (final E node : files) {
                items.add(node);
            }
        }

        adapter.setItems(items);
        listView.setSelection(scrollPosition);
    }

    private void updateHeader() {
        // The add-folder button is updated only in READ_WRITE mode. In READ mode it keeps whatever
        // visibility the layout gives it.
        if (writeType == WRITE_TYPE.READ_WRITE) {
            addFolderButton.setVisibility(currentNode.canCreateFolder() ? View.VISIBLE : View.GONE);
        }

        if (TextUtils.isEmpty(currentNode.getPath())) {
            breadcrumb.setVisibility(View.GONE);
        } else {
            breadcrumb.setVisibility(View.VISIBLE);
            breadcrumb.setText(currentNode.getPath());
        }
    }

    public void onLoadFailed(Exception e) {
        loadingPanel.hide();
        log.error("Directory could not be loaded", e);
        DialogFactory.showErrorDialog(activity, e, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Same handling as onLoadFailed. An error before any listing closes the chooser;
                // later errors only re-enable the buttons the load had disabled.
                if (currentNode == null) {
                    FileChooseDialog.this.dialog.dismiss();
                } else {
                    setButtonsEnabled(true);
                }
            }
        });
    }

    public void onLoadError(Exception e) {
        loadingPanel.hide();
        log.error("Directory could not be loaded", e);
        DialogFactory.showErrorDialog(activity, e, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (currentNode == null) {
                    FileChooseDialog.this.dialog.dismiss();
                } else {
                    setButtonsEnabled(true);
                }
            }
        });
    }

    /**
     * Interface for callback after file has been selected.
     */
    public interface FileChooseCallback<E extends FileNode<E>> {
        void onFileSelected(E file);

        void onDismissed();
    }


    /**
     * Listener for back navigation.
     */
    private class BackListener implements View.OnClickListener {
        public void onClick(final View backButton) {
            goBack();
        }
    }

    /**
     * Listener for ok navigation.
     */
    private class OkListener implements View.OnClickListener {
        public void onClick(final View backButton) {
            selectItem(currentNode);
        }
    }


    /**
     * Listeners for clicks on items.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Files are selected, subject to the write check in selectItem, and directories are
         * opened. A node that reports neither is ignored.
         */
        public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
            FileNode<?> node = (FileNode<?>) adapter.getAdapter().getItem(position);
            if (node.isFile()) {
                //noinspection unchecked
                selectItem((E) node);
            } else if (node.isDirectory()) {
                //noinspection unchecked
                openDirectory((E) node);
            }
        }
    }

    /**
     * Listener for adding a new folder to the path.
     */
    private class AddFolderListener implements View.OnClickListener {
        public void onClick(final View view) {
            DialogFactory.showFolderCreateDialog(activity, null, new DialogFactory.InputCallback() {
                public void onCancel3() {
                }

                public void onInput(final String text) {
                    // Passes this dialog as the listener, so any listing the node reports after
                    // creating the folder is filtered and shown by onLoaded like a normal
                    // navigation.
                    currentNode.createFolder(text, FileChooseDialog.this);
                }
            });
        }
    }

    public enum LIST_TYPE {
        DIRECTORY, FILE, BOTH
    }

    public enum WRITE_TYPE {
        READ, READ_WRITE
    }
}
