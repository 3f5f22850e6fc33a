/*
 * Validates FTP input and builds an FTP-type CredentialInputAdapter from the scheme prefix, the
 * server path and the file name, passing the user and password through unchanged. Invalid input is
 * shown on the path or file field, and null is returned. Exports point at path plus file. Imports,
 * and exports with importAll and no name, point at the path alone.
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
 * Builds FTP adapters from the entered server path and file name.
 */
public class FtpInput extends NetworkInput {
    public FtpInput(Context context, EditText pathField, EditText fileNameField, CheckBox useCredentialCheckbox, EditText userField, EditText passwordField, Spinner timesliderSpinner) {
        super(context, pathField, fileNameField, useCredentialCheckbox, userField, passwordField, timesliderSpinner);
    }

    @Override
    protected CredentialInputAdapter createAdapter(String prefix, String path, String file, boolean export, boolean autoTimestamp, String user, String password, boolean importAll) {
        CredentialInputAdapter adapter = null;

        if (TextUtils.isEmpty(path) || !pattern.matcher("http://" + path).matches()) {
            showPathError(R.string.url_validators_wrong_path);
        } else if (TextUtils.isEmpty(file) && !importAll && export) {
            showFileError(R.string.url_validators_wrong_filename);
        } else if (importAll && TextUtils.isEmpty(file)) {
            adapter = new CredentialInputAdapter(new Resource(Uri.parse(prefix + path)), user, password, CredentialInputAdapter.TYPE.FTP);
        } else {
            if (export) {
                // The path already ends in "/" from buildAdapter, so "host/dir/" plus "a.ics"
                // gives "host/dir/a.ics".
                String absolute = path + file;

                // The timestamp placeholder skips the pattern check, since its brackets are not
                // expected to match a URL pattern.
                if (file.equals("[autotimestamp]") || pattern.matcher("http://" + absolute).matches()) {
                    adapter = new CredentialInputAdapter(new Resource(Uri.parse(prefix + absolute)), user, password, CredentialInputAdapter.TYPE.FTP);
                } else {
                    showFileError(R.string.url_validators_wrong_filename);
                }
            } else {
                // For an import the file name is ignored, and the path is expected to address the
                // file itself.
                String url = prefix + path;
                adapter = new CredentialInputAdapter(new Resource(Uri.parse(url)), user, password, CredentialInputAdapter.TYPE.FTP);
            }
        }
        return adapter;
    }
}
