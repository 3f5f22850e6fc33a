/*
 * Checks a hostname against certificates pinned for it, falling back to a delegate verifier for
 * any hostname without pins. A pinned host passes only when every pinned certificate appears, byte
 * for byte in its encoded form, somewhere in the peer's certificate chain; the delegate is then
 * never asked.
 */
package tk.beldavio.android.utils.tls;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PinningHostnameVerifier allowing to manually manage the known certificates for a hostname.
 * 
 * 
 */
public class PinningHostnameVerifier implements HostnameVerifier {

	private Map<String, X509Certificate[]> pinnedCertificates;
	private static final Logger log = LoggerFactory.getLogger(PinningHostnameVerifier.class);
	private HostnameVerifier delegate;

	public PinningHostnameVerifier(HostnameVerifier delegate) {
		this.delegate = delegate;
	}

	/**
	 * A later call for the same hostname replaces its earlier pins instead of adding to them.
	 */
	public void pinCertificates(String hostname, X509Certificate... certificates) {
		if (this.pinnedCertificates == null) {
			this.pinnedCertificates = new HashMap<String, X509Certificate[]>();
		}
		this.pinnedCertificates.put(hostname, certificates);
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean result = false;
		// Example: pins A and B checked against a peer chain of A and C fail because B is missing.
		// If the host was pinned with no certificates, the loop never runs and the host passes.
		// Any exception, such as an unverified peer, yields false.
		if (this.pinnedCertificates != null && this.pinnedCertificates.containsKey(hostname)) {
			try {
				result = true;
				X509Certificate[] pinnedForHost = this.pinnedCertificates.get(hostname);
				javax.security.cert.X509Certificate[] peerCertificateChain = session.getPeerCertificateChain();
				for (X509Certificate x509Certificate : pinnedForHost) {
					if (!matchesChain(x509Certificate, peerCertificateChain)) {
						result = false;
						break;
					}
				}
			} catch (Exception e) {
				result = false;
			}

		} else {
			result = this.delegate.verify(hostname, session);
		}

		return result;
	}

	private boolean matchesChain(X509Certificate x509Certificate, javax.security.cert.X509Certificate[] chain)
			throws CertificateEncodingException {
		byte[] xEncoded = x509Certificate.getEncoded();
		boolean result = false;
		for (javax.security.cert.X509Certificate chainCertificate : chain) {
			try {
				if (Arrays.equals(xEncoded, chainCertificate.getEncoded())) {
					result = true;
					break;
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}


}
