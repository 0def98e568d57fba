/*
 * Shows the user's position as a direction icon turned to the heading, either drawn onto a canvas
 * by draw or placed as flat markers on an online map by addToMap, both reading the same point,
 * heading and location state. setPoint and setHeading store changes, mark the marker dirty and
 * move or turn an online marker already added. setLocation only stores the target, as TileMath
 * pixels and as coordinates. When the marker is visible and the GPS fix is fresh, both paths also
 * show a distance label laid along the line between the marker and that target. The dirty flag
 * drives getPriority for the draw after each change.
 */
package hu.miraria.guideathand.map_module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import app.geo.TileMath;

import app.overlay.MarkerOverlay;

import app.settings.AppSettings;

import app.ui.StringUtils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import maps.MapProxy;
import maps.model.BitmapDescriptorFactory;
import maps.model.MapMarker;

public class PositionMarker extends MarkerOverlay {

	private GpsTracker gpsProvider;
	/**
	 * Returned by getPriority: Long.MAX_VALUE normally, or one second past the draw that consumed
	 * a dirty flag.
	 */
	private long blinkTime;
	private AppSettings settings;
	private boolean visible = false;
	private long locationPixelY;
	private long locationPixelX;
	/**
	 * Shared by draw and addToMap: whichever runs first creates it (scaled by 1/scale in draw, a
	 * full-size mutable copy in addToMap) and the other reuses it.
	 */
	private Bitmap directionIcon;
	private Bitmap arrowIcon;
	private float heading = 0;
	boolean dirty = false;
	private GAHGeoPoint markerPoint = new GAHGeoPoint(0.0, 0.0);
	/**
	 * addToMap changes its text size, and that size stays in effect for later draw calls.
	 */
	private Paint labelPaint;
	private float baseTextSize;
	
	protected double latitude;
	protected double longitude;
	
	private String distanceUnit;

	protected BitmapDescriptor labelIcon;

	// The online map's distance label, moved with the marker and replaced when it is added again.
	private MapMarker labelMarker;

	public PositionMarker(GAHGeoPoint point, AppSettings settings,
			GpsTracker gpsProvider, String distanceUnit) {
		super(point, null);
		// The field initializer ran after the super constructor's setPoint and reset markerPoint.
		this.markerPoint = point;
		this.settings = settings;
		this.gpsProvider = gpsProvider;

		this.distanceUnit = distanceUnit;

		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setFakeBoldText(true);
		labelPaint.setAntiAlias(true);
		baseTextSize = labelPaint.getTextSize();
		// Inherited flag that tells setPoint, setHeading and addToMap whether an online marker
		// exists.
		added = false;
	}

	@Override
	public void draw(Canvas canvas, long px, long py, int zoom, long tox, long toy,
			float scale) {
		try {
			long x = tox + toScreenOffset(worldX, px, zoom);
			long y = toy + toScreenOffset(worldY, py, zoom);

			if (directionIcon == null) {
				// Scaled once by 1/scale: a 60-pixel-wide icon at scale 2 becomes 30 wide.
				directionIcon = Bitmap.createScaledBitmap(settings.positionDirection,
						(int) (settings.positionDirection.getWidth() / scale),
						(int) (settings.positionDirection.getHeight() / scale), true);
				halfWidth = directionIcon.getWidth() / 2;
				halfHeight = directionIcon.getHeight() / 2;
			}
			Matrix m = new Matrix();
			m.setRotate(heading, directionIcon.getWidth() / 2, directionIcon.getHeight() / 2);
			m.postTranslate(x - halfWidth, y - halfHeight);

			canvas.drawBitmap(directionIcon, m, paint);

			// Trace: a change sets dirty; a draw at uptime 5000 finds blinkTime at MAX, clears
			// dirty and sets 6000; the next draw, with dirty false, resets it to MAX.
			if (dirty && (blinkTime == Long.MAX_VALUE || SystemClock.uptimeMillis() >= blinkTime)) {
				dirty = false;
				blinkTime = SystemClock.uptimeMillis() + 1000;
			} else {
				blinkTime = Long.MAX_VALUE;
			}

			if (visible && gpsProvider.isLocationFresh()) {
				// dy/dx from the setLocation pixel to the marker pixel.
				double atgx = (double) (worldY - locationPixelY) / (worldX - locationPixelX);
				Matrix matrix = new Matrix();
				// When dx is 0 the double division yields an infinity, and atan gives ±π/2.
				float rotation = (float) Math.atan(atgx);
				// Radians to degrees (the constant is 180/π), plus 90, rounded: dy/dx = 1 gives 45
				// + 90 = 135.
				rotation = Math.round(rotation * 57.29577951308232 + 90);

				float[] points = {
						5.0f, 5.0f - 27,
						5.0f, 5.0f - 67
				};

				// Marker right of the target pixel: turn a further half circle and run the text
				// path the opposite way, so the extra turn does not leave the label upside down.
				if (worldX - locationPixelX > 0) {
					rotation += 180;
					points[0] = -5.0f;
					points[1] = 5.0f - 67;
					points[2] = -5.0f;
					points[3] = 5.0f - 27;
				}

				// Puts the arrow bitmap's point (9, 70) at the origin, the rotation pivot, which
				// then lands on the marker at x, y.
				matrix.postTranslate(-9, -65 - 5);

				matrix.postRotate(rotation, 0, 0);

				matrix.postTranslate(x, y);

				if (arrowIcon == null) {
					arrowIcon = Bitmap.createScaledBitmap(settings.positionTarget,
							(int) (settings.positionTarget.getWidth() / scale),
							(int) (settings.positionTarget.getHeight() / scale), true);
				}

				canvas.drawBitmap(arrowIcon, matrix, paint);

				Matrix m2 = new Matrix();
				m2.postRotate(rotation, 0, 0);
				m2.postTranslate(x, y);
				m2.mapPoints(points);

				Path p = new Path();
				p.moveTo(points[0], points[1]);
				p.lineTo(points[2], points[3]);

				p.close();

				// Metres from the inherited point to the setLocation coordinates, truncated to a
				// whole number before formatting.
				int dist = (int) (long) TileMath.distanceMeters(point, new GAHGeoPoint(latitude, longitude));
				canvas.drawTextOnPath(StringUtils.formatDistance(dist, distanceUnit),
						p, 0, 0, labelPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getPriority() {
		return blinkTime;
	}

	@Override
	public void addToMap(MapProxy map, float scale) {
		if (map == null) {
			return;
		}
		try {
			LatLng p = new LatLng(markerPoint.getLatitude(), markerPoint.getLongitude());
			if (directionIcon == null) {
				directionIcon = settings.positionDirection.copy(Bitmap.Config.ARGB_8888, true);
			}
			// Added again (the layers handed to the map once more): the old marker and label go.
			if (added) {
				marker.remove();
				if (labelMarker != null) {
					labelMarker.remove();
					labelMarker = null;
				}
			}
			// Centre-anchored and flat, so it turns with the map, rotated to the current heading.
			marker = map.addMarker(new MarkerOptions()
					.position(p)
				.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(directionIcon))
					.zIndex(getLayer())
					.rotation(heading)
					.flat(true));
			marker.setTag(this);
			added = true;

			if (visible && gpsProvider.isLocationFresh()) {
				double atgx = (double) (worldY - locationPixelY) / (worldX - locationPixelX);
				// The same matrix is reused for both flips below.
				Matrix matrix = new Matrix();

				float rotation = (float) Math.atan(atgx);
				rotation = Math.round(rotation * 57.29577951308232 + 90);

				// Cancels draw's +90, leaving the line's angle in whole degrees: dy/dx = 1 gives
				// 45.
				rotation -= 90;

				if (worldX - locationPixelX > 0) {
					rotation += 180;
				}

				// A fresh copy on each call, so text from an earlier call is never drawn over.
				arrowIcon = settings.positionTargetOnline.copy(Bitmap.Config.ARGB_8888, true);

				int dist = (int) (long) TileMath.distanceMeters(point, new GAHGeoPoint(latitude, longitude));
				String mf = StringUtils.formatDistance(dist, distanceUnit);

				if (worldX - locationPixelX > 0) {
					// The first flip is horizontal and comes before the text, so the background is
					// mirrored but the text is drawn normally.
					matrix.preScale(-1, 1);
					arrowIcon = Bitmap.createBitmap(arrowIcon, 0, 0, arrowIcon.getWidth()
							, arrowIcon.getHeight(), matrix, false);
				}
				Canvas c = new Canvas(arrowIcon);
				// Scale from a 19-pixel reference height: a 38-pixel icon gives sc 2, twice the
				// base text size, with text starting at (22, 26).
				float sc = arrowIcon.getHeight() / 19.0f;
				labelPaint.setTextSize(baseTextSize * sc);
				c.drawText(mf, 11 * sc, 13 * sc, labelPaint);
				if (worldX - locationPixelX > 0) {
					// The matrix now holds both flips, (-1, -1), a half turn of the bitmap with
					// its text, which the extra 180 degrees of marker rotation turns back.
					matrix.preScale(1, -1);
					arrowIcon = Bitmap.createBitmap(arrowIcon, 0, 0, arrowIcon.getWidth()
							, arrowIcon.getHeight(), matrix, false);
				}

				labelIcon = BitmapDescriptorFactory.fromBitmap(arrowIcon);

				labelMarker = map.addMarker(new MarkerOptions()
						.position(p)
					.anchor(0, 0.5f)
						.icon(labelIcon)
						.zIndex(getLayer())
						.rotation(rotation)
						.flat(true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPoint(GAHGeoPoint point) {
		// The null check covers a call made before markerPoint is assigned; an equal point leaves
		// dirty as it was.
		if (markerPoint != null && !markerPoint.equals(point)) {
			dirty = true;
		}
		this.markerPoint = point;
		super.setPoint(point);
		// Only positions move; the label keeps its rotation and text until addToMap runs again.
		if (added) {
			marker.setPosition(new LatLng(markerPoint.getLatitude(), markerPoint.getLongitude()));
			if (labelMarker != null) {
				labelMarker.setPosition(new LatLng(markerPoint.getLatitude(), markerPoint.getLongitude()));
			}
		}
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		if (this.heading != heading) {
			dirty = true;
		}
		this.heading = heading;
		if (added) {
			// Only the direction marker turns; the label's rotation depends on the target, not the
			// heading.
			marker.setRotation(heading);
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setLocation(double latitude, double longitude) {
		locationPixelY = TileMath.latitudeToPixelY(latitude);
		locationPixelX = TileMath.longitudeToPixelX(longitude);
		
		this.latitude = latitude;
		this.longitude = longitude;
	}

}
