/*
 * Wraps an address-book scan result: after the base constructor's lookup for a place listing this
 * code, it records in four flags which parts of the contact are present.
 */
package barcode;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Locale;

import com.google.zxing.client.result.AddressBookParsedResult;

public final class AddressBookResult extends ParsedResult {

  private static final SimpleDateFormat[] DATE_FORMATS = {
      new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH),
      new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH),
      new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH),
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH),
  };

  private final boolean[] flags;

  public AddressBookResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
	super(activity, result);
    // ResultParserFactory builds this class only for ADDRESSBOOK results, so the cast holds on
    // that path.
    AddressBookParsedResult addressResult = (AddressBookParsedResult) result;
    String[] addresses = addressResult.getAddresses();
    // Only the first address counts, and an empty string there leaves the flag false; phones and
    // emails need just one array entry.
    boolean firstAddressAvailable = addresses != null && addresses.length > 0 && addresses[0].length() > 0;
    String[] phoneNumbers = addressResult.getPhoneNumbers();
    boolean anyPhonesAvailable = phoneNumbers != null && phoneNumbers.length > 0;
    String[] emails = addressResult.getEmails();
    boolean anyEmailsAvailable = emails != null && emails.length > 0;

    // Slot 0 is always true; slots 1 to 3 hold the address, phone and email checks in that order.
    flags = new boolean[4];
    flags[0] = true;
    flags[1] = firstAddressAvailable;
    flags[2] = anyPhonesAvailable;
    flags[3] = anyEmailsAvailable;
  }
  
}
