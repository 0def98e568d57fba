package barcode;

import android.app.Activity;

import scan.ScanResult;

import scanparse.ParsedContent;

public final class ProductResult extends ParsedResult {

	/**
	 * Built for PRODUCT content, and the raw scan hints are passed on.
	 */
	public ProductResult(Activity activity, ParsedContent result, ScanResult hints) {
		super(activity, result, hints);
	}
	
}
