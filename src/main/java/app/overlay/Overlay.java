/*
 * Base for map overlays: subclasses supply draw, addToMap and updateBounds, and may override
 * hitTest, getPriority and setLayer. getBounds caches the protected bounds per zoom level and
 * recomputes through updateBounds when the zoom differs from cachedZoom; invalidateCache resets
 * cachedZoom to 0.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.geo.TileMath;
import app.settings.AppSettings;
import maps.MapProxy;

public abstract class Overlay
{
    protected RectF bounds;
	private int cachedZoom;
    private int layer;
	
    public Overlay()
    {
        this.bounds = new RectF();
        this.cachedZoom = 0;
        this.layer = 0;
    }
	
	/**
	 * Long.MAX_VALUE is what a subclass reports when it sets no priority.
	 */
	public long getPriority() { return Long.MAX_VALUE; }
	
	public abstract void draw(Canvas canvas, 
							  long originX, long originY,
							  int mapZoomLevel,
							  long viewOffsetX, long viewOffsetY,
							  float mapScale);
    
    public int getLayer()
    {
        return this.layer;
    }
    
    public void setLayer(int value)
    {
        this.layer = value;
    }	

	// Bounds enlarged by a density-scaled touch margin
	public RectF getHitBounds(int mapZoomLevel)
	{
		RectF aBounds = getBounds(mapZoomLevel);
		long extra = (long)(TileMath.scaleCoordinate(20, mapZoomLevel) * AppSettings.screenDensity);
		// The margin goes on a new RectF, so the cached bounds stay unchanged.
		aBounds = new RectF(aBounds.left - extra, aBounds.top - extra, aBounds.right + extra,  aBounds.bottom + extra);
		return aBounds;
	}
    
    // Bounds are recomputed only when the zoom level differs from the cached one
    public RectF getBounds(int mapZoomLevel)
    {
        RectF aBounds;
		// Right after invalidateCache, a call at zoom 0 matches cachedZoom and returns the stored
		// bounds without recomputing.
		if (cachedZoom == mapZoomLevel) aBounds = this.bounds;
        else
        {
            updateBounds(mapZoomLevel);
            cachedZoom = mapZoomLevel;
            aBounds = this.bounds;
        }
        return aBounds;
    }

    protected abstract void updateBounds(int mapZoomLevel);
    
    public boolean hitTest(long viewX, long viewY, int mapZoomLevel)
    {
		return false;
    }
	
	protected void invalidateCache() { cachedZoom = 0; }
	
	public abstract void addToMap(MapProxy aMap, float mapScale);
}
