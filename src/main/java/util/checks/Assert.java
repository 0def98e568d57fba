package util.checks;

import io.jsonwebtoken.lang.Strings;

/**
 * A class used for making assertions about arguments given to methods.
 */
public final class Assert {
    static {
        // Creates one instance at class load; nothing keeps a reference to it.
        new Assert();
    }

    private Assert() {
    }

    /**
     * Asserts that the string is not null nor empty
     */
    public static void requireNonEmpty(String arg, String message) {
        // Every check here throws IllegalArgumentException with the caller's message, the null
        // check included.
        if (!Strings.hasLength(arg)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Asserts that the expression is true
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Asserts that the array of bytes is not null nor empty
     */
    public static void requireNonEmptyBytes(byte[] bytes, String message) {
        // Empty means null or of length 0.
        if (ByteUtils.isEmpty(bytes)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Asserts that the object is not null
     */
    public static void requireNonNull(Object arg, String message) {
        if (arg == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
