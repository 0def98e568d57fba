/*
 * Screen listing the saved moments, built in GAHActivity's deferred hooks. onCreatedDeferred sets
 * the layout, colours and headers, wires the delete toggle and purges empty moments. initContent
 * attaches the list adapter, and onStartedDeferred fills the localized texts and the switch to
 * tracks. The deleteMode flag links the header buttons to the adapter.
 */
package hu.miraria.guideathand.moments_module;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import moment.pictures.MomentGroupAdapter;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.track_module.TracksActivity;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

import localization.LocalizedStrings;

import app.settings.AppSettings;

import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.ViewUtils;

import widgets.OptionPanel;

public class MomentsActivity extends GAHActivity {

	/**
	 * Null until initContent runs; toggleDeleteMode uses it.
	 */
	private MomentGroupAdapter adapter;

	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();

		setContentView(R.layout.moments);
		applyCustomColors();

		// Set 102 hides the menu panel.
		if ("102".equals(AppSettings.setId)) {
			findViewById(R.id.menu_panel).setVisibility(View.GONE);
			HeaderButtons.showBackHeader(this);
		}

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();

		if (AppSettings.isGlobal) {
			HeaderButtons.showGlobalRegionsHeader(this);
		}
		else {
			HeaderButtons.showBackHeader(this);
		}

		MenuHelper.setupMenu(this, 4);
		
		// The header starts with the delete button. Both the delete and the context ("Done")
		// buttons toggle, so each one leaves the current mode.
		HeaderButtons.showDeleteHeader(this);
		deleteMode = false;

		findViewById(R.id.header_delete_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDeleteMode();
			}
		});
		findViewById(R.id.header_context_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDeleteMode();
			}
		});

		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		// Moments with no description, sound or pictures are removed each time the screen is
		// built.
		momentDao.deleteEmptyMoments();
	}

	@Override
	protected void initContent() {

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		((ListView) findViewById(R.id.moments_moments_list)).setAdapter(adapter = new MomentGroupAdapter(
				momentDao, 0, true, bitmapCache, this));
		// Applies the current mode to the new adapter, so a rebuilt list keeps it.
		adapter.setDeleteMode(deleteMode);
	}

	@Override
	protected void onStartedDeferred() {
		super.onStartedDeferred();

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);

		((TextView) findViewById(R.id.switch_bal_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent trackPoiIntent = new Intent(MomentsActivity.this, TracksActivity.class);
				// With CLEAR_TOP plus finish, the tracks screen replaces this one instead of
				// stacking on it.
				trackPoiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(trackPoiIntent);
				finish();
			}
		});

		LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
		((TextView) findViewById(R.id.switch_bal_text)).setText(localizedStrings.getString("Tracks"));
		((TextView) findViewById(R.id.switch_jobb_text)).setText(localizedStrings.getString("AllMoments"));
		((TextView) findViewById(R.id.moments_moments_intro_text)).setText(localizedStrings
				.getString("MomentsListViewAlert"));

		// With no moments, the list and the delete/context buttons are hidden, leaving the intro
		// text.
		if (momentDao.getMomentCount() == 0) {
			findViewById(R.id.moments_moments_list).setVisibility(View.GONE);
			HeaderButtons.hideDeleteAndContextButtons(this);
		}
	}

	private void applyCustomColors() {
		Map<String, String> customValues = GuideAtHandApplication.getInstance().getSettings().values;
		int customBackgroundColor = ViewUtils.parseColorOrZero(customValues, "customBackgroundColor");
		// 0 means "unset", so a custom colour applies only when the setting parses to a nonzero
		// value.
		if (customBackgroundColor != 0) {
			findViewById(R.id.moments_moments_intro_text).setBackgroundColor(customBackgroundColor);
			findViewById(R.id.moments_moments_list).setBackgroundColor(customBackgroundColor);
		}

		int customTitleColor = ViewUtils.parseColorOrZero(customValues, "customTitleColor");
		if (customTitleColor != 0) {
			((TextView) findViewById(R.id.moments_moments_intro_text)).setTextColor(customTitleColor);
		}

		View screen = findViewById(android.R.id.content);
		new OptionPanel(screen).show();
	}

	private boolean deleteMode;

	private void toggleDeleteMode() {
		// Swaps the header between the delete button and a localized "Done" button, then passes
		// the new state to the adapter.
		deleteMode = !deleteMode;
		if (deleteMode) {
			GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
			HeaderButtons.showContextHeader(this,
					app.getRegistrableSingleton(LocalizedStrings.class).getString("Done"));
		}
		else
			HeaderButtons.showDeleteHeader(this);
		adapter.setDeleteMode(deleteMode);
	}

	@Override
	public void goBack() {
		// Global builds ask before returning to the selector; other builds just close the screen.
		if(AppSettings.isGlobal) {
			HeaderButtons.confirmBackToSelector(this);
		}
		else {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see hu.miraria.guideathand.GAHActivity#onSetup()
	 */
	@Override
	public void onSetup() {
		// Outside global mode the screen closes; in global mode it stays open.
		if(!AppSettings.isGlobal) {
			finish();
		}
		
	}
	
}
