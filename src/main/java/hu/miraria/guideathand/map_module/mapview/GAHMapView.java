/*
 * Map controller that forwards most requests to its tile renderer, cast to ItemOverlay, and
 * redraws through the inherited TileSetView invalidate, which is skipped while paused. setLayers
 * builds that renderer from a composite of tile sources, and most calls here assume it has already
 * been set; only setDynamicLayers and setCenter check for null. findItem adds an item under the
 * given name and then returns whatever a lookup by that name yields.
 */
package hu.miraria.guideathand.map_module.mapview;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;

import app.geo.ItemOverlay;
import app.geo.MapController;

import map.tiles.CompositeTileSource;
import map.tiles.TileSource;

import app.overlay.GroupOverlay;

import hu.miraria.guideathand.map_module.mapview.tiles.TileSetView;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.util.List;

public class GAHMapView extends TileSetView implements MapController {

	public GAHMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds first and then looks up, so the result comes from findItemByName, not from the add
	 * call.
	 */
	@Override
	public GroupOverlay findItem(String string) {
		// create new item with a given title
		((ItemOverlay) tileRenderer).addItem(string);
		// and return it
		return ((ItemOverlay) tileRenderer).findItemByName(string);
	}

	@Override
	public GAHGeoPoint getMapCenter() {
		return ((ItemOverlay) tileRenderer).getCenter();
	}

	@Override
	public boolean centerOnLocation(Location location) {
		// The location is not read; the call reports success without moving the map.
		return true;
	}

	@Override
	public GroupOverlay findItemByName(String string) {
		return ((ItemOverlay) tileRenderer).findItemByName(string);
	}

	@Override
	public void refresh() {
		// Goes through TileSetView.invalidate, so the renderer is invalidated too and nothing
		// happens between onPause and onResume.
		super.invalidate();
	}

	public void setDynamicLayers(List<GroupOverlay> dynamicLayers) {
		if (tileRenderer != null) {
			((ItemOverlay) tileRenderer).setItems(dynamicLayers);
		}
	}

	@Override
	public void setCenter(double lat, double lon) {
		if (tileRenderer == null)
			return;
		Log.i(getClass().getName(), "map center: " + lat + " - " + lon);
		((ItemOverlay) tileRenderer).setCenter(lat, lon);
		invalidate();
	}

	@Override
	public GAHGeoPoint toGeoPoint(long screenX, long screenY) {
		return ((ItemOverlay) tileRenderer).toGeoPoint(screenX, screenY);
	}

	/**
	 * The map list panel has slid in; the map is drawn again.
	 */
	public void onPanelExpanded() {
		invalidate();
	}

	/**
	 * The map list panel has slid away; the map is drawn again.
	 */
	public void onPanelCollapsed() {
		invalidate();
	}

	public void setLayers(List<TileSource> sources) {
		// The renderer gets the view's handler, on which message 1 triggers a redraw, and the
		// display density for scaling.
		setRenderer(new ItemOverlay(new CompositeTileSource(sources), handler,
				getResources().getDisplayMetrics().density));
	}
}
