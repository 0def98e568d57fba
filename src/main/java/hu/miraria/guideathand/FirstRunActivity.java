/*
 * First-run screen that lists the map packages offered by MapManager and holds an online/offline
 * map switch before the user moves on to MainActivity. GAHActivity calls initContent once the
 * deferred setup runs: it applies custom colors, sets localized texts, builds the map panel and
 * restores the switch. The field mapOffline, the switch and the "map_offline" key in
 * PersistentStore are kept in step: the switch shows the opposite of mapOffline. When a map
 * download ends, onFinish rebuilds the map panel. If MapManager adds no map buttons, the screen
 * goes straight to MainActivity.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.maps.MapEventListener;
import app.maps.MapManager;
import app.settings.PersistentStore;
import app.ui.ViewUtils;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;

import java.util.Map;

public class FirstRunActivity extends GAHActivity implements MapEventListener {
	/**
	 * True means offline maps. The switch is always shown checked when this is false. Every change
	 * is written to PersistentStore under "map_offline".
	 */
	private boolean mapOffline;
	
	private void clearMapsPanel() {
		((LinearLayout)findViewById(R.id.maps_panel_container)).removeAllViews();
	}
	
	/**
	 * Each color is read from the settings map, and a result of 0 counts as not set, so that view
	 * keeps the color from its layout. The background color goes to three views, so the whole
	 * screen takes one color.
	 */
	private void applyCustomColors() {
		final Map<String, String> styleData =
			GuideAtHandApplication.getInstance().getSettings().values;
		int color = ViewUtils.parseColorOrZero(styleData, "customBackgroundColor");
		if (color != 0) {
			findViewById(R.id.first_run).setBackgroundColor(color);
			findViewById(R.id.maps_panel_main).setBackgroundColor(color);
			findViewById(R.id.first_run_desc).setBackgroundColor(color);
		}
		color = ViewUtils.parseColorOrZero(styleData, "customDescriptionColor");
		if (color != 0) {
			((TextView)findViewById(R.id.first_run_desc)).setTextColor(color);
		}
		color = ViewUtils.parseColorOrZero(styleData, "assetsPoiListCategoryBackgroundColor");
		if (color != 0) {
			findViewById(R.id.maps_activity_on_off_map_panel).setBackgroundColor(color);
		}
		color = ViewUtils.parseColorOrZero(styleData, "assetsPoiListCategoryTextColor");
		if (color != 0) {
			((TextView)findViewById(R.id.maps_activity_on_off_map)).setTextColor(color);
		}
	}
	
	/**
	 * Registers this activity as the MapManager listener so that onFinish can rebuild the panel,
	 * then has the manager fill the panel. The passed click handler runs for the offline option:
	 * it unchecks the switch and stores offline mode. The returned button count decides whether
	 * this screen is needed at all.
	 */
	private void setupStartButton() {
		final GuideAtHandApplication app =
			(GuideAtHandApplication)getApplication();
		final MapManager mapManager = app.getRegistrableSingleton(MapManager.class);
		mapManager.setListener(this);
		final int mapButtonCount = mapManager.addMapPanelItems(
			this, bitmapCache, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Switch)findViewById(R.id.explore_activity_map_switch_button)).setChecked(false);
					// The field is set directly rather than through the switch's click listener,
					// so the toggle logic in initContent does not run and flip it back.
					FirstRunActivity.this.mapOffline = true;
					final PersistentStore persistentStore =
						app.getRegistrableSingleton(PersistentStore.class);
					persistentStore.put("map_offline",
						new Boolean(true));
					
				}
			},
			false,
			null,
			true);
		findViewById(R.id.first_run_start_main).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the listener before leaving, so that download events no longer call
					// onFinish on this finished activity.
					mapManager.setListener(null);
					finish();
					final Intent intent =
						new Intent(FirstRunActivity.this, MainActivity.class);
					startActivity(intent);
				}
			});
			
		// With no map buttons there is nothing to choose, so the screen leaves at once by the same
		// route as the start button.
		if (mapButtonCount == 0) {
			mapManager.setListener(null);
			finish();
			final Intent intent =
				new Intent(FirstRunActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onDownloadEnded() { }
	
	@Override
	public void onLocation(double latitude, double longitude) { }
	
	@Override
	public void goBack() {
		super.goBack();
		// On exit cleanup
		((GuideAtHandApplication)getApplication()).free();
	}
	
	@Override
	public void onZoomChanged(int maxZoom) {}

	/**
	 * MapManager callback for a finished map operation. The panel is emptied first, because
	 * setupStartButton adds items again and would otherwise duplicate them.
	 */
	@Override
	public void onFinish() {
		clearMapsPanel();
		setupStartButton();
	}
	
	@Override
	protected void initContent() {
		setContentView(R.layout.first_run);
		applyCustomColors();
		final GuideAtHandApplication app =
			(GuideAtHandApplication)getApplication();
		final LocalizedStrings localizedStrings =
			app.getRegistrableSingleton(LocalizedStrings.class);
		((TextView)findViewById(R.id.first_run_desc)).setText(
			localizedStrings.getString("MapListFirstRunDesc"));
		((TextView)findViewById(R.id.first_run_start_main_button)).setText(
			localizedStrings.getString("NextFromMapList"));
		setupStartButton();
		
		final PersistentStore persistentStore = app.getRegistrableSingleton(PersistentStore.class);
		// The stored value is set to false before being read back, so on this screen mapOffline
		// starts false and the switch starts checked (online).
		persistentStore.put("map_offline", new Boolean(false));
		final Boolean mapOffline = (Boolean)persistentStore.get("map_offline");
		if (mapOffline == null) {
			this.mapOffline = true;
		} else {
			this.mapOffline = mapOffline;
		}
		((Switch)findViewById(R.id.explore_activity_map_switch_button)).setChecked(!this.mapOffline);
		((TextView)findViewById(R.id.maps_activity_on_off_map)).setText(
			localizedStrings.getString("Map_OnlineOffline"));
		// The switch is set to the current flag before the flag is inverted, so afterwards it
		// shows the opposite of the new value. For example, with mapOffline false, the switch
		// becomes unchecked, the flag becomes true, and true is stored.
		findViewById(R.id.explore_activity_map_switch_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Switch)findViewById(R.id.explore_activity_map_switch_button)).setChecked(FirstRunActivity.this.mapOffline);
				FirstRunActivity.this.mapOffline = !FirstRunActivity.this.mapOffline;
				persistentStore.put("map_offline", FirstRunActivity.this.mapOffline);
			}
		});
	}
}
