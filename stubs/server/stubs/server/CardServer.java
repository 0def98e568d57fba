package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the card service service.example that the cards tab signs in to (app.galmelio.GalmeLioClient).
 * GET /storage/hash/hash.json serves data/service.example/storage/hash/hash.json (["&lt;hash&gt;"]); every
 * api/ call needs the header secretKey = sha256 hex of &lt;hash&gt; + the client's salt. GET /api/checkApi
 * answers ok; POST /api/login ({"email","password"}) answers {"session":{"user":{…}}} when the password's
 * MD5 is the user's password_md5; GET /api/profile/cards?token=&lt;JWT&gt; checks the token's HS256
 * signature, decrypts its "data" claim (Base64 twice over AES/CBC of {"email":…}) and answers
 * {"records":[…]} of that user. Users are data/service.example/users/*.json: {"user":{…},"cards":[…]}.
 * A refusal is a JSON object with an "error" (the client parses every answer as JSON). The salt, key and
 * seeds are the client's own placeholders (app.galmelio.GalmeLioClient, GalmeLioKeys).
 */
public class CardServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "service.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		File hash = new File(request.data(), "storage/hash/hash.json");
		String secretKey = sha256Hex(JsonParser.parseString(new String(Files.readAllBytes(hash.toPath()), StandardCharsets.UTF_8))
				.getAsJsonArray().get(0).getAsString() + "HASH_SALT_PLACEHOLDER");
		if ("/storage/hash/hash.json".equals(request.path())) {
			request.reply(200, "application/json", Files.readAllBytes(hash.toPath()));
		} else if (!secretKey.equals(request.header("secretKey"))) {
			json(request, 401, "{\"error\":\"invalid secret key\"}");
		} else if ("/api/checkApi".equals(request.path())) {
			json(request, 200, "{\"status\":\"ok\"}");
		} else if ("/api/login".equals(request.path()) && "POST".equals(request.method())) {
			JsonObject login = JsonParser.parseString(request.body()).getAsJsonObject();
			JsonObject account = account(request, login.get("email").getAsString());
			if (account == null || !md5Hex(login.get("password").getAsString())
					.equals(account.getAsJsonObject("user").get("password_md5").getAsString())) {
				json(request, 401, "{\"error\":\"invalid credentials\"}");
			} else {
				JsonObject session = new JsonObject();
				session.add("user", account.get("user"));
				JsonObject answer = new JsonObject();
				answer.add("session", session);
				json(request, 200, answer.toString());
			}
		} else if ("/api/profile/cards".equals(request.path())) {
			String email = tokenEmail(request.query().get("token"));
			JsonObject account = email == null ? null : account(request, email);
			if (account == null) {
				json(request, 401, "{\"error\":\"invalid token\"}");
			} else {
				JsonObject answer = new JsonObject();
				answer.add("records", account.get("cards"));
				json(request, 200, answer.toString());
			}
		} else {
			json(request, 404, "{\"error\":\"no such page\"}");
		}
	}

	/** The user file whose user has this e-mail, or null. */
	private static JsonObject account(Request request, String email) throws Exception {
		File[] files = new File(request.data(), "users").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			if (account.getAsJsonObject("user").get("email").getAsString().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	/** The e-mail a well-signed token carries, or null. */
	private static String tokenEmail(String token) {
		try {
			String[] parts = token.split("\\.");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec("JWT_SIGNING_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String signature = Base64.getUrlEncoder().withoutPadding()
					.encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)));
			JsonObject header = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
			if (parts.length != 3 || !signature.equals(parts[2]) || !"HS256".equals(header.get("alg").getAsString())) {
				return null;
			}
			JsonElement data = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
					.getAsJsonObject().get("data");
			byte[] crypted = Base64.getMimeDecoder().decode(Base64.getMimeDecoder().decode(data.getAsString()));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256Hex("AES_KEY_SEED_PLACEHOLDER").substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(sha256Hex("AES_IV_SEED_PLACEHOLDER").substring(0, 16).getBytes(StandardCharsets.UTF_8)));
			Map<?, ?> claim = new Gson().fromJson(new String(cipher.doFinal(crypted), StandardCharsets.UTF_8), Map.class);
			return (String) claim.get("email");
		} catch (Exception e) {
			return null;
		}
	}

	private static void json(Request request, int status, String body) throws Exception {
		request.reply(status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String sha256Hex(String text) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), 64);
	}

	private static String md5Hex(String text) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)), 32);
	}

	private static String hex(byte[] bytes, int length) {
		return String.format("%0" + length + "x", new BigInteger(1, bytes));
	}
}
