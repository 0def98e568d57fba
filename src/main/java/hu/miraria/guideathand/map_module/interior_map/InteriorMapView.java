/*
 * Displays one interior map as tiles. loadMap opens the map file as the only tile source and
 * installs a POI layer as the renderer; the other methods then delegate to that source and layer.
 * setMapId must precede refreshPois, which asks the POI manager for the current layer's POIs.
 */
package hu.miraria.guideathand.map_module.interior_map;

import android.content.Context;
import android.util.AttributeSet;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.mapview.tiles.TileSetView;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;

import map.tiles.CompositeTileSource;
import map.tiles.TileSource;

import java.util.ArrayList;
import java.util.List;

public class InteriorMapView extends TileSetView {

	private InteriorTileSource layerSource;
	private InteriorPoiLayer poiLayer;

	private PoiManager poiRepository =
			GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
	/**
	 * Joined with the layer id into the POI lookup key; 0 until setMapId is called.
	 */
	private int mapId;

	public InteriorMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteriorTileSource.InteriorLayerInfo getActLayer() {
		return layerSource.getActLayer();
	}

	public ExtraPOI getActivePOI() {
		return poiLayer.getActivePoi();
	}

	public void previousLayer() {
		// The source clears its tile cache on a layer change; the POIs are then reloaded and the
		// view reset.
		layerSource.previousLayer();
		refreshPois();
		resetView();
	}

	public void nextLayer() {
		layerSource.nextLayer();
		refreshPois();
		resetView();
	}

	/**
	 * Each call replaces the tile source and POI layer, so the click handler, POIs and active POI
	 * must be set again afterwards.
	 */
	public void loadMap(String fileName) {

		List<TileSource> sources = new ArrayList<>();

		layerSource = new InteriorTileSource(fileName);
		sources.add(layerSource);

		CompositeTileSource c = new CompositeTileSource(sources);

		poiLayer = new InteriorPoiLayer(c, handler, getResources().getDisplayMetrics().density);
		poiLayer.centerOnMap();
		poiLayer.setLimitsEnabled(true);
		setRenderer(poiLayer);
		// Starts at zoom 1; the maximum is the highest zoom stored in the file.
		setZoomLevel(1);
		setMaxZoom(c.getZoomDepth());
	}

	public void refreshPois() {
		// Map 12, layer 3 gives the key 12#3.
		String layer = mapId + "#" + getActLayer().layerId;
		List<ExtraPOI> pois = poiRepository.getPoisByLayer(layer);
		poiLayer.setPois(pois);
		resetView();
	}

	public void setActivePOI(ExtraPOI extraPoi) {
		poiLayer.setActivePoi(extraPoi);
	}

	public void setClickHandler(InteriorPoiLayer.OnPoiClickListener handler) {
		poiLayer.setClickHandler(handler);
	}

	public void setLayerById(int layerId) {
		layerSource.selectLayerById(layerId);
		refreshPois();
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public void centerOn(float x, float y) {
		poiLayer.setCenter(x, y);
	}
}
