package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An Android Service that provides the IBinder of the account authenticator.
 */
public class AuthenticatorService extends Service {

    /**
     * Created once per service instance in onCreate, so every bind returns the same authenticator
     * binder.
     */
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
