package barcode;

import android.app.Activity;

import scanparse.ParsedContent;

public final class GeoResult extends ParsedResult {

	/**
	 * Built by ResultParserFactory for GEO content, without scan hints.
	 */
	public GeoResult(Activity activity, ParsedContent result) {
		super(activity, result);
	}
  
}
