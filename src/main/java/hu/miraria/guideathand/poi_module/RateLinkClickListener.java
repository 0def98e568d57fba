/*
 * Opens the write-review URL built by RatingUiUpdater in BrowserActivity and adds the guideathand
 * schema extra. It starts that activity for a result with request code 1, so the outcome returns
 * to the POI view activity.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Intent;
import android.view.View;

import hu.miraria.guideathand.BrowserActivity;

class RateLinkClickListener implements View.OnClickListener {
	
	final RatingUiUpdater updater;
	final String url;
	
	RateLinkClickListener(RatingUiUpdater updater, String url) {
		this.updater = updater;
		this.url = url;
	}
	
	public void onClick(View view) {
		Intent intent = new Intent(
			 updater.fetcher.activity, BrowserActivity.class
		);
		intent.putExtra("url", url);
		intent.putExtra("schema", "guideathand");
		
		updater.fetcher.activity.startActivityForResult(intent, 1);
	}
}
