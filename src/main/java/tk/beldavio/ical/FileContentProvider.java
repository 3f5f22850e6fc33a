package tk.beldavio.ical;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the app's working files in the cache directory and serves them by content URI,
 * content://&lt;package&gt;.fileprovider/&lt;folder&gt;/&lt;name&gt;, to the app itself and to the
 * apps it shares them with (the manifest grants URI permissions; the provider is not exported).
 * <ul>
 * <li>share: files handed to other apps, the support logs and e-mailed exports. cleanup removes
 * them once they are a day old.</li>
 * <li>reports: sync reports, read and deleted through their URI by the report screen.</li>
 * <li>results: results of detached tasks, only used as files.</li>
 * </ul>
 */
public class FileContentProvider extends ContentProvider {
    private static final Logger LOG = LoggerFactory.getLogger(FileContentProvider.class);

    private static final String SHARE_FOLDER = "share";
    private static final String REPORT_FOLDER = "reports";
    private static final String RESULT_FOLDER = "results";

    private static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * A file for a detached task's result, named by the task.
     */
    public static File getFile(Context context, String name) {
        return new File(folder(context, RESULT_FOLDER), name);
    }

    /**
     * Makes sure the folder of the sync reports exists.
     */
    public static void prepareDirectory(Context context) {
        folder(context, REPORT_FOLDER);
    }

    /**
     * A sync report file and its URI; a report of the same name is replaced.
     */
    public static Pair<File, Uri> createCacheFile(Context context, String name) {
        return create(context, REPORT_FOLDER, name);
    }

    /**
     * A file to share with another app, such as the zipped support logs or an export that an
     * e-mail app attaches.
     */
    public static Pair<File, Uri> createShareFile(Context context, String name) {
        return create(context, SHARE_FOLDER, name);
    }

    /**
     * Removes shared files older than a day; the apps they were shared with have had them.
     */
    public static void cleanup(Context context) {
        File[] files = folder(context, SHARE_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                if (System.currentTimeMillis() - file.lastModified() > AppConstants.dayMillis && !file.delete()) {
                    LOG.warn("Could not delete shared file: {}", file.getName());
                }
            }
        }
    }

    private static Pair<File, Uri> create(Context context, String folder, String name) {
        File file = new File(folder(context, folder), name);
        Uri uri = new Uri.Builder().scheme("content").authority(getAuthority(context)).appendPath(folder)
                .appendPath(name).build();
        return new Pair<>(file, uri);
    }

    private static File folder(Context context, String folder) {
        File directory = new File(context.getCacheDir(), folder);
        if (!directory.exists() && !directory.mkdirs()) {
            LOG.error("Could not create folder: {}", directory);
        }
        return directory;
    }

    /**
     * The file of a URI; null for a URI outside the three folders.
     */
    private File fileForUri(Uri uri) {
        if (uri.getPathSegments().size() != 2) {
            return null;
        }
        String folder = uri.getPathSegments().get(0);
        if (!SHARE_FOLDER.equals(folder) && !REPORT_FOLDER.equals(folder) && !RESULT_FOLDER.equals(folder)) {
            return null;
        }
        return new File(new File(getContext().getCacheDir(), folder), uri.getPathSegments().get(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileForUri(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The modes of ParcelFileDescriptor.parseMode, which only exists from API 19.
        int fileMode;
        if ("r".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            fileMode = ParcelFileDescriptor.MODE_CREATE
                    | (mode.startsWith("rw") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY)
                    | (mode.contains("a") ? ParcelFileDescriptor.MODE_APPEND : 0)
                    | (mode.contains("t") || "w".equals(mode) ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * Name and size, which apps receiving a file ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileForUri(uri);
        if (file == null || !file.exists()) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
        if ("ics".equalsIgnoreCase(extension)) {
            return "text/calendar";
        }
        String type = TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Deletes the file of the URI; 1 if it was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileForUri(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Files are created with the static create methods.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files are written through openFile.");
    }
}
