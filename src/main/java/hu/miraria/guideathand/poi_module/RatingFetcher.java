/*
 * Fetches a POI's rating and review count by posting the POI id, the language and the manager's
 * statistics JSON as form data. It then hands the two numbers to a RatingUiUpdater through
 * runOnUiThread, so the view changes happen on the UI thread.
 */
package hu.miraria.guideathand.poi_module;

import android.util.Log;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.POI;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.http.HttpUtil;

import localization.LocalizedStrings;

class RatingFetcher implements Runnable {

	final POIViewActivity activity;
	final POI poi;
	final LocalizedStrings strings;
	final PoiManager poiManager;
	final GuideAtHandApplication application;

	RatingFetcher(POIViewActivity activity, POI poi,
			LocalizedStrings strings, PoiManager poiManager,
			GuideAtHandApplication application)
	{
		this.activity = activity;
		this.poi = poi;
		this.strings = strings;
		this.poiManager = poiManager;
		this.application = application;
	}

	public void run()
	{
		try
		{
			Map<String, String> values = new HashMap<String, String>();
			
			values.put("id", Integer.toString(poi.getId()));
			values.put("lang", strings.getLanguage());
			values.put("stat", poiManager.getStatisticsJson());

			Log.i("stat", values.get("stat"));
			// Both numbers stay -1 when the request or parsing fails, and RatingUiUpdater treats
			// -1 as no rating.
			int rating = -1;
			int count = -1;
			try
			{
				HttpUtil utils = application.getRegistrableSingleton(HttpUtil.class);
				Objects.requireNonNull(application.getSettings());
				String res = utils.postFormData( "https://poi-reviews.example/get_poi_review", values);
				Log.i("res", res);
				// response is "rating,count"
				String vals[] = res.split(",");
				// A reply of "4,17" gives rating 4 and count 17. A reply without a comma sets
				// rating first and then throws on vals[1], which leaves count at -1.
				rating = Integer.valueOf(vals[0]);
				count = Integer.valueOf(vals[1]);

				// Statistics are cleared only after both numbers parse, so a failed request keeps
				// them for the next post.
				poiManager.clearStatistics();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			activity.runOnUiThread(new RatingUiUpdater(this, rating, count));
		}
		catch (Exception e)
		{
			Log.e(RatingFetcher.class.getName(), "error in rate", e);
		}
	}
}
