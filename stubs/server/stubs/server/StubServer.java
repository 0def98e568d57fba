package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the app's web servers, which can't be had here (tests and the launcher start it; it is no
 * part of the app). One process answers every host the app names, over http (80) and https (443), on a
 * loopback address of its own (127.x.y.z, picked per JVM so parallel runs don't clash). The app reaches
 * it through the JVM's settings, never a changed URL: the hosts file named by -Djdk.net.hosts.file maps
 * each host to that address, and the trust store named by -Djavax.net.ssl.trustStore holds the
 * stand-in's certificate (made by keytool, with every host as a name). Each host is one {@link Host}
 * class in this package, found by scanning it: adding a host is adding a class. Hosts work from their
 * folder data/&lt;host&gt;/ (default stubs/server/data) and record what is posted under its run folder (runDir).
 */
public final class StubServer {

	private static final String PASSWORD = "changeit";
	private static StubServer running;

	/** Its files: the folder -Dstubs.server.dir names (one per surefire fork, pom.xml), or target/stub-server. */
	final File runDir = new File(System.getProperty("stubs.server.dir", "target/stub-server"));
	volatile File data;
	private final TreeMap<String, Host> hosts = new TreeMap<String, Host>();
	private HttpServer http;
	private HttpsServer https;
	private String ip;
	private final Set<String> held = new HashSet<String>();
	private int waiting;

	/** Starts the stand-in (once per JVM) over the sample data, or points the running one at it. */
	public static StubServer start() throws Exception {
		return start(new File("stubs/server/data"));
	}

	/** Starts the stand-in over the given data folder, or points the running one at it. */
	public static synchronized StubServer start(File data) throws Exception {
		if (running == null) {
			running = new StubServer();
			running.open();
		}
		running.data = data;
		return running;
	}

	/** Stops the running stand-in (its address stays this JVM's). */
	public static synchronized void stop() {
		if (running != null) {
			running.release();
			running.http.stop(0);
			running.https.stop(0);
			running = null;
			System.getProperties().remove("stubs.server.stop");
		}
	}

	/**
	 * Surefire's run listener (pom.xml): makes the certificate before the JVM's first test. The JVM's TLS
	 * code reads its trust store once, at its first use, which may come before any test starts the
	 * stand-in (an Application builds its HTTP client at start).
	 */
	public static final class Certificate extends RunListener {
		@Override
		public void testRunStarted(Description description) throws Exception {
			StubServer server = new StubServer();
			for (Class<?> c : findHostClasses()) {
				for (String name : ((Host) c.getDeclaredConstructor().newInstance()).names()) {
					server.hosts.put(name, null);
				}
			}
			server.makeKeyStore(new File(System.getProperty("javax.net.ssl.trustStore", new File(server.runDir, "stub-server.p12").getPath())));
		}
	}

	/** What was posted to the host since the stand-in started, one line per request. */
	public List<String> posted(String host) throws IOException {
		File log = new File(runDir, host + ".log");
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	/** What the host keeps of what was posted to it since the stand-in started (an upload, say). */
	public File stored(String host) {
		return new File(runDir, host);
	}

	/** For a test's own timing: the host's requests wait, as over a slow network, until {@link #release}. */
	public synchronized void hold(String host) {
		held.add(host);
	}

	/** Lets the held requests go on. */
	public synchronized void release() {
		held.clear();
		notifyAll();
	}

	/** Waits until a request for a held host is waiting. */
	public synchronized void awaitHeld() throws InterruptedException {
		while (waiting == 0) {
			wait();
		}
	}

	private synchronized void waitWhileHeld(String host) throws InterruptedException {
		while (held.contains(host)) {
			waiting++;
			notifyAll();
			wait();
			waiting--;
		}
	}

	private void open() throws Exception {
		runDir.mkdirs();
		for (Class<?> c : findHostClasses()) {
			Host host = (Host) c.getDeclaredConstructor().newInstance();
			for (String name : host.names()) {
				hosts.put(name, host);
				new File(runDir, name + ".log").delete();
				File[] kept = stored(name).listFiles();
				for (int i = 0; kept != null && i < kept.length; i++) {
					kept[i].delete();
				}
			}
		}
		String hostsFile = setDefault("jdk.net.hosts.file", new File(runDir, "hosts").getPath());
		String keyStore = setDefault("javax.net.ssl.trustStore", new File(runDir, "stub-server.p12").getPath());
		setDefault("javax.net.ssl.trustStorePassword", PASSWORD);
		makeKeyStore(new File(keyStore));

		// A stand-in left by another Robolectric sandbox of this JVM holds the address: stop it first.
		Object previous = System.getProperties().get("stubs.server.stop");
		if (previous instanceof Runnable) {
			((Runnable) previous).run();
		}
		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		ssl.init(kmf.getKeyManagers(), null, null);
		bind(ssl);
		System.getProperties().put("stubs.server.stop", (Runnable) () -> {
			http.stop(0);
			https.stop(0);
		});

		StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
		for (String name : hosts.keySet()) {
			lines.append(ip).append(' ').append(name).append('\n');
		}
		Files.write(new File(hostsFile).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Binds both ports on this JVM's loopback address, picking a free one the first time. */
	private void bind(SSLContext ssl) throws IOException {
		Random random = new Random();
		for (int attempt = 0; ; attempt++) {
			http = null;
			ip = System.getProperty("stubs.server.ip");
			if (ip == null) {
				ip = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
			}
			try {
				http = HttpServer.create(new InetSocketAddress(ip, 80), 16);
				https = HttpsServer.create(new InetSocketAddress(ip, 443), 16);
				break;
			} catch (BindException e) {
				if (http != null) {
					http.stop(0);
				}
				if (System.getProperty("stubs.server.ip") != null || attempt == 20) {
					throw e;
				}
			}
		}
		System.setProperty("stubs.server.ip", ip);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::dispatch);
		https.createContext("/", this::dispatch);
		http.start();
		https.start();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String name = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		Request request = new Request(this, name, exchange);
		try {
			Host host = hosts.get(name);
			if (host == null) {
				request.reply(404, "unknown host " + name);
			} else {
				waitWhileHeld(name);
				host.handle(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			request.reply(500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** The concrete Host classes beside this one (compiled into the same folder). */
	private static List<Class<?>> findHostClasses() throws Exception {
		URL self = StubServer.class.getClassLoader().getResource("stubs/server/StubServer.class");
		List<Class<?>> found = new ArrayList<Class<?>>();
		for (String file : new File(self.toURI()).getParentFile().list()) {
			if (file.endsWith(".class") && !file.contains("$")) {
				Class<?> c = Class.forName("stubs.server." + file.replace(".class", ""), true, StubServer.class.getClassLoader());
				if (Host.class.isAssignableFrom(c) && c != Host.class) {
					found.add(c);
				}
			}
		}
		return found;
	}

	/** A key pair whose certificate names every host; made again when the hosts change. */
	private void makeKeyStore(File keyStore) throws Exception {
		File names = new File(keyStore.getPath() + ".hosts");
		String wanted = String.join(",", hosts.keySet());
		if (keyStore.exists() && names.exists() && new String(Files.readAllBytes(names.toPath()), StandardCharsets.UTF_8).equals(wanted)) {
			return;
		}
		keyStore.delete();
		keyStore.getAbsoluteFile().getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-alias", "stub-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stub-server", "-ext", "SAN=dns:" + wanted.replace(",", ",dns:"))
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		Files.write(names.toPath(), wanted.getBytes(StandardCharsets.UTF_8));
	}

	private static String setDefault(String property, String value) {
		if (System.getProperty(property) == null) {
			System.setProperty(property, value);
		}
		return System.getProperty(property);
	}
}
