package barcode;

import android.app.Activity;

import com.google.zxing.Result;

public abstract class ParsedResult {

	ParsedResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		// Results built without scan hints pass null for the hints.
		this(activity, result, null);
	}
	
	ParsedResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result hints) 
	{
		
	}

}
