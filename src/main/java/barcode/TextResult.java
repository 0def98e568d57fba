package barcode;

import android.app.Activity;

import scan.ScanResult;

import scanparse.ParsedContent;

public final class TextResult extends ParsedResult {

	/**
	 * Built for TEXT content and as the fallback for other types, with hints.
	 */
	public TextResult(Activity activity, ParsedContent result, ScanResult hints) {
		super(activity, result, hints);
	}

}
