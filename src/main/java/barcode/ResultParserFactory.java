package barcode;

import android.app.Activity;

import com.google.zxing.Result;

import com.google.zxing.client.result.ResultParser;

public final class ResultParserFactory {

  public static ParsedResult createResult(Activity activity, Result hints) {
	// Parsing runs once, and only its type picks the result class.
	com.google.zxing.client.result.ParsedResult result = parseResult(hints);
	
	// A null type throws NullPointerException at this switch and never reaches default.
	switch (result.getType()) {
	  case ADDRESSBOOK:
	    return new AddressBookResult(activity, result);

	  case EMAIL_ADDRESS:
	    return new EmailResult(activity, result);

	  // Only PRODUCT, TEXT and ISBN results receive the raw scan hints.
	  case PRODUCT:
	    return new ProductResult(activity, result, hints);

	  case URI:
	    return new UriResult(activity, result);

	  case WIFI:
	    return new WifiResult(activity, result);

	  case TEXT:
	    return new TextResult(activity, result, hints);

	  case GEO:
	    return new GeoResult(activity, result);

	  case TEL:
	    return new TelResult(activity, result);

	  case SMS:
	    return new SmsResult(activity, result);

	  case CALENDAR:
	    return new CalendarResult(activity, result);

	  case ISBN:
	    return new IsbnResult(activity, result, hints);
	    
	  // Any type without its own case falls back to a text result that keeps the hints.
	  default:
		return new TextResult(activity, result, hints);
	}
  }

  // Parses the scan into typed content.
  private static com.google.zxing.client.result.ParsedResult parseResult(Result hints) {
    return ResultParser.parseResult(hints);
  }
}
