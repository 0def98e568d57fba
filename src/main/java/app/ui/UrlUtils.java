package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers (query parsing is UrlQueryParser.parseQuery).
 */
public class UrlUtils {

	/** Percent-encodes one path segment, spaces as %20. */
	public static String encodeSegment(String segment) {
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return segment;
		}
	}

	/** Trims the URL and gives an address with no scheme the http scheme. */
	public static String normalizeUrl(String url) {
		url = url.trim();
		return url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d+([/?#].*)?$).*") ? url : "http://" + url;
	}
}
