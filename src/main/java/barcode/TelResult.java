package barcode;

import android.app.Activity;

public final class TelResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for TEL content, without the raw scan result.
	 */
	public TelResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}
 
}
