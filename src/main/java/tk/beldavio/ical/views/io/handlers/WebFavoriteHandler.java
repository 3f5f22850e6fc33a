/*
 * Reuses all of WebDavInput's fields and validation and only reports the adapter type as WEB. The
 * adapters it builds therefore treat the address as a direct web address.
 */
package tk.beldavio.ical.views.io.handlers;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

/**
 * Builds adapters for a direct web address. The validation is WebDavInput's; only the type differs.
 */
public class WebFavoriteHandler extends WebDavInput {
    public WebFavoriteHandler(Context context, EditText pathField, EditText fileNameField, CheckBox useCredentialCheckbox, EditText userField, EditText passwordField, Spinner protocolSpinner) {
        super(context, pathField, fileNameField, useCredentialCheckbox, userField, passwordField, protocolSpinner);
    }

    @Override
    protected CredentialInputAdapter.TYPE getAdapterType() {
        // The only override, so this value alone decides what kind of adapter is created.
        return CredentialInputAdapter.TYPE.WEB;
    }
}
