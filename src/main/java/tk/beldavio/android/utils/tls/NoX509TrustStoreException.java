/*
 * Checked exception for the case where no X509 trust store is available, offering the usual
 * message and cause constructors.
 */
package tk.beldavio.android.utils.tls;

/**
 * Thrown if no X509 Trust Store was found.
 * 
 * 
 */
public class NoX509TrustStoreException extends Exception {

	private static final long serialVersionUID = -9072889942108676541L;

	public NoX509TrustStoreException() {
		super();
	}

	public NoX509TrustStoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoX509TrustStoreException(String detailMessage) {
		super(detailMessage);
	}

}
