package tk.beldavio.android.utils.tls;

import android.util.Base64;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

import tk.beldavio.android.utils.IoUtils;

/**
 * Utility class for easier handling of X.509 Certificates
 * 
 * 
 */
public class CertificateUtils {

	/**
	 * Checks whether the certificate is already stored in the given keyStore
	 * 
	 * @param certificate certificate to be checked
	 * @param keyStore "trust store" to use.
	 * @return true if the certificate was found in the given keystore.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public static boolean hasCertificate(X509Certificate certificate, KeyStore keyStore) throws KeyStoreException,
			NoSuchAlgorithmException {
		return keyStore.containsAlias(hashSubject(certificate.getSubjectX500Principal()));
	}

	/**
	 * Adds the certificate to the given KeyStore. Certificate is stored with two different aliases (one for the MD5
	 * hashed subject, one for the Base64 encoded subject).
	 * 
	 * @param keyStore "trust store" to store the certificate in.
	 * @param certificate certificate to be added.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public static void addCertificate(KeyStore keyStore, X509Certificate certificate) throws KeyStoreException,
			NoSuchAlgorithmException {

		putCertificate(keyStore, hashSubject(certificate.getSubjectX500Principal()), certificate);
		putCertificate(keyStore, encodeBase64(certificate.getSubjectX500Principal()), certificate);
	}

	/**
	 * Adds the certificate to the given KeyStore with the given alias.
	 * 
	 * @param keyStore "trust store" to store the certificate in.
	 * @param alias alias to use.
	 * @param certificate certificate to be added.
	 * @throws KeyStoreException
	 */
	public static void putCertificate(KeyStore keyStore, String alias, X509Certificate certificate) throws KeyStoreException {
		keyStore.setCertificateEntry(alias, certificate);
	}

	
	/**
	 * Gets the certificate from the given KeyStore with the given alias.
	 * 
	 * @param keyStore "trust store" to read the certificate from.
	 * @param alias alias to use.
	 * @return the certificate, or null if the alias is not contained.
	 * @throws KeyStoreException
	 */
	public static X509Certificate getCertificate(KeyStore keyStore, String alias) throws KeyStoreException {
		if (keyStore.containsAlias(alias)) {
			return (X509Certificate) keyStore.getCertificate(alias);
		}
		return null;
	}
	
	
	/**
	 * Encodes the X500Principal to a Base64 encoded subject name string.
	 * 
	 * @param principal Principal to use.
	 * @return Base64 encoded subject.
	 */
	public static String encodeBase64(X500Principal principal) {
		return Base64.encodeToString(principal.getEncoded(), Base64.DEFAULT);
	}

	/**
	 * Creates a MD5 hash of the X500Principal's subject name.
	 * 
	 * @param principal Principal to use.
	 * @throws NoSuchAlgorithmException
	 */
	public static String hashSubject(X500Principal principal) throws NoSuchAlgorithmException {
		StringBuffer buffer;
		MessageDigest md = MessageDigest.getInstance("MD5");
		String hex = Integer.toString(readLittleEndianInt(md.digest(principal.getEncoded())), 0x10);
		if (hex.length() > 8) {
			buffer = new StringBuffer();
			for (int i = 0, n = 8 - hex.length(); i < n; i++) {
				buffer.append("0");
			}
			buffer.append(hex);
			hex = buffer.toString();
		}
		return hex;
	}

	/**
	 * Logs some information on the certificate. Will not fail on certificates with missing/invalid information.
	 *
	 * @param type Logging type to use.
	 * @param certificate certificate to use.
	 * @param log The slf4j logger to use.
	 */
	public static void logCertificate(String type, X509Certificate certificate, Logger log) {
		String subject = "invalid";
		String subjectString = "invalid";
		String subjectSha = "invalid";
		if (certificate != null) {
			try {
				subject = certificate.getSubjectX500Principal().getName();
			} catch (Exception e) {
				// we try our best to log information
			}
			try {
				subjectString = certificate.getSubjectDN().getName();
			} catch (Exception e) {
				// we try our best to log information
			}
			try {
				subjectSha = CertificateUtils.hashSubject(certificate.getSubjectX500Principal());
			} catch (Exception e) {
				// we try our best to log information
			}
		}

		log.info("{}: {}/{}/{}", new Object[] { type, subject, subjectString, subjectSha });
	}

	/**
	 * Reads the first four bytes as a little-endian int.
	 * 
	 * @param data
	 * @return
	 */
	private static int readLittleEndianInt(byte[] data) {
		int a = (data[0] & 0xFF);
		int b = (data[1] & 0xFF) << 8;
		int c = (data[2] & 0xFF) << 16;
		int d = (data[3] & 0xFF) << 24;
		return d | c | b | a;
	}

	/**
	 * 
	 * Parses a {@link X509Certificate} from the given {@link InputStream}
	 * 
	 * @param stream
	 * @return the resulting {@link X509Certificate}
	 * @throws CertificateException
	 */
	public static X509Certificate parseCertificate(InputStream stream) throws CertificateException {
		CertificateFactory factory;
		try {
			factory = CertificateFactory.getInstance("X509");
			return (X509Certificate) factory.generateCertificate(stream);
		} finally {
			IoUtils.closeQuietly(stream);
		}

	}
}
