/*
 * Holds three fixed integer resource ids, assigned once in the static initializer.
 */
package app.resources;

public final class ResourceIds
{
    public static final int primaryResId;
    public static final int secondaryResId;
    public static final int tertiaryResId;

    static
    {
        primaryResId = 2131689476;
        secondaryResId = 2131689771;
        tertiaryResId = 2131689783;
    }
}
