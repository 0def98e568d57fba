/*
 * Shows one geo point as an icon, either painted onto a Canvas by draw or placed as a marker
 * through addToMap. setPoint converts the point once into a LatLng and world pixel coordinates.
 * draw turns those into screen offsets from the given origin and centres the icon there, while
 * updateBounds builds a box of half the icon size around the same point. A Handler-driven tick
 * calls onTick once a second between startTicking and stopTicking.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import app.geo.TileMath;
import images.CachedBitmap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import maps.MapProxy;
import maps.model.BitmapDescriptorFactory;
import maps.model.MapMarker;

public class MarkerOverlay extends Overlay
{
	protected CachedBitmap icon;
	protected GAHGeoPoint point;
	protected LatLng position;
	protected MapMarker marker;
    protected BitmapDescriptor iconDescriptor;
    protected MapProxy map;
    protected Paint paint;
    protected long worldX;
    protected long worldY;
	/**
	 * Half the icon's pixel size, used to centre it on its point; 20 each when no icon is given.
	 */
	protected int halfWidth;
	protected int halfHeight;
	protected Handler handler;
	protected boolean added;
    /**
     * scaledIcon is derived from scaledSource, and a reference comparison of the two detects a
     * replaced icon.
     */
    protected CachedBitmap scaledIcon;
    private CachedBitmap scaledSource;
    protected BitmapDescriptor cachedDescriptor;

    public MarkerOverlay(GAHGeoPoint point, CachedBitmap icon)
    {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        
        if (icon != null)
        {
            this.halfWidth = icon.getWidth() / 2;
            this.halfHeight = icon.getHeight() / 2;
            this.icon = icon;
        }
        else
        {
            this.halfWidth = 20;
            this.halfHeight = 20;
        }
        this.setPoint(point);
        this.added = false;
    }
	
	public void draw(Canvas canvas, 
					 long originX, long originY,
					 int mapZoomLevel,
					 long viewOffsetX, long viewOffsetY,
					 float mapScale)
    {
        // Without an icon, draw and addToMap do nothing, though bounds still use the 20-pixel
        // fallback.
        if (this.icon == null) {
            return;
        }
		
		try
		{
            long viewX = this.toScreenOffset(this.worldX, originX, mapZoomLevel) + viewOffsetX;
            long viewY = this.toScreenOffset(this.worldY, originY, mapZoomLevel) + viewOffsetY;

			// The scaled copy is made for the first mapScale seen and reused until the icon is
			// replaced (a blink or a selection swaps it).
			if (scaledIcon == null || scaledSource != icon) {
				scaledIcon = icon.scaled(1.0f / mapScale);
				scaledSource = icon;
			}
            scaledIcon.draw(canvas, viewX - this.halfWidth, viewY - this.halfHeight, paint);

		}
		catch(Exception e) { Log.e(this.getClass().getName(), "draw error!", e); }
    }

	public void addToMap(MapProxy aMap, float mapScale)
    {
        if (aMap == null) {
            return;
        } else if (icon == null) {
            return;
        }
        iconDescriptor = BitmapDescriptorFactory.fromBitmap(this.icon.getBitmap());
        // Anchor (0.5, 0.5) centres the icon as draw does, and the layer becomes the marker's
        // z-index; the tag lets a marker event lead back to this overlay.
        marker = aMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f).icon(iconDescriptor).zIndex(getLayer()));
		marker.setTag(this);
        added = true;
    }
    
    protected void updateBounds(int mapZoomLevel)
    {
        // Half sizes are converted to world units at this zoom, giving a box centred on the point.
        long offsetX = TileMath.scaleCoordinate(this.halfWidth, mapZoomLevel);
        long offsetY = TileMath.scaleCoordinate(this.halfHeight, mapZoomLevel);
        this.bounds = new RectF(this.worldX - offsetX, this.worldY - offsetY, this.worldX + offsetX, this.worldY + offsetY);
    }
	
	protected void onTick() { };
	
	protected void startTicking()
	{
		// handler must be set before this call. The first tick runs as soon as the handler
		// processes it, then the runnable reposts itself every 1000 ms until stopTicking.
		handler.post(new Runnable()
										{
											public void run()
											{
												onTick();
												handler.postDelayed(this, 1000);
											}
										});
	}
	
	protected void stopTicking()
	{
		// Passing null removes every pending callback and message on this handler, not just the
		// tick.
		handler.removeCallbacksAndMessages(null);
	}

    public boolean hitsOrigin()
    {
        // MarkerOverlay does not override hitTest, so this is false unless a subclass does.
        return this.hitTest(0, 0, 0);
    }

	protected long toScreenOffset(long coord, long origin, int mapZoomLevel)
    {
        return TileMath.unscaleCoordinate(coord - origin, mapZoomLevel);
    }
    
    public void setPoint(GAHGeoPoint point)
    {
        this.position = new LatLng(point.getLatitude(), point.getLongitude());
        this.point = point;
        this.worldX = TileMath.longitudeToPixelX(point.getLongitude());
        this.worldY = TileMath.latitudeToPixelY(point.getLatitude());
        this.invalidateCache();
    }	
}
