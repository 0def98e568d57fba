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
    private boolean stationary = false;
    private boolean autoOpen = false;

    public PoiTourItem(TourPlacemark placemark, POI poi, PoiItem poiItem, String description) {
        super(placemark.getName(), description);
        this.poi = poi;
        this.poiLayer = poiItem;
        // Both are fixed at construction.
        this.stationary = placemark.isStationary();
        this.autoOpen = placemark.isAutoOpen();
    }

    public POI getPoi() {
        return poi;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public boolean isStationary() {
        return stationary;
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
