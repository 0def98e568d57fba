/*
 * Draws the current layer's POIs as category icons over the interior tiles and turns taps into POI
 * clicks. Positions come from each POI's interior map x and y at the deepest zoom, scaled down to
 * the current zoom and shifted by the view offset. The active POI gets an inverted icon, and a tap
 * picks the nearest POI within 50 pixels.
 */
package hu.miraria.guideathand.map_module.interior_map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import app.settings.AppSettings;

import images.CachedBitmap;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;

import java.util.List;

import map.tiles.CompositeTileSource;
import map.tiles.MapView;

/**
 * POI layer for the interior map.
 *
 */
public class InteriorPoiLayer extends MapView {

	private List<ExtraPOI> pois;

	private ExtraPOI activePoi;
	private OnPoiClickListener clickHandler;
	private AppSettings settings = GuideAtHandApplication.getInstance().getSettings();
	private Paint paint;
	/**
	 * Deepest zoom of the source, read once; POI coordinates are stored at this level.
	 */
	private int zoomDepth;

	public InteriorPoiLayer(CompositeTileSource source, Handler handler, float scale) {
		super(source, handler, scale);

		paint = new Paint();
		paint.setAntiAlias(true);
		zoomDepth = source.getZoomDepth();
	}

	@Override
	protected long getDrawDelay(Canvas canvas) {
		// Icons are drawn here on every call; without a POI list only the base result is returned.
		if (pois == null) {
			return super.getDrawDelay(canvas);
		}
		int actId = 0;
		if (activePoi != null) {
			actId = activePoi.getId();
		}
		for (ExtraPOI poi : pois) {
			CachedBitmap icon;
			if (poi.getId() != actId) {
				icon = settings.getCategoryPin(poi.getMainCategory());
			} else {
				icon = settings.getInvertedCategoryIcon(poi.getMainCategory());
			}

			long px = poi.getInteriorMapData().get("x");
			long py = poi.getInteriorMapData().get("y");

			// x 1024 with zoomDepth 4 at zoom 2 becomes 1024 / 4 = 256, then offset and shifted by
			// half the icon so it is centred.
			icon.draw(canvas,
					((float) (px / Math.pow(2, zoomDepth - zoom))) - offsetX - icon
							.getWidth() / 2,
					((float) (py / Math.pow(2, zoomDepth - zoom))) - offsetY - icon
							.getHeight() / 2,
					paint);

		}
		return super.getDrawDelay(canvas);
	}

	@Override
	public void onTap(long fromX, long fromY) {
		// Shifts the tap by half the gap between the scaled view size and the scaled buffer size,
		// into the frame of the offset POI positions.
		fromX = (long) (fromX - (width * densityScale - bufferSize * densityScale) / 2);
		fromY = (long) (fromY - (height * densityScale - bufferSize * densityScale) / 2);
		if (pois == null) {
			return;
		}

		ExtraPOI nearest = null;
		// Squared-distance limit: only POIs closer than 50 pixels can be picked.
		float dist = 2500f;

		for (ExtraPOI poi : pois) {
			long px = poi.getInteriorMapData().get("x");
			long py = poi.getInteriorMapData().get("y");

			float wx = ((float) (px / Math.pow(2, zoomDepth - zoom))) - offsetX;
			float wy = ((float) (py / Math.pow(2, zoomDepth - zoom))) - offsetY;

			float mdx = wx - fromX;
			float mdy = wy - fromY;

			float distTest = mdx * mdx + mdy * mdy;
			// Strict comparison: on a tie the earlier POI in the list wins.
			if (distTest < dist) {
				dist = distTest;
				nearest = poi;
			}
		}

		if (nearest != null && clickHandler != null) {
			clickHandler.onPoiClick(nearest);
		}

	}

	public ExtraPOI getActivePoi() {
		return activePoi;
	}

	public void setActivePoi(ExtraPOI activePoi) {
		this.activePoi = activePoi;
	}

	public interface OnPoiClickListener {
		public void onPoiClick(ExtraPOI poi);

	}

	public void setClickHandler(OnPoiClickListener clickHandler) {
		this.clickHandler = clickHandler;
	}

	public void setPois(List<ExtraPOI> pois) {
		this.pois = pois;
	}
}
