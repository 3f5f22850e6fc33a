package tk.beldavio.android.utils.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility class to create {@link X509TrustManager}s.
 * 
 */
public class TrustManagerUtils {

	/**
	 * Creates the X509 trust managers of the default algorithm for the given KeyStore.
	 * 
	 * @param keyStore "trust store" to use, or null for the system's trusted CAs.
	 * @return the X509 trust managers, at least one.
	 * @throws NoX509TrustStoreException if the factory gives no X509 trust manager.
	 */
	public static List<X509TrustManager> getTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException,
			KeyStoreException, NoX509TrustStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				trustManagers.add((X509TrustManager) trustManager);
			}
		}
		if (trustManagers.isEmpty()) {
			throw new NoX509TrustStoreException("No X509 trust manager found.");
		}
		return trustManagers;
	}

}
