package jwt;

import android.util.Base64;

import com.google.gson.Gson;

import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a compact signed JSON Web Token: builder().claim(name, value).signWith(algorithm, key).compact().
 * The HMAC key is the key text's UTF-8 bytes (jjwt's own builder reads a String key as base64 and
 * refuses HMAC keys under 256 bits, which the app's key is not).
 */
public class JwtFactory {
    private final Map<String, Object> claims = new LinkedHashMap<>();
    private SignatureAlgorithm algorithm;
    private byte[] key;

    public static JwtFactory builder() {
        return new JwtFactory();
    }

    public JwtFactory claim(String name, Object value) {
        claims.put(name, value);
        return this;
    }

    public JwtFactory signWith(SignatureAlgorithm algorithm, String key) {
        this.algorithm = algorithm;
        this.key = key.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public String compact() {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", algorithm.getValue());
        header.put("typ", "JWT");
        Gson gson = new Gson();
        String signingInput = encode(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + encode(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance(algorithm.getJcaName());
            mac.init(new SecretKeySpec(key, algorithm.getJcaName()));
            return signingInput + "." + encode(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
