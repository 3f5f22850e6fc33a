/*
 * Validates WebDAV input and builds an adapter of the type from getAdapterType, from the scheme
 * prefix, the server path and the file name, passing the credentials through. Invalid input is
 * shown on the path or file field, and null is returned. Exports address prefix+path+file.
 * Imports, and exports with importAll and no name, address prefix+path.
 */
package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Builds WebDAV adapters from the entered server path and file name.
 */
public class WebDavInput extends NetworkInput {
    public WebDavInput(Context context, EditText pathField, EditText fileNameField, CheckBox useCredentialCheckbox, EditText userField, EditText passwordField, Spinner timesliderSpinner) {
        super(context, pathField, fileNameField, useCredentialCheckbox, userField, passwordField, timesliderSpinner);
    }

    @Override
    protected CredentialInputAdapter createAdapter(String prefix, String path, String file, boolean export, boolean autoTimestamp, String user, String password, boolean importAll) {
        CredentialInputAdapter adapter = null;

        if (TextUtils.isEmpty(path) || !pattern.matcher(prefix + path).matches()) {
            showPathError(R.string.url_validators_wrong_path);
        } else if (TextUtils.isEmpty(file) && !importAll && export) {
            showFileError(R.string.url_validators_wrong_filename);
        } else if (importAll && TextUtils.isEmpty(file)) {
            adapter = new CredentialInputAdapter(new Resource(Uri.parse(prefix + path)), user, password, getAdapterType());
        } else {
            if (export) {
                // The path already ends in "/" from buildAdapter, so the file joins straight onto
                // it.
                String url = prefix + path + file;

                // The "[autotimestamp]" placeholder bypasses the URL pattern check.
                if (file.equals("[autotimestamp]") || pattern.matcher(url).matches()) {
                    adapter = new CredentialInputAdapter(new Resource(Uri.parse(url)), user, password, getAdapterType());
                } else {
                    showFileError(R.string.url_validators_wrong_filename);
                }
            } else {
                // For an import the file name is ignored, and the path must address the file.
                String url = prefix + path;
                adapter = new CredentialInputAdapter(new Resource(Uri.parse(url)), user, password, getAdapterType());
            }
        }
        return adapter;
    }

    /**
     * Every adapter built above takes its type from this method. Because it is protected, a
     * subclass can return another type while keeping the same validation.
     */
    protected CredentialInputAdapter.TYPE getAdapterType() {
        return CredentialInputAdapter.TYPE.WEBDAV;
    }
}
