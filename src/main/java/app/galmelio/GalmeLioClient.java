/*
 * Talks to a remote HTTP API to fetch a key, check availability, log a user in and read their card
 * profile. fetchSecretKey, reached only through checkApi, sets secretKey, which login and
 * fetchCards later send as a header, so checkApi must succeed first. userEmail is set by login or
 * setEmail and read by fetchCards. For fetchCards the email JSON is AES-CBC encrypted,
 * Base64-encoded twice, placed as the "data" claim of an HS256 JWT and sent as a query parameter.
 * Failures surface as null or false returns.
 */
package app.galmelio;

import android.util.Base64;
import android.util.Log;

import app.http.HttpUtil;
import jwt.JwtFactory;
import app.reflect.TypeToken;
import session.CardProfile;
import session.LoginResponse;
import session.UserSession;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple client for the City Pay API.
 */
public class GalmeLioClient {
	/** the HTTP service */
	private final HttpUtil httpService;
	/**
	 * Lowercase hex SHA-256 of the trimmed key response plus a fixed salt. It stays null until
	 * fetchSecretKey succeeds.
	 */
	private String secretKey;

	/** Email to use for queries */
	private String userEmail;

	/**
	 * The application must already hold an HttpUtil singleton.
	 */
	public GalmeLioClient(GuideAtHandApplication application) {
		httpService = application.getRegistrableSingleton(HttpUtil.class);
	}

	/**
	 * Each byte becomes two lowercase hex digits. For example, bytes 0x0A and 0xFF give "0aff";
	 * the padding supplies the leading zero of "0a".
	 */
	private String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	private String encodeJwt(String emailJson) {
		Log.i("GalmeLio encodeJwt", emailJson);
		// The token carries a single claim, "data", set to the given string. Callers pass the
		// encrypted email here, not raw JSON.
		String result = JwtFactory.builder().claim("data", emailJson)
				.signWith(SignatureAlgorithm.HS256, GalmeLioKeys.jwtSigningKey)
				.compact();
		return result;
	}

	/**
	 * Uses the HTTP client library to get the secret key from the server.
	 * @return true if the secret was successfully obtained
	 */
	private boolean fetchSecretKey() {
		final String url = "https://service.example/storage/hash/hash.json";
		// No extra headers are sent, since secretKey is not known yet.
		String result = httpService.getWithHeaders(url, null);
		if (result == null) {
			Log.e("GalmeLio", "Empty response");
		} else {
			// Two characters are dropped from each end of the body. A 10-character body keeps
			// characters 2 through 7. A body shorter than four characters makes substring throw.
			result = result.substring(2, result.length() - 2);
			secretKey = sha256Hex(result + "HASH_SALT_PLACEHOLDER");
		}
		// Returns true exactly when a body arrived; on failure secretKey keeps its previous value.
		return result != null;
	}

	private String encryptEmail(String data) {
		if (data == null) {
			return null;
		}
		// encrypt with AES
		byte[] dataA = data.getBytes(StandardCharsets.UTF_8);
		// The first 32 hex characters become 32 UTF-8 bytes, giving an AES-256 key.
		byte[] keyA = sha256Hex(GalmeLioKeys.aesKeySeed).substring(0, 32).getBytes(StandardCharsets.UTF_8);
		// The first 16 hex characters give 16 bytes, one AES block, as CBC requires for the IV.
		byte[] ivA = sha256Hex(GalmeLioKeys.aesIvSeed).substring(0, 16).getBytes(StandardCharsets.UTF_8);
		SecretKeySpec key = new SecretKeySpec(keyA, "AES");
		byte[] crypted;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivA));
			// PKCS5 padding rounds the output up to whole 16-byte blocks. A 20-byte input gives 32
			// bytes.
			crypted = cipher.doFinal(dataA);
		} catch (Exception e) {
			Log.e("GalmeLio", "Cipher error", e);
			return null;
		}
		Log.i("GalmeLio simple_crypt", new String(crypted, StandardCharsets.UTF_8));
		// Base64.DEFAULT wraps lines at 76 characters and ends with a newline. Those newlines are
		// part of the text encoded again below.
		String encoded = Base64.encodeToString(crypted, Base64.DEFAULT);
		if (encoded == null) {
			return null;
		}
		// The result is Base64 of the Base64 text, not of the raw ciphertext.
		return Base64.encodeToString(encoded.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
	}

	public boolean checkApi() {
		// The key is fetched again on every call, so a successful check also refreshes secretKey.
		boolean result = fetchSecretKey();
		if (!result) {
			return false;
		}
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("secretKey", secretKey);

		final String url = "https://service.example/api/checkApi";
		String response = httpService.getWithHeaders(url, headers);
		if (response != null) {
			Log.i("GalmeLio", response);
		}
		return response != null;
	}

	public CardProfile fetchCards() {
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("secretKey", secretKey);

		// userEmail is inserted as text, so login or setEmail must run before this.
		String emailJson = "{\"email\":\"" + userEmail + "\"}";
		String emailCiphertext = encryptEmail(emailJson);
		if (emailCiphertext == null) {
			return null;
		}
		String emailJwt = encodeJwt(emailCiphertext);

		// Compact JWTs use only URL-safe Base64 characters and dots, so the token is appended
		// without further encoding.
		final String url = "https://service.example/api/profile/cards?token=" + emailJwt;
		String result = httpService.getWithHeaders(url, headers);
		CardProfile cards = null;
		if (result != null) {
			// Returns null when no body arrives; otherwise the body is mapped straight onto
			// CardProfile.
			cards = new Gson().fromJson(result,
						new TypeToken<CardProfile>() {}.getType());
			Log.i("GalmeLio", result);
		}
		return cards;
	}

    public UserSession login(String email, String password) {
	    Map<String, String> headers = new LinkedHashMap<>();
	    headers.put("secretKey", secretKey);

		JSONObject data = new JSONObject();
		try {
			data.put("email", email);
			data.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String url = "https://service.example/api/login";
		// The credentials travel as a JSON body together with the secretKey header.
		String result = httpService.postJson(url, headers, data.toString());
		UserSession session = null;
		if (result != null) {
			// the user's fields come as last_name, first_name, ...
			LoginResponse response = new GsonBuilder()
					.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().fromJson(result,
					new TypeToken<LoginResponse>() {}.getType());
			if (response != null) {
				// A parsed response without a session still yields null.
				session = response.getSession();
			}
			Log.i("GalmeLio", result);
		}

		// remember the email address for future use
		userEmail = email;
		// The email is stored even when the login returns no session, so a later fetchCards uses
		// it either way.
		return session;
	}

	/**
	 * Returns 64 lowercase hex characters, or null if SHA-256 is unavailable. s must not be null.
	 */
	public String sha256Hex(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] digested = digest.digest(s.getBytes(StandardCharsets.UTF_8));
			String hashtext = toHex(digested);
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lets fetchCards run for an address without calling login first.
	 */
	public void setEmail(String email) {
		userEmail = email;
	}
}
