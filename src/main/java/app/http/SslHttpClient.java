/*
 * Builds the connection manager of a DefaultHttpClient whose scheme registry serves plain http on
 * port 80 and https on port 443 through a TrustAllSocketFactory.
 */
package app.http;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * The HTTP client of HttpUtil: plain http, and https on a TrustAllSocketFactory.
 */
public class SslHttpClient extends DefaultHttpClient {

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream gives an empty keystore, which the https socket factory
			// is built over.
			trustStore.load(null, null);
			registry.register(new Scheme("https", new TrustAllSocketFactory(trustStore), 443));
		} catch (Exception e) {
			// Any keystore or factory failure becomes unchecked, so connection setup fails rather
			// than running without https.
			throw new IllegalStateException("Cannot set up https", e);
		}
		return new BasicClientConnectionManager(registry);
	}
}
