package barcode;

import android.app.Activity;

public final class WifiResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for WIFI content, without the raw scan result.
	 */
	public WifiResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}

}
