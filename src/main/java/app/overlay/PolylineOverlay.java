/*
 * Draws a route through a list of geo points, either as a Path on a Canvas or as a polyline on a
 * map. addPoint grows the bounds and stores both coordinate forms. draw projects the world points
 * to screen and strokes them, and addToMap builds a map polyline from the LatLng list. The scale
 * given to addToMap is kept for widths set later by setPaint and previewSegment.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import app.geo.TileMath;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import maps.MapProxy;
import maps.model.Polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * worldPoints holds world pixel coordinates for canvas drawing, and points holds LatLng for the
 * map polyline. Both are filled together in addPoint, in the same order.
 */
public class PolylineOverlay extends Overlay
{
	private List<PointF> worldPoints;
	private List<LatLng> points;

	private Paint paint;
	private Polyline polyline;
	/**
	 * Stays 1.0 until addToMap; multiplies the paint's stroke width for map polylines.
	 */
	private float mapScale;
	
	public PolylineOverlay(Paint paint)
	{
		worldPoints = new ArrayList<PointF>();
		points = new ArrayList<LatLng>();
		this.paint = paint;
		this.mapScale = 1.0f;
	}
	
	public void draw(Canvas canvas,
                     long originX,
                     long originY,
                     int mapZoomLevel,
                     long viewOffsetX,
                     long viewOffsetY,
                     float mapScale)
	{
		if (worldPoints.size() == 0) return;
		Path path = new Path();
		boolean start = true;
		for (Iterator<PointF> i = worldPoints.iterator(); i.hasNext();)
		{
			PointF p = i.next();
			if (start)
			{
				// The first point starts the path and each later one adds a line to it, so a
				// single point gives no segment.
				path.moveTo(toScreenOffset(p.x, originX, mapZoomLevel) + viewOffsetX, toScreenOffset(p.y, originY, mapZoomLevel) + viewOffsetY);
				start = false;
			}
			else path.lineTo(toScreenOffset(p.x, originX, mapZoomLevel) + viewOffsetX, toScreenOffset(p.y, originY, mapZoomLevel) + viewOffsetY);
		}
		// The copy leaves the shared paint unchanged; a stroke of 4 at mapScale 2 is drawn 8 wide.
		Paint p = new Paint(paint);
		p.setStrokeWidth(paint.getStrokeWidth() * mapScale);
		canvas.drawPath(path, p);
	}
	
	public void addToMap(MapProxy aMap, float mapScale)
	{	
		if (aMap == null) return;
		this.mapScale = mapScale;
		PolylineOptions options = new PolylineOptions();
		for (LatLng i : points)
			options.add(i);
		// The polyline holds only the points present now; later addPoint calls do not reach it.
		polyline = aMap.addPolyline(options);
		polyline.setColor(paint.getColor());
		polyline.setWidth(paint.getStrokeWidth() * mapScale);
	}
	
	/**
	 * addPoint keeps the bounds in world pixels, so nothing is recomputed per zoom.
	 */
	protected void updateBounds(int mapZoomLevel) { }

	public void setLayer(int value)
	{
		super.setLayer(value);
		if (polyline != null)
		{
			polyline.setZIndex(value);
		}
	}
	
	public void addPoint(GAHGeoPoint point)
	{
		long worldX = TileMath.longitudeToPixelX(point.getLongitude());
		long worldY = TileMath.latitudeToPixelY(point.getLatitude());
		
		// A first point at (100, 50) gives (100, 50, 101, 51), so the box is non-empty from then
		// on; a second point at (90, 60) widens it to (90, 50, 101, 60).
		if (this.bounds.isEmpty()) this.bounds.set(worldX, worldY, worldX+1, worldY+1);

		if (worldX < this.bounds.left) this.bounds.left = worldX;
		if (worldY < this.bounds.top) this.bounds.top = worldY;
		if (worldX > this.bounds.right) this.bounds.right = worldX;
		if (worldY > this.bounds.bottom) this.bounds.bottom = worldY;

		this.worldPoints.add(new PointF(worldX, worldY));
		this.points.add(new LatLng(point.getLatitude(), point.getLongitude()));
	}
	
	protected long toScreenOffset(float coord, float origin, int mapZoomLevel)
    {
        // The float difference is cast to long, dropping the fraction, before unscaling for the
        // zoom.
        return TileMath.unscaleCoordinate((long)(coord - origin), mapZoomLevel);
    }

	// Draws a separate segment from the last point to the given one
	public void previewSegment(MapProxy aMap, GAHGeoPoint point)
	{
		if (aMap == null) return;
		if (this.points == null) return;

		double latB, lonB;
		float stroke;

		// Needs at least one stored point; the new polyline is not kept, so setPaint and setLayer
		// do not change it.
		int cnt = this.points.size();
		if (cnt == 0) return;
		LatLng lastPoint = this.points.get(cnt - 1);
		latB = point.getLatitude();
		lonB = point.getLongitude();
		stroke = paint.getStrokeWidth();
		PolylineOptions options = new PolylineOptions();
		options.add(lastPoint);
		options.add(new LatLng(latB, lonB));
		Polyline newPolyline = aMap.addPolyline(options);
		newPolyline.setColor(paint.getColor());
		newPolyline.setWidth(stroke * mapScale);
	}
	
	public void setPaint(Paint paint)
	{
		this.paint = paint;
		// Before addToMap only the paint is stored, and draw and later map calls pick it up.
		if (this.polyline != null)
		{
			this.polyline.setColor(paint.getColor());
			this.polyline.setWidth(paint.getStrokeWidth() * mapScale);
		}
	}
}
