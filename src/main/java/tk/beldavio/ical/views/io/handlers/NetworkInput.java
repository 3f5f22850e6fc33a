package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.util.Patterns;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Pattern;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

/**
 * Base of the remote handlers. It adds the protocol prefix chosen in the spinner and the
 * credentials, which count only while the credential box is checked.
 */
public abstract class NetworkInput extends AdapterInputHandler {
    /**
     * Checks a whole URL, scheme included.
     */
    protected final Pattern pattern = Patterns.WEB_URL;

    private CheckBox useCredentialCheckbox;
    private EditText userField;
    private EditText passwordField;
    private Spinner protocolSpinner;

    public NetworkInput(Context context, EditText pathField, EditText fileNameField, CheckBox useCredentialCheckbox, EditText userField, EditText passwordField, Spinner protocolSpinner) {
        super(context, pathField, fileNameField);

        this.useCredentialCheckbox = useCredentialCheckbox;
        this.userField = userField;
        this.passwordField = passwordField;
        this.protocolSpinner = protocolSpinner;
    }

    @Override
    protected CredentialInputAdapter createAdapter(String path, String fileName, boolean export, boolean importAll) {
        String user = null;
        String password = null;

        if (useCredentialCheckbox.isChecked()) {
            user = userField.getText().toString();
            password = passwordField.getText().toString();
        }

        // The selected entry is the full prefix, such as "https://".
        Object protocol = protocolSpinner.getSelectedItem();
        String prefix = protocol != null ? protocol.toString() : "";

        return createAdapter(prefix, path, fileName, export, "[autotimestamp]".equals(fileName), user, password, importAll);
    }

    protected abstract CredentialInputAdapter createAdapter(String prefix, String path, String file, boolean export, boolean autoTimestamp, String user, String password, boolean importAll);
}
