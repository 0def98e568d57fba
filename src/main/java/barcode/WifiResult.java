package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class WifiResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for WIFI content, without scan hints.
	 */
	public WifiResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}

}
