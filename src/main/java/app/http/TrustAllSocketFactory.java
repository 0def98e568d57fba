/*
 * Supplies TLS sockets to the Apache HTTP client from its own SSLContext, which is built with
 * default key and trust material. The KeyStore is passed only to the parent class constructor.
 */
package app.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

	/**
	 * Field initializers run after super(truststore), so the context exists but is still
	 * uninitialized until the next line of the constructor.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore)
			throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);
		// null trust managers: the platform's default certificate validation is used
		sslContext.init(null, null, null);
	}

	/**
	 * Each overload takes a fresh socket factory from the shared context; the layered overload
	 * wraps an already connected socket.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}
}
