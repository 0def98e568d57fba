package app.ui;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64 and digest helpers.
 */
public class HashUtils {

	public static byte[] decodeBytes(byte[] base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static byte[] decodeString(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** The SHA-1 digest of data as lower-case hex, or null if the platform lacks SHA-1. */
	public static String hash(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
