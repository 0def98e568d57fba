package barcode;

import android.app.Activity;

public final class SmsResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for SMS content, without the raw scan result.
	 */
	public SmsResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}
 
}
