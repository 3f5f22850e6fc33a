/*
 * Wraps a trust store file in a trust manager that reloads itself whenever the file's modification
 * time changes. Each check first calls reinitialize, which loads the key store from the file and
 * builds a CompositeTrustManager from the key store's trust managers followed by the optional
 * extra manager, so stored certificates are consulted before it. The persist methods add a
 * certificate to the in-memory key store, write the whole store back to the file with the same
 * password and then force a reload, so the next check sees the new entry.
 */
package tk.beldavio.android.utils.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;

/**
 * {@link X509TrustManager} that stores any accepted CAs to the provided truststore.
 * 
 */
public class KeyStoreTrustManager implements X509TrustManager {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.android.utils.tls.LueTrustManager");

	private KeyStore keyStore;

	private File tmstore;

	/**
	 * Set in loadKeyStore whenever the file exists, before the load is attempted, and compared by
	 * isFileModified to detect later writes.
	 */
	private long lastModified;

	private char[] password;

	private X509TrustManager activeTrustManager;

	private X509TrustManager extraTrustManager;

	public KeyStoreTrustManager(File trustmonitorStore, char[] trustmonitorStorePassword,
			X509TrustManager extraTrustManager) {
		this.tmstore = trustmonitorStore;
		this.password = trustmonitorStorePassword;
		this.extraTrustManager = extraTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.reinitialize(false);
		this.activeTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.reinitialize(false);
		this.activeTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		this.reinitialize(false);
		return this.activeTrustManager.getAcceptedIssuers();
	}

	/**
	 * A file that exists but cannot be loaded, for example because of a wrong password, is renamed
	 * with a .bak suffix and replaced by an empty in-memory store, so a damaged file never blocks
	 * trust checks. A missing file also yields an empty store. Only a failure to create or
	 * initialise the empty key store escapes, as a RuntimeException.
	 */
	private KeyStore loadKeyStore() {
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			log.debug("Keystore file: {}", this.tmstore);
			if (this.tmstore.exists()) {
				this.lastModified = this.tmstore.lastModified();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(this.tmstore);
					ks.load(fis, this.password);
					log.debug("Keystore loaded.");
				} catch (Exception e) {
					log.debug("Keystore could not be loaded.", e);
					this.tmstore.renameTo(new File(this.tmstore.getPath() + ".bak"));
					ks.load(null, null);
				} finally {
					IoUtils.closeQuietly(fis);
				}
			} else {
				ks.load(null, null);
			}
			return ks;
		} catch (Exception e) {
			log.error("Keystore loading failed…", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Without force, a reload happens only on the first call or after the file's modification time
	 * has changed; force always reloads. Being synchronized, concurrent callers never load the
	 * file twice at the same time.
	 */
	public synchronized void reinitialize(boolean force) {
		if (this.activeTrustManager != null && !force) {
			if (!isFileModified()) {
				log.debug("Trustfactory already initialized…");
				return;
			}
			log.info("Keystore file has been modified, will reload keystore…");
		}
		try {
			log.debug("Initializing Trustfactory [recreate={}]", force);
			this.keyStore = loadKeyStore();
			List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
			trustManagers.addAll(TrustManagerUtils.getTrustManagers(this.keyStore));
			if (this.extraTrustManager != null) {
				trustManagers.add(this.extraTrustManager);
			}
			this.activeTrustManager = new CompositeTrustManager(trustManagers);
			log.debug("Trustfactory successfully created");
		} catch (Exception e) {
			log.error("Trustfactory could not be created…", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A deleted file does not count as modified, so the store loaded earlier stays in use until
	 * the file reappears with a different time.
	 */
	private boolean isFileModified() {
		return this.tmstore.exists() && this.tmstore.lastModified() != this.lastModified;
	}

	/**
	 * Stores the certificate under both aliases made by CertificateUtils.addCertificate, the
	 * MD5-derived hash and the Base64 encoded subject, so containsCertificate and lookups by
	 * Base64 subject both find it. On any failure the certificate is logged and the error
	 * rethrown, and no reload is forced.
	 */
	public synchronized void persistCertificate(X509Certificate certificate) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		this.reinitialize(false);

		FileOutputStream fos = null;
		try {
			CertificateUtils.addCertificate(this.keyStore, certificate);
			fos = new FileOutputStream(this.tmstore);
			this.keyStore.store(fos, this.password);
			CertificateUtils.logCertificate("Certificate persisted", certificate, log);
		} catch (Throwable e) {
			CertificateUtils.logCertificate("Certificate failed to persist", certificate, log);
			throw e;
		} finally {
			IoUtils.closeQuietly(fos);
		}

		this.reinitialize(true); // reinitialize to make sure file changes are incorporated
	}

	/**
	 * Persists the CA in trust truststore.
	 * 
	 * @param alias
	 * @param ca
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public synchronized void persistAliasedCertificate(String alias, X509Certificate ca) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		this.reinitialize(false);

		FileOutputStream fos = null;
		try {
			// The caller's alias is used as given, so a certificate entry already stored under
			// that alias is replaced.
			CertificateUtils.putCertificate(this.keyStore, alias, ca);
			fos = new FileOutputStream(this.tmstore);
			this.keyStore.store(fos, this.password);
			CertificateUtils.logCertificate("Certificate with alias [" + alias + "] persisted", ca, log);
		} catch (Throwable e) {
			CertificateUtils.logCertificate("Certificate with alias [" + alias + "] failed to persist", ca, log);
			throw e;
		} finally {
			IoUtils.closeQuietly(fos);
		}

		this.reinitialize(true); // reinitialize to make sure file changes are incorporated
	}

	/**
	 * Checks whether the certificate is already stored in the truststore.
	 * 
	 * @param containsCertificate
	 * @return true if the certificate has been found in the truststore.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public synchronized boolean containsCertificate(X509Certificate containsCertificate) throws KeyStoreException,
			NoSuchAlgorithmException {
		// Looks only for the MD5-derived alias of the subject, so a certificate stored only
		// through persistAliasedCertificate under another alias is not found.
		reinitialize(false);
		return CertificateUtils.hasCertificate(containsCertificate, this.keyStore);
	}

	/**
	 * Retrieves the X509Certificate with the given alias
	 * 
	 * @param alias
	 * @return the certificate, or null if the alias is not contained.
	 * @throws KeyStoreException
	 */
	public synchronized X509Certificate getCertificate(String alias) throws KeyStoreException {
		reinitialize(false);
		return CertificateUtils.getCertificate(this.keyStore, alias);
	}

}
