/*
 * Shows the map screen. It applies optional theme colors from the settings, registers itself with
 * the shared MapManager as listener, and asks it to fill the map panel. When the manager reports
 * onFinish, the panel is emptied and loading starts again. The location, zoom and download-ended
 * callbacks do nothing. A switch toggles offline mode, whose value is stored under "map_offline".
 */
package hu.miraria.guideathand;

import app.maps.MapEventListener;
import app.maps.MapManager;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.settings.PersistentStore;
import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

public class MapsActivity extends GAHActivity implements MapEventListener {

	/**
	 * Defaults to true when no value is stored. The switch shows the inverse, checked meaning
	 * online.
	 */
	private boolean offlineMode;

    private void clearMapPanel() {
        final LinearLayout mapPanel = (LinearLayout) findViewById(R.id.maps_panel_container);
        mapPanel.removeAllViews();
    }

    /**
     * Applies custom theme colors.
     */
    private void applyColors() {
        final Map<String, String> customSettings = GuideAtHandApplication.getInstance().getSettings().values;

        // A color of 0 counts as unset, so each view keeps its layout color unless a setting
        // parses to a non-zero value.
        final int mainBackgroundColor = ViewUtils.parseColorOrZero(customSettings, "customBackgroundColor");

        if (mainBackgroundColor != 0) {
            findViewById(R.id.maps_panel_main).setBackgroundColor(mainBackgroundColor);
        }

        final int smallViewBackgroundColor = ViewUtils.parseColorOrZero(customSettings, "assetsPoiListCategoryBackgroundColor");

        if (smallViewBackgroundColor != 0) {
            findViewById(R.id.maps_activity_on_off_panel).setBackgroundColor(smallViewBackgroundColor);
        }

        final int smallViewTextColor = ViewUtils.parseColorOrZero(customSettings, "assetsPoiListCategoryTextColor");

        if (smallViewTextColor != 0) {
            ((TextView) findViewById(R.id.maps_activity_on_off_map)).setTextColor(smallViewTextColor);
        }
    }

    private void startMapLoading() {
        final MapManager mapManager = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(MapManager.class);
        mapManager.setListener(this);
        // Passes the inherited bitmapCache, and this activity as host.
        mapManager.addMapPanelItems(this, bitmapCache, null, true, null, true);
    }

    @Override
    public void onDownloadEnded() {
    	
    }
    
    @Override
    public void onLocation(final double latitude, final double longitude) {
    	
    }
    
    @Override
    public void onZoomChanged(final int zoom) {
    }

    @Override
    public void onFinish() {
        // The panel is emptied before reloading, so the new items are not added next to the old
        // ones.
        clearMapPanel();
        startMapLoading();
    }
	
    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.maps_activity);
		applyColors();

        final GuideAtHandApplication appInstance = (GuideAtHandApplication) getApplication();

        final LocalizedStrings localizedStrings = appInstance.getRegistrableSingleton(LocalizedStrings.class);

        HeaderButtons.showBackHeader(this);

        startMapLoading();

        final PersistentStore persistentStore = appInstance.getRegistrableSingleton(PersistentStore.class);

        // A missing value comes back null and is treated as offline.
        final Boolean flag =  (Boolean) persistentStore.get("map_offline");

		if(flag==null){
			offlineMode=true;
		}
		else {
			offlineMode=flag;
		}

        ((Switch) findViewById(R.id.explore_activity_map_switch_button)).setChecked(!offlineMode);


        ((TextView) findViewById(R.id.maps_activity_on_off_map)).setText(localizedStrings.translate("Map_OnlineOffline"));

        findViewById(R.id.explore_activity_map_switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Switch) findViewById(R.id.explore_activity_map_switch_button)).setChecked(isOfflineMode(MapsActivity.this));
                setOfflineMode(MapsActivity.this, !isOfflineMode(MapsActivity.this));
                persistentStore.put("map_offline",isOfflineMode(MapsActivity.this));
            }
        });
	}

	/**
	 * Static accessors used by the switch listener to read and write this instance's flag.
	 */
	static void setOfflineMode(MapsActivity mapsActivity, boolean offline) {
		mapsActivity.offlineMode = offline;
	}

	static boolean isOfflineMode(MapsActivity mapsActivity) {
		return mapsActivity.offlineMode;
	}
}
