package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class UriResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for URI content, without scan hints.
	 */
	public UriResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}
 
}
