package util.checks;

/**
 * Utility class for handling bytes.
 */
public final class ByteUtils {
    static {
        new ByteUtils();
    }

    private ByteUtils() {
    }

    /**
     * True if the array is null or has length 0.
     */
    public static boolean isEmpty(byte[] bytes) {
        // Null is tested first, so length is never read on a null array.
        return bytes == null || bytes.length == 0;
    }
}
