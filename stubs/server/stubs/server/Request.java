package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request to the server stand-in (see {@link StubServer}), with what its hosts need to answer. */
public final class Request {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final StubServer server;
	private final HttpExchange exchange;
	private Map<String, String> form;
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	public final String host;

	Request(StubServer server, String host, HttpExchange exchange) {
		this.server = server;
		this.host = host;
		this.exchange = exchange;
	}

	public String method() {
		return exchange.getRequestMethod();
	}

	public String path() {
		return exchange.getRequestURI().getPath();
	}

	/** The URL of this host as the request reached it, e.g. https://stats.example */
	public String base() {
		return (exchange instanceof HttpsExchange ? "https://" : "http://") + host;
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** This host's data folder. */
	public File data() {
		return new File(server.data, host);
	}

	public Map<String, String> query() {
		return decode(exchange.getRequestURI().getRawQuery());
	}

	/** The posted fields: multipart/form-data or application/x-www-form-urlencoded. */
	public Map<String, String> form() throws IOException {
		if (form != null) {
			return form;
		}
		String type = String.valueOf(header("Content-Type"));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("multipart/")) {
			form = new LinkedHashMap<String, String>();
			String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : body.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
				if (name.find()) {
					String value = part.substring(split + 4).replaceFirst("\r\n$", "");
					form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		} else {
			form = decode(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The posted body as text (a JSON post, say); the body is read once: use this or form(). */
	public String body() throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The bytes of a posted multipart part (a file), or null. */
	public byte[] file(String name) throws IOException {
		form();
		return files.get(name);
	}

	/** This host's folder for what it keeps (see StubServer.stored). */
	public File store() {
		return server.stored(host);
	}

	/** Appends the request's path and posted fields to this host's record (see StubServer.posted). */
	public void record() throws IOException {
		try (OutputStream out = new FileOutputStream(new File(server.runDir, host + ".log"), true)) {
			out.write((path() + " " + form() + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	public void reply(String text) throws IOException {
		reply(200, text);
	}

	public void reply(int status, String text) throws IOException {
		reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void reply(int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> decode(String text) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
