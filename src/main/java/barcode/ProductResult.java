package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public final class ProductResult extends ParsedResult {

	/**
	 * Built for PRODUCT content, and the raw scan hints are passed on.
	 */
	public ProductResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result hints) {
		super(activity, result, hints);
	}
	
}
