/*
 * Base for the form handlers that turn the path and file-name fields into a
 * CredentialInputAdapter, or null after reporting what is wrong. A caller uses buildAdapter, which
 * reads and normalises both fields and then hands them to the createAdapter of the subclass. The
 * silent flag is set on each buildAdapter call and is shared by every error and toast helper, so
 * validation can run without touching the UI.
 */
package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public abstract class AdapterInputHandler {
    protected EditText pathField, fileNameField;
    /**
     * Reset on each buildAdapter call; while true, every show/set/toast helper below does nothing.
     */
    private boolean silent = false;
    protected Context context;

    public AdapterInputHandler(Context context, EditText pathField, EditText fileNameField) {
        this.context = context;
        this.pathField = pathField;
        this.fileNameField = fileNameField;
    }

    public final CredentialInputAdapter buildAdapter(boolean export, boolean importAll, boolean allowEmptyFilename, boolean silent) {
        this.silent = silent;

        // A null path field gives a null path, so createAdapter must handle a null path as well as
        // an empty one.
        String path = pathField != null ? pathField.getText().toString() : null;
        String fileName = null;
        if (fileNameField != null) {
            fileName = resolveFileName(fileNameField.getText().toString(), export, importAll);
            // Strips one leading slash so the name can be appended to a folder path that already
            // ends in "/", e.g. "/work.ics" becomes "work.ics".
            if (!TextUtils.isEmpty(fileName) && fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }
        }

        // For exports that are not path-only, a trailing "/" is added to a non-empty path, e.g.
        // "/sdcard/cal" becomes "/sdcard/cal/". The fourth argument is allowEmptyFilename, which
        // the subclasses read as importAll.
        return createAdapter((export && !isPathOnly()) && !TextUtils.isEmpty(path) && !path.endsWith("/") ? path + "/" : path, fileName, export, allowEmptyFilename);
    }

    protected boolean isPathOnly() {
        return false;
    }

    /**
     * An empty name gives null. Export together with importAll gives the "[autotimestamp]"
     * placeholder. Any other name gains ".ics" unless it already ends with a supported extension,
     * e.g. "events" becomes "events.ics".
     */
    private String resolveFileName(String fileName, boolean export, boolean importAll) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else if (export && importAll) {
            return "[autotimestamp]";
        } else {
            for (String supportedExtension : AppConstants.supportedExtensions) {
                if (fileName.endsWith(supportedExtension)) {
                    return fileName;
                }
            }

            return fileName + ".ics";
        }
    }

    protected void showPathError(int text) {
        if (!silent) {
            setPathError(context.getString(text));
        }
    }

    protected void setPathError(String text) {
        if (!silent) {
            pathField.setError(text);
            pathField.requestFocus();
        }
    }

    protected void showFileError(int text) {
        if (!silent) {
            setFileError(context.getString(text));
        }
    }

    protected void setFileError(String text) {
        if (!silent) {
            fileNameField.setError(text);
            fileNameField.requestFocus();
        }
    }

    protected void showMessage(int message) {
        if (!silent) {
            toast(context.getString(message));
        }
    }

    protected void toast(String message) {
        if (!silent) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    protected abstract CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll);

}
