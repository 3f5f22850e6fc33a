/*
 * Builds an in-memory PKCS12 key store from a PEM X.509 certificate and an unencrypted PKCS#8 RSA
 * key, then hands it to Servers.serveHttps so the mockwebserver answers over TLS.
 */
package tk.beldavio.ical.jobs.startup;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import okhttp3.mockwebserver.MockWebServer;

import tk.beldavio.ical.Servers;

/** Makes a mockwebserver serve HTTPS with a PEM certificate and its PKCS#8 RSA key. */
final class PemTls {

    /**
     * Protects the key entry inside the key store, and the same value is passed on to serveHttps.
     */
    private static final String PASSWORD = "test";

    private PemTls() {
    }

    static void serve(MockWebServer server, InputStream certificatePem, InputStream keyPem) throws Exception {
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificatePem);
        // Drops the armour lines and all whitespace, leaving the bare Base64 body.
        String key = new String(readAll(keyPem), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before use; loading null gives an empty one.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", privateKey, PASSWORD.toCharArray(), new Certificate[]{certificate});
        Servers.serveHttps(server, keyStore, PASSWORD, false);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Closes the caller's stream once it has been read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
