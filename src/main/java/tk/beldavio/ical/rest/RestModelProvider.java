/*
 * Lazily builds one shared RestStorageModel whose hostname verifier pins a certificate bundled in
 * the app assets to the service host. The first time that certificate is absent from the
 * application's certificate store, it is also stored there.
 */
package tk.beldavio.ical.rest;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import okhttp3.internal.tls.OkHostnameVerifier;

import tk.beldavio.android.deprecatedutils.rest.RestStorageModel;
import tk.beldavio.android.utils.tls.CertificateUtils;
import tk.beldavio.android.utils.tls.PinningHostnameVerifier;
import tk.beldavio.ical.ICalApplication;

public class RestModelProvider {
    private static RestStorageModel instance;

    /**
     * Synchronized so that concurrent first calls build only one model. If creation throws,
     * instance stays null and the next call tries again.
     */
    public synchronized static RestStorageModel getInstance(Context context) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        if (instance == null) {
            instance = createModel(context);
        }
        return instance;
    }

    private static RestStorageModel createModel(Context context)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        // Throws IOException if the asset is missing, before any state changes.
        InputStream in = context.getAssets().open("certs/server.crt");
        X509Certificate certificate = CertificateUtils.parseCertificate(in);

        // Pin the bundled certificate for the server host
        PinningHostnameVerifier verifier = new PinningHostnameVerifier(OkHostnameVerifier.INSTANCE);
        verifier.pinCertificates("www.service.example", certificate);

        RestStorageModel model = new RestStorageModel(ICalApplication.restStorage, ICalApplication
                .certificateStore, verifier);

        // Persisting only when absent avoids writing the same certificate twice.
        if (!ICalApplication.certificateStore.containsCertificate(certificate)) {
            ICalApplication.certificateStore.persistCertificate(certificate);
        }

        return model;
    }
}
