/*
 * The account manager calls into this authenticator when a system dialog or another app acts on
 * either account type. Only addAccount and hasFeatures return results, and every other callback
 * throws UnsupportedOperationException. addAccount creates no account: it returns an intent, and
 * the account manager then starts the app's launcher activity with the pending request attached.
 */
package tk.beldavio.ical.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tk.beldavio.ical.AppConstants;

/**
 * The authenticator of both account types (AppConstants.packagePrefix for CalDAV accounts and
 * AppConstants.localPackage for the local ones). The app adds its accounts itself with
 * AccountManager.addAccountExplicitly and keeps the password in the account, so no token is handed
 * out. Adding an account from the system settings opens the app.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept only to build the intent in addAccount.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // The account manager reports this exception to the caller as an unsupported operation;
        // the other throwing callbacks below behave the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, AppConstants.launcherActivityClass);
        // The pending request rides in the intent so the launched activity can answer it; the
        // account type, token type, features and options are ignored.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        // A result holding KEY_INTENT tells the account manager to start that intent rather than
        // expect an account name and type.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // False for any feature list, so a request that needs features never matches these
        // accounts.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
