package barcode;

import android.app.Activity;

import com.google.zxing.Result;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;

public abstract class ParsedResult {

	ParsedResult(Activity activity, com.google.zxing.client.result.ParsedResult result) {
		// Results built without the raw scan result pass null for it.
		this(activity, result, null);
	}
	
	ParsedResult(Activity activity, com.google.zxing.client.result.ParsedResult result, Result rawResult) 
	{
		// A code that a place lists ("qrcodes") opens that place's page over the scanner.
		if (activity != null) {
			PoiManager poiManager = ((GuideAtHandApplication) activity.getApplication()).getRegistrableSingleton(PoiManager.class);
			ExtraPOI poi = poiManager.poiByQrCode.get(result.getDisplayResult());
			if (poi != null) {
				POIViewActivity.openPoi(poi, activity);
			}
		}
	}

}
