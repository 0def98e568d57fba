package barcode;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CalendarResult extends ParsedResult {

  private static final SimpleDateFormat[] DATE_FORMATS = {
      new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH),
      new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH),
  };

  /**
   * Built by ResultParserFactory for CALENDAR content, without the raw scan result.
   */
  public CalendarResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
	super(activity, result);
  }
 
}
