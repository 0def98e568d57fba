package app.poilayer;

import android.graphics.Canvas;

import app.marker.PoiMarker;
import app.overlay.MarkerOverlay;
import app.settings.AppSettings;

import images.CachedBitmap;

import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.poi_module.model.POI;

import maps.MapProxy;

/**
 * The map marker of one POI (or of one moment). Its icon follows the POI's priority: important,
 * recommended or interesting; the inverse icon while it is selected, highlighted or playing, and
 * the inactive one once visited. A tour's POIs stay hidden until the tour reaches them.
 */
public class PoiItem extends MarkerOverlay implements PoiMarker {

	/** Called when the marker is tapped on the POI walk. */
	public interface TapListener {
		void onTap();
	}

	/** Called when the marker is tapped on a tour. */
	public interface SelectListener {
		void onSelect();
	}

	private final POI poi;
	private final AppSettings settings;
	private boolean selected = false;
	private boolean highlighted = false;
	private boolean visited = false;
	private boolean active = false;
	private boolean visible;
	private TapListener tapListener;
	private SelectListener selectListener;

	public PoiItem(POI poi, AppSettings settings, boolean tourMode) {
		super(poi.getCoordinate(), null);
		this.poi = poi;
		this.settings = settings;
		// On a tour the POI shows up only once the tour has reached it.
		this.visible = !tourMode;
		updateIcon();
	}

	private void updateIcon() {
		CachedBitmap newIcon;
		boolean inverse = selected || highlighted || active;
		if (poi instanceof Moment) {
			newIcon = inverse ? settings.momentIconInverse : settings.momentIcon;
		} else if (inverse) {
			newIcon = poi.getPriority() == 1 ? settings.poiIcon1Inverse
					: poi.getPriority() == 2 ? settings.poiIcon2Inverse : settings.poiIcon3Inverse;
		} else if (visited) {
			newIcon = settings.poiIconInactive;
		} else {
			newIcon = poi.getPriority() == 1 ? settings.poiIcon1
					: poi.getPriority() == 2 ? settings.poiIcon2 : settings.poiIcon3;
		}
		if (newIcon != null) {
			icon = newIcon;
			halfWidth = icon.getWidth() / 2;
			halfHeight = icon.getHeight() / 2;
			invalidateCache();
		}
	}

	@Override
	public void draw(Canvas canvas, long originX, long originY, int mapZoomLevel,
			long viewOffsetX, long viewOffsetY, float mapScale) {
		if (!visible) {
			return;
		}
		super.draw(canvas, originX, originY, mapZoomLevel, viewOffsetX, viewOffsetY, mapScale);
	}

	@Override
	public void addToMap(MapProxy aMap, float mapScale) {
		if (!visible) {
			return;
		}
		super.addToMap(aMap, mapScale);
	}

	/**
	 * The group has already checked the hit bounds; a visible marker reports the tap to its
	 * listeners.
	 */
	@Override
	public boolean hitTest(long viewX, long viewY, int mapZoomLevel) {
		if (!visible || (tapListener == null && selectListener == null)) {
			return false;
		}
		if (tapListener != null) {
			tapListener.onTap();
		}
		if (selectListener != null) {
			selectListener.onSelect();
		}
		return true;
	}

	@Override
	public POI getPoi() {
		return poi;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		updateIcon();
	}

	public void setSelectedState(boolean selected) {
		setSelected(selected);
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		updateIcon();
	}

	@Override
	public boolean isPassive() {
		return false;
	}

	@Override
	public boolean isVisited() {
		return visited;
	}

	@Override
	public void setVisited(boolean visited) {
		this.visited = visited;
		updateIcon();
	}

	public void setActive(boolean active) {
		this.active = active;
		updateIcon();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTapListener(TapListener listener) {
		this.tapListener = listener;
	}

	public void setSelectListener(SelectListener listener) {
		this.selectListener = listener;
	}
}
