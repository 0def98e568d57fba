/*
 * Holds the key and IV seeds for the email cipher and the JWT signing key, all read by the client.
 */
package app.galmelio;

class GalmeLioKeys {
    public static String aesKeySeed = "AES_KEY_SEED_PLACEHOLDER";
    public static String aesIvSeed = "AES_IV_SEED_PLACEHOLDER";
    public static String jwtSigningKey = "JWT_SIGNING_KEY_PLACEHOLDER";
}
