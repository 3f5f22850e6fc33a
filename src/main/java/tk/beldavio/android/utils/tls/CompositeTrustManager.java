/*
 * Tries a fixed list of X509 trust managers in order and accepts a chain as soon as any one of
 * them accepts it. It fails with NoTrustFoundCertificateException only after every manager has
 * rejected the chain. The accepted issuers of all managers are gathered once, at construction,
 * into the single array that getAcceptedIssuers returns.
 */
package tk.beldavio.android.utils.tls;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager combining other trust managers.
 * 
 */
public class CompositeTrustManager implements X509TrustManager {

	private static final Logger log = LoggerFactory.getLogger(CompositeTrustManager.class);

	private List<X509TrustManager> trustManagers = new LinkedList<X509TrustManager>();
	private X509Certificate[] acceptedIssuers;

	/**
	 * Keeps the given list itself rather than a copy, so its order decides which manager is asked
	 * first. Issuers are captured here once, so managers added to the list later are consulted for
	 * trust but not reported as issuers.
	 */
	public CompositeTrustManager(List<X509TrustManager> trustManagers) {
		this.trustManagers = trustManagers;
		List<X509Certificate> issuers = new LinkedList<X509Certificate>();
		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager) {
				X509Certificate[] acceptedIssuers = ((X509TrustManager) trustManager).getAcceptedIssuers();
				if (acceptedIssuers != null && acceptedIssuers.length != 0) {
					issuers.addAll(Arrays.asList(acceptedIssuers));
				}
			}
		}
		this.acceptedIssuers = new X509Certificate[issuers.size()];
		issuers.toArray(this.acceptedIssuers);
		log.debug("Found accepted issuers: {}", Arrays.asList(this.acceptedIssuers));
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String s) throws NoTrustFoundCertificateException {
		// Any exception from a manager, checked or runtime, counts as a rejection, and the next
		// manager is tried. With an empty list the loop is skipped and the call always fails.
		for (X509TrustManager t : trustManagers) {
			try {
				t.checkClientTrusted(certificates, s);
				log.trace("Trust found.");
				return;
			} catch (Exception e) {
				log.trace("No trust: ", e);
			}
		}
		log.trace("No trust found.");
		throw new NoTrustFoundCertificateException();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String s) throws NoTrustFoundCertificateException {
		for (X509TrustManager t : trustManagers) {
			try {
				t.checkServerTrusted(certificates, s);
				log.trace("Trust found.");
				return;
			} catch (Exception e) {
				log.trace("No trust: ", e);
			}
		}
		log.trace("No trust found.");
		if (certificates != null && certificates.length > 0) {
			for (X509Certificate certificate : certificates) {
				CertificateUtils.logCertificate("No trust found", certificate, log);
			}
		}

		throw new NoTrustFoundCertificateException();
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.acceptedIssuers;
	}

}
