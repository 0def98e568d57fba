package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;

/**
 * Stand-in for Twitter's API host api.twitter.com, for the calls twitter4j makes for the share panel
 * (app.ui.ShareHelper.postToTwitter): OAuth 1.0a and the status update. Every call but the sign-in page
 * must be signed (HMAC-SHA1 over the method, URL and the header's, query's and form's fields) with the
 * consumer secret of a registered app (data/api.twitter.com/apps.properties: key=secret, the app's own
 * placeholders) and the secret of the token it names. POST /oauth/request_token (oauth_callback) issues a
 * request token; GET /oauth/authorize?oauth_token= is the sign-in page: the local user (screen name from
 * the system property twitter.user.screen_name, default guide_user) signs in and the page refreshes to
 * the callback with oauth_token and oauth_verifier; POST /oauth/access_token (oauth_verifier) trades
 * them for an access token; POST /1.1/statuses/update.json (status, 1 to 280 characters) is recorded
 * (StubServer.posted) and answered with the status as JSON. Refusals carry Twitter's {"errors":[…]}.
 */
public class TwitterServer extends Host {

	/** Issued tokens: token to {secret, callback or user, verifier}. */
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String[]> accessTokens = new ConcurrentHashMap<String, String[]>();
	private final AtomicLong statusIds = new AtomicLong(1000);

	@Override
	public String[] names() {
		return new String[] { "api.twitter.com" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/oauth/authorize".equals(request.path()) || "/oauth/authenticate".equals(request.path())) {
			String token = request.query().get("oauth_token");
			String[] issued = token == null ? null : requestTokens.get(token);
			if (issued == null) {
				request.reply(401, "text/html; charset=UTF-8", "<p>This page is no longer valid.</p>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			issued[2] = UUID.randomUUID().toString().replace("-", "");
			String callback = issued[1] + (issued[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + issued[2];
			request.reply(200, "text/html; charset=UTF-8", ("<meta http-equiv=\"refresh\" content=\"0; url=" + callback + "\">")
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!"POST".equals(request.method())) {
			error(request, 404, 34, "Sorry, that page does not exist.");
			return;
		}
		Map<String, String> fields = new TreeMap<String, String>(request.form());
		fields.putAll(request.query());
		String header = String.valueOf(request.header("Authorization"));
		for (String pair : header.replaceFirst("^OAuth\\s*", "").split("\\s*,\\s*")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
		Properties apps = new Properties();
		try (FileInputStream in = new FileInputStream(new File(request.data(), "apps.properties"))) {
			apps.load(in);
		}
		String consumerSecret = apps.getProperty(String.valueOf(fields.get("oauth_consumer_key")));
		String token = fields.get("oauth_token");
		String[] issued = token == null ? null : ("/oauth/access_token".equals(request.path()) ? requestTokens : accessTokens).get(token);
		if (consumerSecret == null || (token != null && issued == null) || !signature(request, fields, consumerSecret, issued == null ? "" : issued[0])
				.equals(fields.get("oauth_signature"))) {
			error(request, 401, 32, "Could not authenticate you.");
		} else if ("/oauth/request_token".equals(request.path()) && fields.containsKey("oauth_callback")) {
			String[] pair = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
			requestTokens.put(pair[0], new String[] { pair[1], fields.get("oauth_callback"), null });
			request.reply("oauth_token=" + pair[0] + "&oauth_token_secret=" + pair[1] + "&oauth_callback_confirmed=true");
		} else if ("/oauth/access_token".equals(request.path()) && issued != null && issued[2] != null && issued[2].equals(fields.get("oauth_verifier"))) {
			requestTokens.remove(token);
			String user = System.getProperty("twitter.user.screen_name", "guide_user");
			String[] pair = { "1-" + UUID.randomUUID(), UUID.randomUUID().toString() };
			accessTokens.put(pair[0], new String[] { pair[1], user });
			request.reply("oauth_token=" + pair[0] + "&oauth_token_secret=" + pair[1] + "&user_id=1&screen_name=" + user);
		} else if ("/1.1/statuses/update.json".equals(request.path()) && issued != null) {
			String text = fields.get("status");
			if (text == null || text.isEmpty() || text.codePointCount(0, text.length()) > 280) {
				error(request, 403, 186, "Status is over 280 characters or empty.");
				return;
			}
			request.record();
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			JsonObject user = new JsonObject();
			user.addProperty("id", 1);
			user.addProperty("screen_name", issued[1]);
			user.addProperty("created_at", format.format(new Date()));
			JsonObject status = new JsonObject();
			status.addProperty("id", statusIds.incrementAndGet());
			status.addProperty("created_at", format.format(new Date()));
			status.addProperty("text", text);
			status.add("user", user);
			request.reply(200, "application/json; charset=utf-8", status.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			error(request, token == null ? 400 : 401, 89, "Invalid or expired token.");
		}
	}

	/** The OAuth 1.0a HMAC-SHA1 signature of the request over its fields (oauth_signature left out). */
	private static String signature(Request request, Map<String, String> fields, String consumerSecret, String tokenSecret) throws Exception {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (!"oauth_signature".equals(field.getKey()) && !"realm".equals(field.getKey())) {
				sorted.put(encode(field.getKey()), encode(field.getValue()));
			}
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> field : sorted.entrySet()) {
			params.append(params.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
		}
		String base = request.method() + "&" + encode(request.base() + request.path()) + "&" + encode(params.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void error(Request request, int status, int code, String message) throws Exception {
		request.reply(status, "application/json; charset=utf-8",
				("{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}").getBytes(StandardCharsets.UTF_8));
	}
}
