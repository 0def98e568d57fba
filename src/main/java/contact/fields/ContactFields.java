/*
 * Holds two fixed arrays of map keys, three for phone numbers and three for email addresses.
 */
package contact.fields;

public final class ContactFields {
    // Contact field keys
    public static final String[] PHONE_KEYS = {"phone", "secondary_phone", "tertiary_phone"};
    public static final String[] EMAIL_KEYS = {"email", "secondary_email", "tertiary_email"};
}
