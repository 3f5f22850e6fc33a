/*
 * Bound service that creates one AccountAuthenticator in onCreate and returns its getIBinder()
 * result from onBind.
 */
package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorServiceLocal extends Service {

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
