package barcode;

import android.app.Activity;

public final class UriResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for URI content, without the raw scan result.
	 */
	public UriResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}
 
}
