/*
 * Draws one extra POI as a map marker whose icon is built from its category image, with the
 * recommended and events badges drawn over it. Built icons go into a static cache that all markers
 * share, keyed by category and flags. draw rebuilds the icon only when the zoom differs from the
 * last one it was built for, and setSelectedState clears that zoom to force a rebuild. addToMap
 * builds an icon without zoom scaling and scales it by screen density instead. Passive state comes
 * from the POI's opening hours at construction and is not changed later.
 */
package hu.miraria.guideathand.map_module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import images.CachedBitmap;
import app.marker.PoiMarker;
import app.overlay.MarkerOverlay;
import app.settings.AppSettings;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;

import java.util.HashMap;
import java.util.Map;

import maps.MapProxy;

/**
 * Layer for a single extra POI on the map.
 */
public class ExtraPOILayer extends MarkerOverlay implements PoiMarker {
	
	/**
	 * Pairs a built icon with the zoom it was scaled for, so a cached entry found for another zoom
	 * is rebuilt rather than reused.
	 */
	private static class CachedIcon {
		public CachedBitmap icon;
		public int zoom;
	}
	
	
	/**
	 * Invoked when the marker is tapped.
	 */
	public interface ExtraPOITapListener {
		void onTap();
	}
	
	
	/**
	 * Shared by every layer, and the key leaves out zoom, so each flag combination keeps only its
	 * most recently scaled icon.
	 */
	private static Map<String, CachedIcon> iconCache = new HashMap<String, CachedIcon>();
	
	
	private ExtraPOI poi;
	
	private boolean selected;
	
	private boolean passive = false;
	
	private boolean visited = false;
	
	/**
	 * Zoom the current icon was built for; it starts at 0 and setSelectedState puts it back to 0.
	 */
	private int zoomLevel = 0;
	
	private ExtraPOITapListener touchListener;
	
    
    
    private static CachedBitmap getCachedIcon(
    		int category, 
    		int zoomLevel, 
    		boolean recommended,
    		boolean events,
    		boolean passive, boolean closed) {
    	
    	// For example, category 7 that is recommended, with no events, not passive and not closed
    	// gives the key "7-1-0-0-0".
    	final String cacheId = new StringBuilder()
    			.append(category).append('-')
    			.append(recommended ? "1" : "0").append('-')
    			.append(events ? "1" : "0").append('-')
    			.append(passive ? "1" : "0").append('-')
    			.append(closed ? "1" : "0").toString();
    			
    	CachedIcon icon = iconCache.get(cacheId);
    	if (icon == null || icon.zoom != zoomLevel) {
    		float size = 1.0f;
    		// A negative zoom (addToMap passes -1) leaves size at 1 and skips the scaling below.
    		if (zoomLevel >= 0) {
    			if (zoomLevel < 18) {
    				// For zoom 15 the size is 1/(18-15) = 1/3, then multiplied by density; at 18
    				// and above only density applies.
    				size *= (1.0f / (18 - zoomLevel));
    			}
    			
    			size *= ViewUtils.getDensityScale(null);
    		}
    		
    		icon = new CachedIcon();
	    	Bitmap img = Bitmap.createBitmap(35, 35, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(img);
	        AppSettings settings = GuideAtHandApplication.getInstance().getSettings();
			Paint paint = new Paint();
	        try {
	        	//get POI icon images from category
	        	
	        	final CachedBitmap poiIcon;
	        	// Closed is checked first, so a closed POI gets the closed icon even when passive
	        	// is also set.
	        	if (closed) {
	        		poiIcon = settings.getClosedCategoryIcon(category);
	        	} else if (passive) {
	        		poiIcon = settings.getInvertedCategoryIcon(category);
	        	} else {
	        		poiIcon = settings.getCategoryPin(category);
	        	}
	        	
	        	poiIcon.draw(canvas, 0, 0, paint);
	        } catch (Exception e) {
	        	Log.e("getExtraPOIIconImage", "Cannot get icon for category: " + category, e);
	        }
	        
	        if (recommended) {
	        	AppSettings.recommendedIcon.draw(canvas, 0, 0, paint);
	        }
	        
	        if (events) {
	        	AppSettings.eventsIcon.draw(canvas, 0, 0, paint);
	        }
	    
	        icon.icon = new CachedBitmap(img);
	        
        	if (zoomLevel >= 0) {
        		icon.icon = icon.icon.scale(size);
        	}
	        
	        icon.zoom = zoomLevel;
	    	iconCache.put(cacheId, icon);
    	}
    	
    	return icon.icon;
    }
	
	
	
	public ExtraPOILayer(ExtraPOI poi, AppSettings settings) {
		super(poi.getCoordinate(), settings.getCategoryPin(poi.getMainCategory()));
		
		this.poi = poi;
		// Stays fixed for the marker's lifetime, because it is only set here.
		this.passive = !poi.isOpenNow(); // a POI marker is passive if the POI is not open at the moment
	}
	
	@Override
	public void setHighlighted(boolean highlighted) {
		// nothing to do here
	}
	
	@Override
	public void setSelected(boolean selected) {
		setSelectedState(selected);
	}
	
	
	@Override
	public boolean isPassive() {
		return passive;
	}
	
	@Override
	public boolean isVisited() {
		return visited;
	}
	
	@Override
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	
	@Override
	public void draw(Canvas canvas, long originX, long originY, int zoom, long viewOffsetX, long viewOffsetY, float mapScale) {
		if (zoom != zoomLevel) {
			this.zoomLevel = zoom;
			
			int category = poi.getMainCategory();
			boolean isRecommended = poi.getPriority() == 1;
			boolean hasEvents = poi.getPois().size() > 0;
			
			// Selection is passed as the passive flag, so a selected open POI shows the inverted
			// icon. A passive POI is passed as closed and gets the closed icon.
			this.icon = getCachedIcon(category, zoom, isRecommended, hasEvents, passive || selected, passive);
		}
		
		super.draw(canvas, originX, originY, zoom, viewOffsetX, viewOffsetY, mapScale);
	}
	
	
	@Override
	public boolean hitTest(long mapX, long mapY, int zoom) {
		// Reports a hit whenever a listener is set, without checking the coordinates.
		if (touchListener != null) {
			touchListener.onTap();
			return true;
		}
		
		return false; 
	}
	
	
	@Override
	public boolean hitsOrigin() {
		return hitTest(0, 0, 0);
	}
	
	
	@Override
	public ExtraPOI getPoi() {
		return poi;
	}
	
	public void setSelectedState(boolean selected) {
		// A passive marker ignores selection changes.
		if (passive) return;
		
		this.selected = selected;
		
		// Forces draw to rebuild the icon with the new selection, unless the next draw is also at
		// zoom 0.
		zoomLevel = 0;
	}
	
	//Sets a listener that is invoked when the user taps on the marker
    public void setTouchListener(ExtraPOITapListener listener) {
    	this.touchListener = listener;
    }
    
    @Override
    public void addToMap(MapProxy proxy, float density) {
    	if (proxy == null) return;
    	
    	int	category	 = poi.getMainCategory();
        boolean isRecommended = poi.getPriority() == 1;
        boolean hasEvents 	 = poi.getPois().size() > 0;
        
        // Uses zoom -1 so no zoom scaling is applied, then scales the result by the density that
        // was passed in.
        this.icon = getCachedIcon(category, -1, isRecommended, hasEvents, passive || selected, passive);
        this.icon = this.icon.scale(density);
        
    	super.addToMap(proxy, density);
    }
	
}
