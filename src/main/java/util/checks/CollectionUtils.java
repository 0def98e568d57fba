package util.checks;

import java.util.Map;

/**
 * Utility class for Collections.
 */
public final class CollectionUtils {
    static {
        new CollectionUtils();
    }

    private CollectionUtils() {
    }

    /**
     * Returns true if the given map is null or empty.
     */
    public static boolean isEmptyMap(Map map) {
        // Null and empty count alike, so callers need no separate null check.
        return map == null || map.isEmpty();
    }
}
