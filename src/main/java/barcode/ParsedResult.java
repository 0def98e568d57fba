package barcode;

import android.app.Activity;

import scan.ScanResult;

import scanparse.ParsedContent;

public abstract class ParsedResult {

	ParsedResult(Activity activity, ParsedContent result) {
		// Results built without scan hints pass null for the hints.
		this(activity, result, null);
	}
	
	ParsedResult(Activity activity, ParsedContent result, ScanResult hints) 
	{
		
	}

}
