/*
 * Builds a document-save adapter whose URI is the folder path from the path field followed by the
 * file name. A missing folder gets a toast. A missing name is an error on the file field unless
 * importAll allows the folder alone, in which case the name is treated as "". In either error case
 * null is returned.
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
 * Builds a document-save adapter from the chosen folder and file name.
 */
public class SaveDocumentInput extends AdapterInputHandler {
    public SaveDocumentInput(Context context, EditText pathField, EditText fileNameField) {
        super(context, pathField, fileNameField);
    }

    @Override
    public CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll) {
        CredentialInputAdapter adapter = null;
        if (TextUtils.isEmpty(path)) {
            showMessage(R.string.url_validators_file_export_no_folder_selected);
        } else {
            if (TextUtils.isEmpty(fileName)) {
                // Replaces null with "" so the concatenation below does not append the text
                // "null".
                fileName = "";

                if (!importAll) {
                    showFileError(R.string.url_validators_wrong_filename);
                    // Returns early with the still-null adapter, so nothing is built after the
                    // error.
                    return adapter;
                }
            }

            // The path already carries a trailing "/" from buildAdapter, so the folder and the
            // name join directly.
            adapter = new CredentialInputAdapter(new Resource(Uri.parse(path + fileName)),
                    null, null, CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
        }
        return adapter;
    }
}
