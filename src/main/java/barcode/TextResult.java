package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public final class TextResult extends ParsedResult {

	/**
	 * Built for TEXT content and as the fallback for other types, with the raw scan result.
	 */
	public TextResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}

}
