/*
 * Wraps a java.io.File as a FileNode, so the chooser dialog can browse device storage with the
 * same calls it uses for the remote wrappers. Work here is synchronous: loadChildren and
 * createFolder call the ListingListener before they return false. findStorageRoots picks readable
 * storage locations, and writable ones where required, from the app's external files directories.
 * The static wrapFiles helpers turn File arrays into wrappers.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;

public class LocalFileWrapper extends FileNode<LocalFileWrapper> {
    /**
     * May be null, as when MultiFileWrapper passes null; among the methods here only
     * isSupportedFile checks for that.
     */
    private File file;

    public LocalFileWrapper(File file) {
        this.file = file;
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public boolean isSupportedFile() {
        // A supported file is any non-directory whose name AppConstants.isCalendarFile accepts.
        return this.file == null ? false : (!this.file.isDirectory()) && (AppConstants.isCalendarFile(file.getName()));
    }

    @Override
    public boolean isFile() {
        return this.file.isFile();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public LocalFileWrapper getParent() {
        return findParent();
    }

    public LocalFileWrapper findParent() {
        // Returns null at the filesystem root or when the parent cannot be read, so browsing never
        // climbs into a folder it cannot list.
        return file.getParentFile() == null || !file.getParentFile().canRead() ? null : new LocalFileWrapper(file.getParentFile());
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public long getModified() {
        return file.lastModified();
    }

    @Override
    public boolean loadChildren(ListingListener listener) {

        // An unreadable folder is reported through onLoadFailed, and no listing is attempted.
        if (!canRead()) {
            listener.onLoadFailed(new NoFsReadPermission());
            return false;
        }

        File[] children = file.listFiles();
        // listFiles returns null when the path is not a directory or an I/O error occurs; that
        // case is treated as an empty folder.
        if (children == null)
            children = new File[0];

        List<LocalFileWrapper> result = new ArrayList<LocalFileWrapper>(children.length);
        for (File child : children) {
            result.add(new LocalFileWrapper(child));
        }

        listener.onLoaded(this, result);
        // Returns false because the listener has already been called on this thread.
        return false;
    }

    @Override
    public boolean createFolder(String folderName, ListingListener listener) {
        // mkdir creates a single level only and returns false if the folder already exists or its
        // parent is missing.
        if (!new File(file, folderName).mkdir()) {
            listener.onLoadError(new DirectoryCreationFailedException());
        } else {
            loadChildren(listener);
        }
        return false;
    }

    public File getFile() {
        return file;
    }

    @Override
    public List<LocalFileWrapper> listChildren() {
        if (!canRead()) {
            // Unlike loadChildren, an unreadable folder yields null here instead of a reported
            // error.
            return null;
        } else {
            File[] children = file.listFiles();
            if (children == null)
                children = new File[0];

            List<LocalFileWrapper> result = new ArrayList<LocalFileWrapper>(children.length);
            for (File child : children) {
                result.add(new LocalFileWrapper(child));
            }
            return result;
        }

    }

    @Override
    public LocalFileWrapper[] getRoots(Context context, FileChooseDialog.WRITE_TYPE writeType) {
        return findStorageRoots(context, writeType);
    }

    @Override
    public boolean canCreateFolder() {
        return file.canWrite();
    }

    public LocalFileWrapper[] findStorageRoots(Context context, FileChooseDialog.WRITE_TYPE writeType) {
        LocalFileWrapper[] result;
        try {
            // Returns one app-specific files directory per storage volume; an entry can be null
            // when its volume is not available.
            File[] externals = ContextCompat.getExternalFilesDirs(context, null);
            if (externals == null || externals.length == 0) {
                result = null;
            } else {
                List<LocalFileWrapper> roots = new ArrayList<LocalFileWrapper>();
                for (File external : externals) {
                    // READ_WRITE also requires the folder to be writable; any other write type
                    // needs only read access.
                    if (external != null && external.canRead() && (writeType != FileChooseDialog.WRITE_TYPE.READ_WRITE || external.canWrite())) {
                        // Prefer the storage root above the app specific folder
                        File sdcard = new File(external.getAbsolutePath().replaceFirst("Android/data/.*", ""));
                        // Example: '/storage/emulated/0/Android/data/x/files' becomes
                        // '/storage/emulated/0/'. If that root fails the same access checks, the
                        // app folder itself is offered.
                        if (sdcard.canRead() && (writeType != FileChooseDialog.WRITE_TYPE.READ_WRITE || sdcard.canWrite())) {
                            roots.add(new LocalFileWrapper(sdcard));
                        } else {
                            roots.add(new LocalFileWrapper(external));
                        }
                    }
                }

                result = roots.toArray(new LocalFileWrapper[roots.size()]);

            }
        } catch (Exception e) {
            // Any exception yields null, the same as when no directories are reported.
            result = null;
        }

        return result;
    }

    /**
     * Null or empty input gives an empty array, never null. A null transformer wraps each file
     * unchanged.
     */
    public static LocalFileWrapper[] wrapFiles(File[] files, com.google.common.base.Function<File, File> transformer) {
        LocalFileWrapper[] result;
        if (files == null || files.length == 0) {
            result = new LocalFileWrapper[0];
        } else {
            result = new LocalFileWrapper[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = new LocalFileWrapper(transformer == null ? files[i] : transformer.apply(files[i]));
            }
        }

        return result;
    }

    public static List<LocalFileWrapper> wrapFilesAsList(File[] files, com.google.common.base.Function<File, File> transformer) {
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw.
        return Arrays.asList(wrapFiles(files, transformer));
    }
}
