package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public final class ProductResult extends ParsedResult {

	/**
	 * Built for PRODUCT content, and the raw scan result is passed on.
	 */
	public ProductResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}
	
}
