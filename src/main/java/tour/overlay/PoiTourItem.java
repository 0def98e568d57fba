package tour.overlay;

import app.poilayer.PoiItem;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;

/**
 * Tour item bound to a POI and its map layer
 */
public class PoiTourItem extends TourItem {

    private PoiItem poiLayer;
    private POI poi;
    private boolean active = false;
    private boolean visible = false;

    public PoiTourItem(TourPlacemark placemark, POI poi, PoiItem poiItem, String description) {
        super(placemark.getName(), description);
        this.poi = poi;
        this.poiLayer = poiItem;
        // active comes from isStationary and visible from isAutoOpen. Both are fixed at
        // construction.
        this.active = placemark.isStationary();
        this.visible = placemark.isAutoOpen();
    }

    public POI getPoi() {
        return poi;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Sets the active state of the POI layer on the map
     */
    public void setMapActive(boolean active) {
        poiLayer.setActive(active);
    }

    /**
     * Sets visibility on map
     */
    public void setMapVisible(boolean visible) {
        poiLayer.setVisible(visible);
    }
}
