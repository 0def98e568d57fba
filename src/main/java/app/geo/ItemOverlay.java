/*
 * Shows a tile map whose center is kept as world pixel coordinates at the current zoom, with group
 * overlays drawn over it and checked on taps. TileMath does each conversion between degrees, those
 * pixels and zoom-18 values. Drawing walks the items list first to last and tap handling walks it
 * last to first, so the last item acts as topmost.
 */
package app.geo;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import map.tiles.CompositeTileSource;
import map.tiles.MapView;

import app.overlay.GroupOverlay;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemOverlay extends MapView {

    private List<GroupOverlay> items = new ArrayList<>();
    
    public ItemOverlay(final CompositeTileSource source, final Handler handler, float densityScale) {
        super(source, handler, densityScale);
        /** Centers the map on the current location */
        GpsTracker gpsTracker = GuideAtHandApplication.getInstance().getRegistrableSingleton(GpsTracker.class);
        Location location = gpsTracker.getLocation();
        setCenter(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns the current center of the map
     * @return GAHGeoPoint with the lat/lon coordinates of the map's center
     */
    public GAHGeoPoint getCenter(){
        double lat = TileMath.tileYToLatitude(centerY, zoom);
        double lon = TileMath.tileXToLongitude(centerX, zoom);
        return new GAHGeoPoint(lat,lon);
    }

    /**
     * Keeps the caller's list itself, not a copy, so addItem appends into it and later changes by
     * the caller show on the next draw.
     */
    public void setItems(List<GroupOverlay> itemList){
        items = itemList;
    }

    public void setCenter(double lat, double lon) {
        long cx = TileMath.longitudeToTileX(lon, zoom);
        long cy = TileMath.latitudeToTileY(lat, zoom);
        super.setCenter(cx, cy);
    }

    @Override
    protected long getDrawDelay(Canvas canvas) {
        long ox = TileMath.scaleCoordinate(offsetX, zoom);
        long oy = TileMath.scaleCoordinate(offsetY, zoom);
        // Stays Long.MAX_VALUE when no overlay passes its filter, otherwise ends as the smallest
        // priority among the drawn overlays.
        long delay = Long.MAX_VALUE;

        for (final GroupOverlay itemOverlay : items) {
            // A null filter draws the overlay at every zoom; drawing in list order lets later
            // overlays paint over earlier ones.
            if ((itemOverlay.getLayerFilter() == null)
                    || itemOverlay.getLayerFilter().contains(zoom)) {
                itemOverlay.draw(canvas, ox, oy, zoom, 0, 0, drawScale);
                delay = Math.min(itemOverlay.getPriority(), delay);
            }
        }
        return delay;
    }

    @Override
    public void onTap(long tx, long ty) {
        // Hit test, topmost item first
        tx /= densityScale;
        ty /= densityScale;
        PointF pos = toScreenPoint(tx, ty);
        // The first layer whose hit bounds hold the point and whose hitTest accepts it ends the
        // loop, so layers beneath never get the tap.
        for (int i = items.size() - 1; i > -1; i--) {
            GroupOverlay layer = items.get(i);
            if (layer.getHitBounds(zoom).contains(pos.x, pos.y)) {
                if (layer.hitTest((long) pos.x, (long) pos.y, zoom)) {
                    return;
                }
            }
        }
    }

    @Override
    public void setZoom(int zoom) {
        // The geographic center is read at the old zoom before super.setZoom changes it, then
        // reapplied; otherwise the unchanged pixel center would point elsewhere, since going from
        // zoom 10 to 11 doubles every world pixel coordinate.
        double lat = TileMath.tileYToLatitude(centerY, this.zoom);
        double lon = TileMath.tileXToLongitude(centerX, this.zoom);
        super.setZoom(zoom);
        setCenter(lat, lon);
    }

    public PointF toScreenPoint(long x, long y) {
        // With drawScale 1 and width 800, an x of 400 is the view middle and maps to centerX; the
        // sum is then scaled to zoom 18.
        x /= drawScale; y /= drawScale;
        long tx = x - width / 2;
        long ty = y - height / 2;
        double cx = this.centerX + tx;
        double cy = centerY + ty;
        return new PointF(TileMath.scaleCoordinate((long) cx, zoom), TileMath.scaleCoordinate((long) cy, zoom));
    }

    public GAHGeoPoint toGeoPoint(long x, long y) {
        x /= drawScale;
        y /= drawScale;
        // Unlike toScreenPoint, the half-size here is in density-scaled pixels and the offset is
        // divided by densityScale afterward; e.g. width 400, densityScale 2 and x 400 at drawScale
        // 1 give offset 0.
        x -= (long) (width * densityScale / 2);
        y -= (long) (height * densityScale / 2);
        x /= densityScale;
        y /= densityScale;
        Log.i("XYtoGeoPoint", "dx: " + x);
        Log.i("XYtoGeoPoint", "dy: " + y);

        double cx = this.centerX + x;
        double cy = centerY + y;
        double longitude = TileMath.tileXToLongitude(cx, zoom);
        double latitude = TileMath.tileYToLatitude(cy, zoom);
        return new GAHGeoPoint(latitude, longitude);
    }

    /**
     * An existing name makes this a no-op; otherwise the new overlay is appended and so becomes
     * topmost for drawing and taps.
     */
    public void addItem(String itemName){
        for(GroupOverlay item: items){
            if(item.getName().equals(itemName)){
                return;
            }
        }
        GroupOverlay item = new GroupOverlay(itemName);
        items.add(item);
    }

    public GroupOverlay findItemByName(String itemName){
        for(GroupOverlay item: items){
            if(item.getName().equals(itemName)){
                return item;
            }
        }
        return null;
    }

}
