package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.icalimportexport.premium.R;

public class EmailInput extends AdapterInputHandler {
    private EditText userField;
    private EditText passwordField;

    public EmailInput(Context context, EditText fileNameField, EditText userField, EditText passwordField) {
        super(context, null, fileNameField);

        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll) {
        CredentialInputAdapter adapter = null;
        if (TextUtils.isEmpty(fileName)) {
            showFileError(R.string.url_validators_wrong_filename);
        } else {
            try {
                adapter = new CredentialInputAdapter(new Resource(Uri.parse("content://" + fileName)), userField.getText().toString(), passwordField.getText().toString(), CredentialInputAdapter.TYPE.EMAIL);

            } catch (Exception ex) {
                // Any exception from parsing or building is turned into a toast, and the adapter
                // stays null.
                showMessage(R.string.url_validators_email_failed);
            }
        }
        return adapter;
    }
}
