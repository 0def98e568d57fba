/*
 * Encrypts byte arrays with DESede in CBC mode with PKCS5 padding and a fixed IV. The key comes
 * from an embedded master key that is XOR-ed with the caller's key. Each encrypt call rebuilds the
 * key and the static cipher before encrypting.
 */
package app.ui;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEncryptor {
	/**
	 * Replaced on every encrypt call; it holds no state between calls.
	 */
	private static Cipher cipher;
	
	/**
	 * Encrypts in one doFinal. The output is padded to the next multiple of 8 bytes, for example
	 * 10 input bytes give 16.
	 */
	public static byte[] encrypt(byte[] decrypted, byte[] key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		initCipher(key);
		byte[] encrypted = cipher.doFinal(decrypted);
		return encrypted;
	}

    // XORs the decoded master key with the given key, repeating the given key as needed
    private static byte[] xorKey(byte[] key) {
        byte[] masterKey = HashUtils.decodeBytes("HGNsbJjcw+vEXWWpfHw/PoqDd69OmLea".getBytes());
        int p = 0;
        for (int i = 0; i < masterKey.length; ++i) {
            // The caller's key repeats across the master key. With a 3-byte key, master byte i is
            // XOR-ed with key[i % 3]. An empty key fails at key[0].
            masterKey[i] ^= key[p++];
            if (p == key.length) {
                p = 0;
            }
        }
        return masterKey;
    }
	
	/**
	 * Only InvalidKeyException reaches the caller; the other setup exceptions are printed to
	 * stderr.
	 */
	private static void initCipher(byte[] key) throws InvalidKeyException {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(xorKey(key), "DESede");
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
	        cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}
}
