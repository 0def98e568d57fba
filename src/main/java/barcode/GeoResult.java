package barcode;

import android.app.Activity;

public final class GeoResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for GEO content, without the raw scan result.
	 */
	public GeoResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		super(activity, result);
	}
  
}
