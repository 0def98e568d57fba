/*
 * Map controller backed by the TileRenderer inherited from GoogleMapView, which also exposes that
 * renderer's MapProxy. Calls pass straight to the renderer; setCenter, setDynamicLayers and
 * setGoogleMap first check it for null. refresh and invalidateMap do nothing, and centerOnLocation
 * only returns true.
 */
package hu.miraria.guideathand.map_module.mapview;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;

import app.geo.MapController;

import map.tiles.TileSource;

import app.overlay.GroupOverlay;

import render.TileRenderer;

import hu.miraria.guideathand.map_module.mapview.google_maps.GoogleMapView;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

import java.util.List;

import maps.MapProxy;

/**
 * Map controller drawn by a TileRenderer. Every method that reaches the renderer without a null
 * check fails once dispose has dropped it.
 */
public class OnlineMapView extends GoogleMapView implements MapController {

	public OnlineMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A fixed resource id lets findViewById locate this view.
		setId(R.id.online_map_id);
	}

	/**
	 * The returned item is whatever the name lookup finds after the add.
	 */
	@Override
	public GroupOverlay findItem(String string) {
		// create new item with a given title
		renderer.addItem(string);
		// and return it
		return renderer.findItemByName(string);
	}

	@Override
	public GroupOverlay findItemByName(String string) {
		return renderer.findItemByName(string);
	}

	@Override
	public void refresh() {
	}

	public MapProxy getGoogleMap() {
		return renderer.getMapProxy();
	}

	public void setDynamicLayers(List<GroupOverlay> dynamicLayers) {
		if (renderer != null) {
			renderer.setItems(dynamicLayers);
		}
	}

	@Override
	public void setCenter(double lat, double lon) {
		if (renderer == null)
			return;
		Log.i(getClass().getName(), "map center: " + lat + " - " + lon);
		renderer.setCenter(lat, lon);
		// GoogleMapView.invalidate has the renderer prepare a frame before the view redraws,
		// unless paused.
		invalidate();
	}

	@Override
	public GAHGeoPoint toGeoPoint(long screenX, long screenY) {
		return renderer.toGeoPoint(screenX, screenY);
	}

	public void setTileSources(List<TileSource> tileSources) {
		// Installs a new renderer with a fixed density factor of 1.27 instead of the display
		// density; items, centre and map proxy set on the previous renderer stay with that object.
		setRenderer(new TileRenderer(handler, 1.27f));
	}

	@Override
	public GAHGeoPoint getMapCenter() {
		return renderer.getCenter();
	}

	@Override
	public void invalidateMap() {
	}

	@Override
	public boolean centerOnLocation(Location location) {
		return true;
	}

	public void refreshMap() {
		// Unlike refresh, which does nothing, this asks the renderer itself to refresh.
		renderer.refresh();
	}

	/**
	 * Ignored while renderer is null, for example after dispose.
	 */
	public void setGoogleMap(MapProxy theMap) {
		if (renderer != null) {
			renderer.setMapProxy(theMap);
		}
	}
}
