package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class SmsResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for SMS content, without scan hints.
	 */
	public SmsResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}
 
}
