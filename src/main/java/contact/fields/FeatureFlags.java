/*
 * Process-wide switches kept in static fields; the first three start true and the last two default
 * to false.
 */
package contact.fields;

public class FeatureFlags {
    public static boolean primaryPhoneEnabled = true;
    public static boolean primaryEmailEnabled = true;
    public static boolean secondaryContactEnabled = true;
    public static boolean verboseLogging;
    public static boolean offlineMode;
}
