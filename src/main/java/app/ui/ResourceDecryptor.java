/*
 * Decrypts encrypted resources with DESede in CBC mode with PKCS5 padding and a fixed IV. The key
 * is derived once from an embedded master key masked with AppSettings.key. openDecryptedReader
 * decrypts as a stream and exposes the result as a UTF-8 JsonReader. decryptToString instead reads
 * everything, decrypts it in one step, and returns the text from the first '{'.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.stream.JsonReader;
import app.settings.AppSettings;

public class ResourceDecryptor {
	
	/**
	 * Computed once at class load, so AppSettings.key must be set before this class is first used.
	 */
	private static final byte[] key = decodeKey();
	
	/**
	 * The cipher is created for every reader, so several readers can be open at the same time.
	 * Closing the reader closes the whole stream chain down to in.
	 */
	public static JsonReader openDecryptedReader(InputStream in) throws UnsupportedEncodingException, InvalidKeyException {
		Cipher c = createDecryptCipher(key);
		CipherInputStream cd = new CipherInputStream(in, c);
		JsonReader reader = new JsonReader(new InputStreamReader(cd, "UTF-8"));
		return reader;
	}
	
	// XORs the decoded master key with the mask, repeating the mask as needed
	private static byte[] decodeKey() {
		try {
			byte[] masterKey = HashUtils.decodeString("HGNsbJjcw+vEXWWpfHw/PoqDd69OmLea");
            byte[] obfuscateKey = AppSettings.key;
            int o = 0;
            for (int i = 0; i < masterKey.length; ++i) {
                // The expression (a & ~b) | (~a & b) equals a ^ b, for example 1100 and 1010 give
                // 0110. This is the same masking that DesEncryptor.xorKey does with the caller's
                // key.
                masterKey[i] = (byte) ((masterKey[i] & (~obfuscateKey[o])) | ((~masterKey[i]) & obfuscateKey[o]));
                ++o;
                if (o == obfuscateKey.length) {
                    o = 0;
                }
            }
			return masterKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static Cipher createDecryptCipher(byte[] key) throws InvalidKeyException {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
	        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

	        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
	        return cipher;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds its own key and cipher on each call. A wrong key or corrupt data surfaces as
	 * BadPaddingException from doFinal.
	 */
	public static String decryptToString(InputStream in) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] buffer = readAllBytes(in);
		SecretKeySpec secretKey = new SecretKeySpec(decodeKey(), "DESede");
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        buffer = cipher.doFinal(buffer);
        // skip any bytes before the first '{'
        int p = 0;
        while (p < buffer.length && buffer[p] != '{')
        	++p;
        if (p == 0) {
        	return new String(buffer, 0, buffer.length);
        }
        return new String(buffer, p, buffer.length - p);
	}
	
	/**
	 * Stops at the first read of 0 or less, and closes in before returning.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		byte[] tmpBuf = new byte[8 * 1024];
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		for (;;) {
			int read = in.read(tmpBuf);
			if (read <= 0) {
				break;
			}
			bOut.write(tmpBuf, 0, read);
		}
		in.close();
		return bOut.toByteArray();
	}

}
