/*
 * Builds a document-type adapter straight from the path field's text, parsed as a URI, and ignores
 * the file name. An empty path gets a toast asking for a file and returns null.
 */
package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Builds a document import adapter from the chosen document.
 */
public class ImportDocumentInput extends AdapterInputHandler {
    public ImportDocumentInput(Context context, EditText pathField, EditText fileNameField) {
        super(context, pathField, fileNameField);
    }

    @Override
    public CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll) {
        CredentialInputAdapter adapter = null;
        if (TextUtils.isEmpty(path)) {
            showMessage(R.string.url_validators_file_import_no_file_selected);
        } else {
            // No credentials are attached; the path string is parsed as given, with no slash
            // appended.
            adapter = new CredentialInputAdapter(new Resource(Uri.parse(path)), null, null, CredentialInputAdapter.TYPE.DOCUMENT);
        }
        return adapter;
    }

    /**
     * Returning true stops buildAdapter from appending "/" to the path, so a document URI is left
     * as it is.
     */
    @Override
    protected boolean isPathOnly() {
        return true;
    }
}
