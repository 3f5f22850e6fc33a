/*
 * SSL socket factory that creates every socket through a TLS context, built lazily around a single
 * trust manager, and then tries to turn on Server Name Indication for the target host. Cipher
 * suite queries and all socket creation go through getDelegate, so whichever of them is called
 * first builds the context.
 */
package tk.beldavio.android.utils.tls;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket factory for SSL connections.
 * 
 * Uses SNI if it's supported.
 * 
 */
public class SniSocketFactory extends SSLSocketFactory {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.android.utils.tls.SNISSLSocketFactory");

	private SSLSocketFactory delegate;

	private X509TrustManager trustManager;

	public SniSocketFactory(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return getDelegate().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return getDelegate().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableSni(getDelegate().createSocket(socket, host, port, autoClose), host);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableSni(getDelegate().createSocket(host, port), host);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableSni(getDelegate().createSocket(host, port, localHost, localPort), host);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// InetAddress.getHostName may do a reverse lookup when the address was created without a
		// name, and the name it returns is what SNI sends.
		return enableSni(getDelegate().createSocket(host, port), host.getHostName());
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableSni(getDelegate().createSocket(address, port, localAddress, localPort), address.getHostName());
	}

	/**
	 * Enables SNI on the socket.
	 * 
	 * @param socket socket to configure.
	 * @param hostname hostname to send.
	 * @return the given socket.
	 */
	private Socket enableSni(Socket socket, String hostname) {
		// setHostname is looked up by reflection on the socket's runtime class. When it is absent
		// or fails, only a warning is logged and the socket is returned unchanged, so the
		// connection still proceeds without SNI.
		if (socket instanceof SSLSocket) {
			try {
				Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
				setHostnameMethod.setAccessible(true);
				setHostnameMethod.invoke(socket, hostname);
			} catch (Exception e) {
				log.warn("Server Name Indication could not be used…");
			}
		}
		return socket;
	}

	private SSLSocketFactory getDelegate() {
		if (this.delegate == null) {
			try {
				log.debug("Initializing SSL factory…");
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// The given trust manager is the only one supplied, so it alone decides whether a
				// server chain is trusted.
				sslContext.init(null, new X509TrustManager[] { this.trustManager }, new SecureRandom());
				SSLSocketFactory factory = sslContext.getSocketFactory();
				this.delegate = factory;
				log.debug("SSL factory could created…");
			} catch (Exception e) {
				log.error("SSL factory could not be created…", e);
				// The failure reaches the caller of whichever factory method triggered it. Because
				// delegate stays null, the next call tries to build the context again.
				throw new RuntimeException(e);
			}
		}

		return this.delegate;
	}
}
