/*
 * Shows which kinds of content have updates, based on the '#'-separated lines passed in the
 * intent, and starts their download. onCreatedDeferred sets the layout, colours and fixed labels;
 * onStartedDeferred then reads the event and lines extras, so the layout must already exist. Each
 * distinct type code becomes one localized row, all POI types are merged into one row, and unknown
 * codes are skipped. The update button and its icon share one listener that starts the download
 * flow and closes this screen.
 */
package hu.miraria.guideathand.settings_module;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.infoathand_csit.R;

import java.util.HashMap;
import java.util.Map;

import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;

public class UpdateActivity extends GAHActivity {
	/**
	 * Applies optional theme colours from settings; each colour is applied only when
	 * parseColorOrZero returns non-zero, so missing keys leave the layout's colours.
	 */
	private void applyMainColors() {
		Map<String, String> t = GuideAtHandApplication.getInstance().getSettings().values;

		int bgColor = ViewUtils.parseColorOrZero(t, "customBackgroundColor");
		if (bgColor != 0) {
			findViewById(R.id.update_panel).setBackgroundColor(bgColor);
		}

		int textColor = ViewUtils.parseColorOrZero(t, "customTitleColor");
		if (textColor != 0) {
			((TextView) findViewById(R.id.update_update)).setTextColor(textColor);
			((TextView) findViewById(R.id.update_cancel_button)).setTextColor(textColor);

			ViewUtils.tintBackground(findViewById(R.id.update_update_icon), textColor);
			ViewUtils.tintBackground(findViewById(R.id.update_cancel_icon), textColor);
		}

		int descColor = ViewUtils.parseColorOrZero(t, "customDescriptionColor");
		if (descColor != 0) {
			((TextView) findViewById(R.id.update_intro)).setTextColor(descColor);
		}

		int catBgColor = ViewUtils.parseColorOrZero(t, "assetsPoiListCategoryBackgroundColor");
		if (catBgColor != 0) {
			findViewById(R.id.update_updates).setBackgroundColor(catBgColor);
		}

		int catTextColor = ViewUtils.parseColorOrZero(t, "assetsPoiListCategoryTextColor");
		if (catTextColor != 0) {
			((TextView) findViewById(R.id.update_updates)).setTextColor(catTextColor);
		}
	}

	/**
	 * Swaps the theme for list rows: the background colour becomes the text colour, and the title
	 * colour becomes the row background.
	 */
	private void applyTextColors(TextView text) {
		Map<String, String> t = GuideAtHandApplication.getInstance().getSettings().values;

		int bgColor = ViewUtils.parseColorOrZero(t, "customBackgroundColor");
		if (bgColor != 0) {
			text.setTextColor(bgColor);
		}

		int textColor = ViewUtils.parseColorOrZero(t,"customTitleColor");
		if (textColor != 0) {
			text.setBackgroundColor(textColor);
		}
	}

	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();
		setContentView(R.layout.update);

		applyMainColors();

		GuideAtHandApplication application= (GuideAtHandApplication) getApplication();
		LocalizedStrings localizer = application.getRegistrableSingleton(
				LocalizedStrings.class);

		TextView introText = (TextView) findViewById(R.id.update_intro);
		introText.setText(localizer.getString("UpdatesAvailable"));

		TextView updateText = (TextView) findViewById(R.id.update_updates);
		updateText.setText(localizer.getString("Update"));

		TextView updateButton = (TextView) findViewById(R.id.update_update);
		updateButton.setText(localizer.getString("Update"));

		TextView cancelButton = (TextView) findViewById(R.id.update_cancel_button);
		cancelButton.setText(localizer.getString("Cancel"));
	}

	@Override
	protected void onStartedDeferred() {
		super.onStartedDeferred();

		GuideAtHandApplication application= (GuideAtHandApplication) getApplication();

		LocalizedStrings localizer = application.getRegistrableSingleton(
				LocalizedStrings.class);

		Intent intent = getIntent();

		final String event = intent.getStringExtra("event");

		// Only the second_run event gets a cancel button, which goes to MainActivity; any other or
		// missing event gets the usual back header.
		if ("second_run".equals(event)) {
			findViewById(R.id.update_cancel_container).setVisibility(View.VISIBLE);
			findViewById(R.id.update_cancel_container).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
					startActivity(intent);
				}
			});
		}
		else {
			HeaderButtons.showBackHeader(this);
		}

		PoiManager service = application.getRegistrableSingleton(PoiManager.class);
		service.loadContentPackages();

		// The lines extra must be present, since the loop below reads it without a null check.
		String[] lines = (String[]) intent.getExtras().get("lines");

		LinearLayout updateList = (LinearLayout) findViewById(R.id.update_update_lines);
		boolean addedPOI = false;
		// the third '#'-separated field is the content type; collect each type once
		Map<String, Boolean> uniqueLines = new HashMap<String, Boolean>();
		for (String line : lines) {
			String[] entries = line.split("#");
			// Example: "a#b#7" has three fields and adds key "7", while "a#b" has two and is only
			// logged. Repeated codes collapse into one map key.
			if (entries.length < 3) {
				Log.w(getClass().getName(), "Invalid line: " + line);
			}
			else {
				uniqueLines.put(entries[2], true);
			}
		}

		// HashMap iteration order is unspecified, so the rows may not follow the order of the
		// lines.
		for (String item : uniqueLines.keySet()) {
			String text = null;
			if ("1".equals(item)) {
				text = localizer.getString("Update_Language");
			}
			else if ("2".equals(item)) {
				text = localizer.getString("Update_Map");
			}
			else if ("3".equals(item)) {
				text = localizer.getString("Update_Walklist");
			}
			else if ("4".equals(item)) {
				text = localizer.getString("Update_HowTo");
			}
			else if ("6".equals(item) || item.startsWith("6_")) {
				// all POI package types share a single line
				if (!addedPOI) {
					text = localizer.getString("Update_POI");
					addedPOI = true;
				}
			}
			else if ("7".equals(item)) {
				text = localizer.getString("Update_Taster");
			}
			else if ("8".equals(item)) {
				text = localizer.getString("Update_MapList");
			}
			else if ("11".equals(item)) {
				text = localizer.getString("Update_Screens");
			}
			else if ("12".equals(item)) {
				text = localizer.getString("Update_RemoteConfigOverride");
			}
			else if ("13".equals(item)) {
				text = localizer.getString("Update_InteriorMap");
			}

			// text stays null for unlisted codes and repeated POI types, so they produce no row.
			if (text != null) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.update_line_item, null);

				applyTextColors(tv);

				updateList.addView(tv);
				tv.setText(text);
			}
		}

		View downButton = findViewById(R.id.update_update);
		OnClickListener onUpdate = new OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("lang", localizer.getLanguage());
				params.put("event", event);
				// Second-run downloads return to MainActivity and all others to MoreActivity; the
				// remaining arguments are fixed.
				boolean isSecondRun = "second_run".equals(event);
				DownloadActivity.startDownloadFlow(UpdateActivity.this,
						isSecondRun ? MainActivity.class : MoreActivity.class, params, null,
						false, 0, false, false);

				// Finishing removes this screen from the back stack, so going back from the
				// download flow does not return to the update list.
				finish();
			}

		};

		downButton.setOnClickListener(onUpdate);

		// The icon shares the same listener, so tapping either one starts the same download.
		findViewById(R.id.update_update_icon).setOnClickListener(onUpdate);
	}
}
