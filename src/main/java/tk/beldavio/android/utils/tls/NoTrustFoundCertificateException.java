package tk.beldavio.android.utils.tls;

import java.security.cert.CertificateException;

/**
 * Thrown if none of the combined trust managers trusts a certificate chain.
 * 
 */
public class NoTrustFoundCertificateException extends CertificateException {

	private static final long serialVersionUID = 3410637924315377231L;

	public NoTrustFoundCertificateException() {
		super("No trust found for the certificate chain.");
	}

}
