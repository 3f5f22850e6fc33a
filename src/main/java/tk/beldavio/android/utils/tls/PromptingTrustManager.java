/*
 * Trust manager that accepts a server chain outright when every certificate in it is already
 * stored under its Base64 encoded subject with identical encoding. Otherwise it asks the user
 * about each certificate in turn through runInteraction, which hands the certificate to
 * computeResult and askUser. A REJECT answer aborts with CertificateException, PERSIST stores the
 * certificate, and any other answer accepts it for this check only.
 */
package tk.beldavio.android.utils.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.UIUserInteraction;

/**
 * Trustmanager allowing to remember the results (accept / reject / persist).
 * 
 */
public abstract class PromptingTrustManager extends UIUserInteraction implements X509TrustManager {

	private static final Logger log = LoggerFactory.getLogger(PromptingTrustManager.class);

	public static int DEFAULT_TIMEOUT = 60000;

	private KeyStoreTrustManager trustStore;

	public PromptingTrustManager() {
		super(DEFAULT_TIMEOUT);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("No client trust checking supported…");
	}

	@SneakyThrows
	protected RESULT askUser(X509Certificate certificate) {
		throw new CertificateException("Certificate could not be validated.");
	}

	@Override
	@SneakyThrows
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		if (!verifyChain(chain)) {
			for (X509Certificate certificate : chain) {
				RESULT userResult = (RESULT) runInteraction(certificate);
				if (RESULT.REJECT == userResult) {
					log.debug("User rejected certificate.");
					CertificateUtils.logCertificate("Trust rejected by user", certificate, log);
					throw new CertificateException("Certificate was rejected.");
				} else if (RESULT.PERSIST == userResult) {
					CertificateUtils.logCertificate("Will be persisted", certificate, log);
					try {
						// Without a trust store, persisting is skipped, but the certificate is
						// still accepted and logged as stored.
						if (this.trustStore != null) {
							trustStore.persistCertificate(certificate);
						}
						log.debug("Stored certificate {}", certificate);
					} catch (Exception e) {
						log.error("Certificate persisting failed certificate…", e);
						// We don't really care as such… it was ok by the user
					}
				} else {
					CertificateUtils.logCertificate("Trust accepted temporarily by user", certificate, log);
				}
			}
		}
	}

	/**
	 * A missing trust store or any lookup error makes the chain untrusted, so the user is asked.
	 * An empty chain counts as trusted.
	 */
	public boolean verifyChain(X509Certificate[] chain) {
		boolean trusted = true;
		for (X509Certificate certificate : chain) {
			try {
				String tmstoreAlias = CertificateUtils.encodeBase64(certificate.getSubjectX500Principal());
				X509Certificate storeCert = trustStore.getCertificate(tmstoreAlias);
				if (storeCert == null || !Arrays.equals(storeCert.getEncoded(), certificate.getEncoded())) {
					trusted = false;
					break;
				}
			} catch (Exception e) {
				trusted = false;
				break;
			}
		}
		return trusted;
	}

	public void setTrustStore(KeyStoreTrustManager trustStore) {
		this.trustStore = trustStore;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}


	@Override
	protected RESULT computeResult(Object arg) {
		return askUser((X509Certificate) arg);
	}

}
