package app.geo;

import android.location.Location;
import android.view.View;

import app.overlay.GroupOverlay;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/**
 * Operations a map view offers to its callers: touch handling, repainting, lifecycle forwarding,
 * overlay lookup, centering, zooming and turning screen points into geographic points.
 */
public interface MapController {

    void setTouchEnabled(boolean enabled);

    //region Refresh/repaint methods

    void refresh();

    void invalidateMap();

    //endregion

    //region Surface-related methods

    public void onResume();

    public void onPause();

    //endregion

    //region Overlay items

    public void setMaxZoom(final int zoom);

    public GroupOverlay findItem(String name);

    GroupOverlay findItemByName(final String name);

    //endregion

    //region Map manipulating methods

    public void setCenter(double lat, double lon);

    /**
     * Sets the center of the map to the position of the provided Location.
     */
    boolean centerOnLocation(Location location);

    public int getZoomLevel();

    public void setZoomLevel(int zoomLvl);

    public void zoomIn();

    public void zoomOut();

    public GAHGeoPoint getMapCenter();

    public void setOnTouchListener(final View.OnTouchListener listener);

    //endregion

    GAHGeoPoint toGeoPoint(long x, long y);

    //region Other useful methods

    public void dispose();

    //endregion

}
