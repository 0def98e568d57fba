/*
 * Turns the query part of a URL into a name-to-value map.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class UrlQueryParser {
	
	public UrlQueryParser() {
		
	}
	
	public static Map<String, String> parseQuery(String url) {
		Map<String, String> map = new HashMap<String, String>();
		// Without a '?', indexOf gives -1 and the whole string is parsed as the query.
		int p = url.indexOf('?');
		String query = url.substring(p + 1);
		String[] parts = query.split("&");
		for (int i = 0; i < parts.length; i++) {
			// The limit of 2 keeps later '=' in the value, so "a=b=c" maps a to "b=c". Pairs with
			// an empty or missing value are skipped, later duplicates overwrite earlier ones, and
			// nothing is URL-decoded.
			String[] two = parts[i].split("=", 2);
			if (two.length > 1 && two[1].length() > 0) {
				String name = two[0];
				String value = two[1];
				map.put(name, value);
			}
		}
		return map;
	}

}
