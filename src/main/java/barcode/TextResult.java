package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public final class TextResult extends ParsedResult {

	/**
	 * Built for TEXT content and as the fallback for other types, with hints.
	 */
	public TextResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result hints) {
		super(activity, result, hints);
	}

}
