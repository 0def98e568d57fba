package barcode;

import android.app.Activity;

import com.google.zxing.Result;

import com.google.zxing.client.result.ResultParser;

public final class ResultParserFactory {

  public static ParsedResult createResult(Activity activity, Result rawResult) {
	// Parsing runs once, and only its type picks the result class.
	com.google.zxing.client.result.ParsedResult result = parseResult(rawResult);
	
	// A null type throws NullPointerException at this switch and never reaches default.
	switch (result.getType()) {
	  case ADDRESSBOOK:
	    return new AddressBookResult(activity, result);

	  case EMAIL_ADDRESS:
	    return new EmailResult(activity, result);

	  // Only PRODUCT, TEXT and ISBN results receive the raw scan result.
	  case PRODUCT:
	    return new ProductResult(activity, result, rawResult);

	  case URI:
	    return new UriResult(activity, result);

	  case WIFI:
	    return new WifiResult(activity, result);

	  case TEXT:
	    return new TextResult(activity, result, rawResult);

	  case GEO:
	    return new GeoResult(activity, result);

	  case TEL:
	    return new TelResult(activity, result);

	  case SMS:
	    return new SmsResult(activity, result);

	  case CALENDAR:
	    return new CalendarResult(activity, result);

	  case ISBN:
	    return new IsbnResult(activity, result, rawResult);
	    
	  // Any type without its own case falls back to a text result that keeps the raw scan result.
	  default:
		return new TextResult(activity, result, rawResult);
	}
  }

  // Parses the scan into typed content.
  private static com.google.zxing.client.result.ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }
}
