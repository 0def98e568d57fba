/*
 * Applies a fetched rating to the POI view. It first sets the rate text to the needs-internet
 * message and sets the share title. Then, only when a rating was received and the screen is not
 * landscape, it replaces that text with five star icons, the review count and a click handler that
 * opens the write-review page.
 */
package hu.miraria.guideathand.poi_module;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

import app.settings.AppSettings;

import app.ui.ViewUtils;

class RatingUiUpdater implements Runnable {

	final RatingFetcher fetcher;

	final int rating, count;

	RatingUiUpdater(RatingFetcher owner, int rating, int count) {
		this.fetcher = owner;
		this.rating = rating;
		this.count = count;
	}

	public void run()
	{
		try
		{
			((TextView) fetcher.activity.findViewById(R.id.poiview_rate_text)).setText(
				fetcher.strings.getString("RatingNeedsInternetConnection")
			);

			((TextView) fetcher.activity.findViewById(R.id.share_panel_share_title)).setText(
					fetcher.strings.getString("ShareIt")
			);

			if (rating > -1 &&
				fetcher.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
			)
			{
				fetcher.activity.findViewById(R.id.poiview_rate_text).setVisibility(View.GONE);
				fetcher.activity.findViewById(R.id.poiview_rate_stars).setVisibility(View.VISIBLE);
				fetcher.activity.findViewById(R.id.poiview_rate_next).setVisibility(View.VISIBLE);

				Map<String, String> values = GuideAtHandApplication.getInstance().getSettings().values;

				// Both colours come from the application settings map and are passed to
				// setStarIcon for each of the five stars.
				int starsColor = ViewUtils.parseColorOrZero(values, "customPoiRatingsEvaluated");
				int disabledColor = ViewUtils.parseColorOrZero(values, "customPoiRatingsDefault");

				// Star n is lit when rating is at least n; for example, rating 3 lights stars 1 to
				// 3 and leaves stars 4 and 5 in the disabled colour.
				fetcher.activity.setStarIcon(R.id.poiview_star1, rating > 0, disabledColor, starsColor);
				fetcher.activity.setStarIcon(R.id.poiview_star2, rating > 1, disabledColor, starsColor);
				fetcher.activity.setStarIcon(R.id.poiview_star3, rating > 2, disabledColor, starsColor);
				fetcher.activity.setStarIcon(R.id.poiview_star4, rating > 3, disabledColor, starsColor);
				fetcher.activity.setStarIcon(R.id.poiview_star5, rating > 4, disabledColor, starsColor);
				((TextView) fetcher.activity.findViewById(R.id.poiview_rate_num)).setText("(" + count + ")");

				fetcher.application.getSettings();
				// Fills writeReviewUrlFormat with the POI id, the language, the manager's review
				// database id for this POI and the fixed schema guideathand.
				String url = String.format(
					AppSettings.writeReviewUrlFormat,
					fetcher.poi.getId(), fetcher.strings.getLanguage(),
					fetcher.poiManager.getReviewDbId(fetcher.poi.getId()),"guideathand"
				);

				fetcher.activity.findViewById(R.id.poiview_rate).setOnClickListener(
					new RateLinkClickListener(this, url)
				);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the steps already applied stay on screen.
			Log.e(RatingUiUpdater.class.getName(), "error in rate ui", e);
		}
	}
}
