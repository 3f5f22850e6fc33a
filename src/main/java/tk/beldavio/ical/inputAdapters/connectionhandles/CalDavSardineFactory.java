/*
 * Builds a CalDAV Sardine client whose OkHttp client takes its connect, read and write timeouts
 * from Preferences. It also installs the application-wide hostname verifier, socket factory and
 * trust manager. Without a Context the timeouts default to 15, 90 and 45 seconds, and deprecated
 * ciphers stay off.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.model.Preferences;

public class CalDavSardineFactory {
    public static CalDavSardineImpl createSardine(Context context, String username, String password) {
        Preferences preferences = null;
        if (context != null) {
            preferences = Preferences.getInstance(context);
        }
        final int connectMs = (preferences != null ? preferences.getConnectTimeout() : 15000);
        final int readMs = (preferences != null ? preferences.getReadTimeout() : 90000);
        final int writeMs = (preferences != null ? preferences.getWriteTimeout() : 45000);
        // These values are read once and captured by the anonymous subclass, so later preference
        // changes do not reach this client.
        final boolean deprecated = preferences != null && preferences.isSupportDeprecatedCiphers();

        return new CalDavSardineImpl(username, password) {
            @Override
            protected void customizeClient(OkHttpClient.Builder builder) {
                // The base customization runs first, so the settings below override whatever it
                // set.
                super.customizeClient(builder);

                builder.connectTimeout(connectMs, TimeUnit.MILLISECONDS).readTimeout(readMs, TimeUnit.MILLISECONDS).writeTimeout(writeMs, TimeUnit.MILLISECONDS);
                builder.hostnameVerifier(ICalApplication.hostnameVerifier).sslSocketFactory(ICalApplication.sslSocketFactory, ICalApplication.trustManager);

                // The connection specs are replaced only when the preference is on; otherwise the
                // specs left by the base customization stay in place.
                if (deprecated) {
                    // Replaces the connection specs to also accept deprecated ciphers
                    builder.connectionSpecs(Util.immutableList(new ConnectionSpec[]{
                            new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites()
                                    .build(),
                            ConnectionSpec.COMPATIBLE_TLS,
                            ConnectionSpec.CLEARTEXT}));

                }
            }
        };
    }
}
