package barcode;

import android.app.Activity;

public final class EmailResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for EMAIL_ADDRESS content, without the raw scan result.
	 */
	public EmailResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}
  
}
