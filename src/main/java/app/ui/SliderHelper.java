/*
 * Builds a banner image slider on a Gallery. setupSlider loads optional dot colours from settings,
 * gives the gallery its adapter, creates one tagged indicator dot per item and restores the last
 * selected position. Each selection redraws the dots and the "n/total" text through updateDots and
 * stores the position in a static field. That position carries over to the next slider set up, in
 * any activity, until resetSelectedIndex is called. With many items, a text counter replaces the
 * dots.
 */
package app.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

/**
 *
 * Sets up slider in banner.
 *
 */
public class SliderHelper {
	/**
	 * Dot colours from settings; 0 means none is set, and the drawable's own colour is kept.
	 */
	private int dotsColor;
	private int currentDotColor;

	/**
	 * Static, so it is shared by every SliderHelper instance and kept between setups.
	 */
	private static int selectedIndex = 0;
    private static AppLogger log = new AppLogger(SliderHelper.class.getName()); 

	static void refreshDots(SliderHelper sliderHelper, Activity activity, SpinnerAdapter adapter, int index) {
		sliderHelper.updateDots(activity, adapter, index);
	}

	static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public static void resetSelectedIndex() {
		selectedIndex = 0;
	}

	private void loadColors(Activity activity) {
		Map<String, String> custom = GuideAtHandApplication.getInstance().getSettings().values;

		// parseColorOrZero gives 0 for a missing key, which the dot code treats as no tint.
		dotsColor = ViewUtils.parseColorOrZero(custom, "customImageViewerDotsColor");
		currentDotColor = ViewUtils.parseColorOrZero(custom, "customCurrentImageViewerDotColor");

		// The page text takes the same dots colour setting, and is left unchanged when that
		// setting is unset.
		int currentPageTextColor = ViewUtils.parseColorOrZero(custom, "customImageViewerDotsColor");
		if (currentPageTextColor != 0) {
			((TextView)activity.findViewById(R.id.slider_indicator_text)).setTextColor(currentPageTextColor);
		}
	}

	private void updateDots(Activity activity, SpinnerAdapter adapter, int index) {
		try {
			LinearLayout indicator = (LinearLayout) activity.findViewById(R.id.slider_indicator);

			for (int i = 0; i < adapter.getCount(); i++ ) {
				// Dots are found by the tag "pager" + i set in setupSlider, so setupSlider must
				// first have built them for the same item count; otherwise the lookup fails and
				// the catch below logs it.
				ImageView dot = (ImageView)indicator.findViewWithTag("pager" + i);

				if (i == index) {
					dot.setImageResource(R.drawable.pager_sel);

					if (currentDotColor != 0) {
						dot.setColorFilter(currentDotColor, PorterDuff.Mode.SRC_ATOP);
					}
				} else {
					dot.setImageResource(R.drawable.pager);

					if (dotsColor != 0) {
						dot.setColorFilter(dotsColor, PorterDuff.Mode.SRC_ATOP);
					} else {
						// Clearing is needed because a dot that was selected and tinted earlier
						// would otherwise keep the current-dot tint.
						dot.clearColorFilter();
					}
				}
			}

			TextView imageIndicator = (TextView)activity.findViewById(R.id.slider_indicator_text);

			if (imageIndicator != null) {
				// Positions are 0-based, so index 2 of 5 items shows "3/5".
				imageIndicator.setText((index + 1) + "/" + adapter.getCount());
			}
		} catch (Exception e) {
			log.error("Cannot set up pager!", e);
		}
	}

	public void setupSlider(final Activity activity, final SpinnerAdapter adapter) {
		try {
			loadColors(activity);

			// A stored index past the end, say 4 when the new adapter has 3 items, falls back to
			// the first item.
			if (adapter.getCount() <= selectedIndex) {
				selectedIndex = 0;
			}

			((Gallery)activity.findViewById(R.id.slider_gallery)).setAdapter(adapter);

			LinearLayout indicator = (LinearLayout) activity.findViewById(R.id.slider_indicator);
			indicator.removeAllViews();

            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView dot = new ImageView(activity);
                indicator.addView(dot);

                // 48 by 48 pixels, not density-independent units.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(48, 48);
                dot.setLayoutParams(layoutParams);
                dot.setImageResource(R.drawable.pager);
				dot.setTag("pager" + i);

				if (dotsColor != 0) {
					dot.setColorFilter(dotsColor, PorterDuff.Mode.SRC_ATOP);
				}
            }

			// Only the first dot is marked here, without the current-dot tint, whatever
			// selectedIndex holds.
			ImageView dot = (ImageView) indicator.findViewWithTag("pager" + 0);

			if (dot != null) {
				dot.setImageResource(R.drawable.pager_sel);
			}

			((Gallery)activity.findViewById(R.id.slider_gallery)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					refreshDots(SliderHelper.this, activity, adapter, position);

					setSelectedIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			((Gallery)activity.findViewById(R.id.slider_gallery)).setSelection(selectedIndex);

			TextView indicatorText = (TextView)activity.findViewById(R.id.slider_indicator_text);

			if (indicatorText != null) {
				// More than 9 items shows the "n/total" text and hides the dots. Exactly 1 item
				// hides both. Any other count, 2 to 9 or 0, shows only the dots and returns early.
				if(adapter.getCount() > 9) {
					indicatorText.setVisibility(View.VISIBLE);
				} else if (adapter.getCount() == 1) {
					indicatorText.setVisibility(View.GONE);
				} else {
					indicatorText.setVisibility(View.GONE);
					indicator.setVisibility(View.VISIBLE);
					return;
				}
					
				indicator.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			log.error("Cannot set up slider!", e);
		}
	}
}
