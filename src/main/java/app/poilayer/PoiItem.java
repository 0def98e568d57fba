package app.poilayer;

import app.marker.PoiMarker;
import app.overlay.MarkerOverlay;
import app.settings.AppSettings;

import hu.miraria.guideathand.poi_module.model.POI;

/**
 * The map marker of one POI.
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
	private final boolean tourMode;
	private boolean selected;
	private boolean highlighted;
	private boolean visited;
	private boolean active = true;
	private boolean visible = true;
	private TapListener tapListener;
	private SelectListener selectListener;

	public PoiItem(POI poi, AppSettings settings, boolean tourMode) {
		super(poi.getCoordinate(), null);
		this.poi = poi;
		this.settings = settings;
		this.tourMode = tourMode;
	}

	@Override
	public void draw(android.graphics.Canvas canvas, long originX, long originY, int mapZoomLevel,
			long viewOffsetX, long viewOffsetY, float mapScale) {
	}

	@Override
	public POI getPoi() {
		return poi;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSelectedState(boolean selected) {
		setSelected(selected);
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public boolean isPassive() {
		return !active;
	}

	@Override
	public boolean isVisited() {
		return visited;
	}

	@Override
	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public void setActive(boolean active) {
		this.active = active;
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
