package barcode;

import android.app.Activity;

import scan.ScanResult;

import scanparse.ParsedContent;

public final class IsbnResult extends ParsedResult {
 
	/**
	 * Built for ISBN content, and the raw scan hints are passed on.
	 */
	public IsbnResult(Activity activity, ParsedContent result, ScanResult hints) {
		super(activity, result, hints);
	}
  
}
