/*
 * Shows an interior map, opened either by a map id or by a POI whose data names its map, layer and
 * position. The map view is wired to a CalveVia info panel and an audio control bar used only for
 * its close button. Tapping a POI shows its info and marks it active, and closing hides both and
 * clears the active POI. Layer buttons step through the map's layers and refresh the shown layer
 * name, and a QR button opens the QR capture screen.
 */
package hu.miraria.guideathand.map_module.interior_map;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import app.calvevia.AudioControl;
import app.calvevia.CalveViaController;
import app.settings.AppSettings;
import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;

import com.jwetherell.quick_response_code.CaptureActivity;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

public class InteriorMapActivity extends GAHActivity {

	private CalveViaController infoController;
	private AudioControl audioControl;
	private LocalizedStrings localizedStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();

		setContentView(R.layout.interior_map);
		HeaderButtons.showBackHeader(this);
		infoController = new CalveViaController
				(this, GuideAtHandApplication.getInstance().getSettings());

		// Every playback control is disabled; only close remains.
		audioControl = new AudioControl(this, null);
		audioControl.setPlaying(false);
		audioControl.setRewindEnabled(false);
		audioControl.setForwardEnabled(false);
		audioControl.setUpDownEnabled(false);
		audioControl.disablePlayPause();
		audioControl.setCloseEnabled(true);

		final InteriorMapView iv = (InteriorMapView) findViewById(R.id.interior_map_map);

		audioControl.setCloseListener(new AudioControl.ActionCallback() {
			@Override
			public void onAction() {
				audioControl.hideControls();
				infoController.hideExtraCalveVia();
				iv.setActivePOI(null);
			}
		});

		// 0, also the default when the extra is absent, means no map is loaded by id.
		int mapId = getIntent().getIntExtra("map_id", 0);
		if (mapId != 0) {
			iv.setMapId(mapId);
			iv.loadMap(AppSettings.getContentDir() + "interiormaps/" + mapId + ".db");
			iv.refreshPois();
		}


		// The extra must be an ExtraPOI whose interior map data holds layer_map_id, layer_id, x
		// and y, since a missing entry throws when unboxed. If both extras are given, this second
		// loadMap replaces the map loaded above.
		POI extra = (POI) getIntent().getExtras().get("poi");
		if (extra != null) {
			Map<String, Integer> data = extra.getInteriorMapData();
			int lmapId = data.get("layer_map_id");
			// The map id must come first, because setLayerById refreshes POIs with a key built
			// from it.
			iv.setMapId(lmapId);
			iv.loadMap(AppSettings.getContentDir() + "interiormaps/" + lmapId + ".db");
			iv.setLayerById(data.get("layer_id"));
			// Integer division of the stored coordinates: x 1030 gives 257.
			iv.centerOn(data.get("x") / 4, data.get("y") / 4);
			iv.setActivePOI((ExtraPOI) extra);
			infoController.showExtraPoi((ExtraPOI) extra, true);
			audioControl.showControls();
			iv.setActivePOI((ExtraPOI) extra);
		}

		// From here on the view's layer source and POI layer are used, which exist only once a
		// branch above has called loadMap.
		Point size = ViewUtils.getDisplaySize(this);

		iv.setViewSize(size.x, size.y);

		updateLayerName();

		iv.setClickHandler(new InteriorPoiLayer.OnPoiClickListener() {
			@Override
			public void onPoiClick(ExtraPOI poi) {
				infoController.showExtraPoi(poi, true);
				audioControl.showControls();

				iv.setActivePOI(poi);
			}
		});

		findViewById(R.id.interior_map_dec_layer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.previousLayer();
				updateLayerName();
			}
		});

		findViewById(R.id.interior_map_inc_layer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.nextLayer();
				updateLayerName();
			}
		});

		findViewById(R.id.interior_map_qr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.gc();

				Intent intent = new Intent(InteriorMapActivity.this, CaptureActivity.class);
				// If the scanner is already in the task, the activities above it are closed
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the current layer's name in the app language, trimmed; with no translation for that
	 * language, or no layer, it passes null and the view shows nothing.
	 */
	private void updateLayerName() {

		InteriorMapView iv = (InteriorMapView) findViewById(R.id.interior_map_map);
		InteriorTileSource.InteriorLayerInfo actLayer = iv.getActLayer();

		String layerName;

		if (actLayer != null) {
			layerName = actLayer.names.get(localizedStrings.getLanguage());
		} else {
			layerName = null;
		}

		if (layerName != null) {
			layerName = layerName.trim();
		}

		TextView tv = (TextView) findViewById(R.id.interior_map_layer_name);

		tv.setText(layerName);

	}

}
