/*
 * Builds file-type adapters for local storage. An import takes the path field as the file. An
 * export joins the folder path and the file name, after checking that the name is a single path
 * segment. Paths are turned into file: URIs by toFileUri, and problems are reported as toasts or
 * as an error on the file field, returning null.
 */
package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Builds a local file adapter from the chosen path and file name.
 */
public class LocalFileInput extends AdapterInputHandler {
    public LocalFileInput(Context context, EditText pathField, EditText fileNameField) {
        super(context, pathField, fileNameField);
    }

    @Override
    protected CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll) {
        CredentialInputAdapter adapter = null;
        // The import case ignores the file name and expects the path to be the file itself.
        if (!export) {
            if (TextUtils.isEmpty(path)) {
                showMessage(R.string.url_validators_file_import_no_file_selected);
            } else {
                Uri parsedPath = toFileUri(path);
                adapter = new CredentialInputAdapter(new Resource(parsedPath), null, null, CredentialInputAdapter.TYPE.FILE);
            }
        } else {
            if (TextUtils.isEmpty(path)) {
                showMessage(R.string.url_validators_file_export_no_folder_selected);
            } else if (TextUtils.isEmpty(fileName) && !importAll) {
                showFileError(R.string.url_validators_file_export_no_file_name);
            } else if (importAll && TextUtils.isEmpty(fileName)) {
                adapter = new CredentialInputAdapter(new Resource(toFileUri(path)), null, null, CredentialInputAdapter.TYPE.FILE);
            } else {
                // buildAdapter has already appended "/" to the folder, so "/sdcard/cal/" plus
                // "a.ics" gives "/sdcard/cal/a.ics"; a relative folder gets a leading "/".
                String completePath = path + fileName;
                if (!path.startsWith("/"))
                    completePath = "/" + completePath;

                // Validate filename
                if (!new File(completePath).getName().equals(fileName)) {
                    // Reached when the name contains a separator, e.g. "sub/a.ics" yields
                    // getName() "a.ics", which differs from the name that was entered.
                    showFileError(R.string.url_validators_file_export_invalid_filename);
                } else {
                    adapter = new CredentialInputAdapter(new Resource(toFileUri(completePath)), null, null, CredentialInputAdapter.TYPE.FILE);
                }
            }
        }
        return adapter;
    }

    private Uri toFileUri(String path) {
        if (path.contains("#")) {
            // Absolute paths with "#" characters confuse the parsing.
            path = path.replace("#", "%23");
        }

        if (path.startsWith("//")) {
            return Uri.parse("file:" + path);
        } else if (path.startsWith("/")) {
            return Uri.parse("file:/" + path);
        } else {
            return Uri.parse("file://" + path);
        }
    }
}
