package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class TelResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for TEL content, without scan hints.
	 */
	public TelResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}
 
}
