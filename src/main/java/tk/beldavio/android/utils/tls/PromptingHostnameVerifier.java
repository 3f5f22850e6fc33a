package tk.beldavio.android.utils.tls;

import android.util.Pair;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import tk.beldavio.android.utils.UIUserInteraction;

/**
 * PromptingHostnameVerifier prompting the User, if Hostnameverification fails for some reason.
 * 
 * 
 */
public abstract class PromptingHostnameVerifier extends
		UIUserInteraction<Pair<String, SSLSession>, UIUserInteraction.RESULT, Throwable> implements HostnameVerifier {

	private HostnameVerifier delegate;
	private KeyStoreTrustManager trustStore;

	public PromptingHostnameVerifier(HostnameVerifier delegate, KeyStoreTrustManager trustStore) {
		super(PromptingTrustManager.DEFAULT_TIMEOUT);
		this.delegate = delegate;
		this.trustStore = trustStore;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean result = false;

		if (!this.delegate.verify(hostname, session)) { // check with delegate
			if (!isStoredCertificate(hostname, session)) { // check with stored certs
				try {
					UIUserInteraction.RESULT userResult = runInteraction(new Pair<String, SSLSession>(hostname, session));
					result = true;
					if (UIUserInteraction.RESULT.REJECT == userResult) {
						result = false;
					} else if (UIUserInteraction.RESULT.PERSIST == userResult) {
						storeCertificate(hostname, session);
					}
				} catch (Throwable e) {
					result = false;
				}
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Compares the certificate of the session with the one found in the truststore.
	 * 
	 * @param hostname
	 * @param session
	 * @return true if the certificates match.
	 */
	private boolean isStoredCertificate(String hostname, SSLSession session) {
		boolean result = false;
		try {
			X509Certificate storedCert = this.trustStore.getCertificate("Hostnameverification:" + hostname);
			if (storedCert == null) {
				result = false;
			} else {
				X509Certificate sessionCert = (X509Certificate) session.getPeerCertificates()[0];
				result = Arrays.equals(storedCert.getEncoded(), sessionCert.getEncoded());
			}
		} catch (Exception e) {
			// we don't care
		}
		return result;
	}

	/**
	 * Adds certificate to the truststore, using a custom alias to separate it from host and CA entries.
	 * 
	 * @param hostname
	 * @param session
	 */
	private void storeCertificate(String hostname, SSLSession session) {
		try {
			X509Certificate sessionCert = (X509Certificate) session.getPeerCertificates()[0];
			this.trustStore.persistAliasedCertificate("Hostnameverification:" + hostname, sessionCert);
		} catch (Exception e) {
			// storing is best effort only
		}
	}

}
