/*
 * Lists file-system nodes in sections keyed by their parent path. Each row shows the name and an
 * icon by kind; file rows also show the size, the modification time and, optionally, the
 * containing folder. Items are set once at construction. getSectionTitle gives each item's
 * section, and bindSectionItem receives a new-section flag that bindFile uses to show the parent
 * path as a header.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.icalimportexport.premium.R;

public class SmallFileListAdapter extends SectionIndexAdapter<FileNode, SmallFileListAdapter.ViewHolder> {

    /**
     * When true, file rows also show their parent folder's path. Directory rows never do.
     */
    private boolean showFolder = false;

    public SmallFileListAdapter(List<FileNode> items, boolean showFolder, boolean showHeader) {
        super(R.layout.list_item_small_file, showHeader);
        setItems(items);
        this.showFolder = showFolder;
    }

    /**
     * Shows section headers by default.
     */
    public SmallFileListAdapter(List<FileNode> items, boolean showFolder) {
        this(items, showFolder, true);
    }

    public void findViews(View rootView, ViewHolder viewHolder) {

        viewHolder.nameView = (TextView) rootView.findViewById(R.id.list_item_small_file_filename);
        viewHolder.folderView = (TextView) rootView.findViewById(R.id.list_item_small_file_folder);
        viewHolder.sizeView = (TextView) rootView.findViewById(R.id.list_item_small_file_size);
        viewHolder.modifiedView = (TextView) rootView.findViewById(R.id.list_item_small_file_modified);
        viewHolder.headerView = (TextView) rootView.findViewById(R.id.list_item_file_list_header);
    }

    public void bindFile(FileNode file, int position, ViewHolder viewHolder, boolean sectionChanged) {

        Resources res = viewHolder.nameView.getResources();

        viewHolder.nameView.setText(file.getName());

        // Supported files get the app icon, other files none, and anything that is not a file gets
        // the open-folder icon. Every branch sets the drawables, so a recycled row loses its old
        // icon.
        if (file.isSupportedFile()) {
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon, 0);
        } else if (file.isFile()) {
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_folder_open_24dp, 0);
        }

        // Directories hide the size, date and folder views, leaving only the name and possibly the
        // header.
        if (file.isDirectory()) {
            viewHolder.sizeView.setVisibility(View.GONE);
            viewHolder.modifiedView.setVisibility(View.GONE);
            viewHolder.folderView.setVisibility(View.GONE);

        } else {
            if (showFolder) {
                viewHolder.folderView.setVisibility(View.VISIBLE);
                viewHolder.folderView.setText(file.getParent().getPath());
            } else {
                viewHolder.folderView.setVisibility(View.GONE);
            }
            viewHolder.sizeView.setVisibility(View.VISIBLE);
            viewHolder.modifiedView.setVisibility(View.VISIBLE);
            viewHolder.modifiedView
                    .setText(
                            res.getString(
                                    R.string.list_item_small_file_modified,
                                    AppConstants.dateTimeFormat.format(new Date(file
                                            .getModified()))));

            // Both thresholds are strict: above 1,048,576 bytes the size is shown in megabytes,
            // above 1024 in kilobytes, and otherwise in bytes. For example, 1024 stays 1024 bytes,
            // 2048 passes 2.0 to the kilobyte string, and 3,145,728 passes 3.0 to the megabyte
            // string.
            long size = file.getSize();

            if (size > 1024 * 1024) {
                viewHolder.sizeView.setText(res
                        .getString(R.string.list_item_small_file_size_mb, size / 1024f / 1024f));
            } else if (file.getSize() > 1024) {
                viewHolder.sizeView.setText(res
                        .getString(R.string.list_item_small_file_size_kb, size / 1024f));
            } else {
                viewHolder.sizeView.setText(res
                        .getString(R.string.list_item_small_file_size, size));
            }
        }

        // The header appears only when sectionChanged is set, and it then shows the parent path.
        viewHolder.headerView.setVisibility(sectionChanged ? View.VISIBLE : View.GONE);

        if (sectionChanged) {
            viewHolder.headerView.setText(file.getParentPath());
        }
    }

    /**
     * The section title is the same parent path that the header displays.
     */
    @Override
    protected CharSequence getSectionTitle(FileNode file) {
        return getDisplayText(file);
    }

    protected CharSequence getDisplayText(FileNode file) {
        return file.getParentPath();
    }

    @Override public ViewHolder createViewHolder() {
        return new ViewHolder();
    }

    /**
     * Holds the five looked-up views of one row, including the section header.
     */
    class ViewHolder {

        private TextView nameView;
        private TextView folderView;
        private TextView sizeView;
        private TextView modifiedView;
        private TextView headerView;

    }

    @Override public void initViewHolder(View rootView, ViewHolder viewHolder) {

        findViews(rootView, viewHolder);
    }

    @Override public void bindSectionItem(FileNode object, int position, ViewHolder viewHolder,
                                          boolean sectionChanged) {

        bindFile(object, position, viewHolder, sectionChanged);
    }

}
