package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class EmailResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for EMAIL_ADDRESS content, without scan hints.
	 */
	public EmailResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}
  
}
