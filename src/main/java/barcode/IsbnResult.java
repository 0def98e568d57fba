package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public final class IsbnResult extends ParsedResult {
 
	/**
	 * Built for ISBN content, and the raw scan result is passed on.
	 */
	public IsbnResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}
  
}
