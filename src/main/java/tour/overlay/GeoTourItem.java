/*
 * Copies a placemark's position, radius, rank and flags into a map item, forwards state changes to
 * an optional TourMarkerOverlay and restyles the PolylineOverlay objects linked to it. Callers
 * link polylines with putOverlay and later pass a level to updateOverlays; levels 1 and 2 take
 * their color from the tour, falling back to an AppSettings paint when the tour color is empty.
 * The marker may be null, so each call on it is guarded.
 */
package tour.overlay;

import android.location.Location;

import app.overlay.PolylineOverlay;
import app.settings.AppSettings;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;

import java.util.HashMap;
import java.util.Map;

/**
 * Item representing a geographical point, controlling the state of its marker and the style of
 * its related polylines
 */
public class GeoTourItem extends TourItem {

    private GAHGeoPoint geoPoint;
    private int radius;
    private Tour tour;
    private TourMarkerOverlay marker;
    private boolean active = false;
    private boolean highlighted = false;
    private boolean secondaryVisible = false;
    private boolean bounded = false;
    /**
     * Keyed by item identity, since TourItem does not override equals or hashCode.
     */
    private Map<TourItem, PolylineOverlay> overlays = new HashMap<>();
    private AppSettings resources;
    private int rank;
    private boolean locked = false;
    private Location gpsLocation;

    public GeoTourItem(TourPlacemark placemark, TourMarkerOverlay marker, String description, AppSettings resources,
                       Tour tour) {
        super(placemark.getName(), description);
        this.tour = tour;
        this.marker = marker;
        // Fields are remapped from the placemark: radius from radius, rank from dbKey, bounded from
        // onlyForRoute and locked from background.
        this.radius = placemark.getRadius();
        this.geoPoint = placemark.getCoordinate();
        this.bounded = placemark.isOnlyForRoute();
        this.resources = resources;
        this.rank = placemark.getDbKey();
        this.locked = placemark.isBackground();
        // A null marker leaves the item without any map marker; every later marker call checks for
        // this.
        if (marker != null) {
            this.marker.setPoint(placemark.getCoordinate());
        }
        this.gpsLocation = new Location("gps");
        this.gpsLocation.setLatitude(placemark.getCoordinate().getLatitude());
        this.gpsLocation.setLongitude(placemark.getCoordinate().getLongitude());
    }

    public GAHGeoPoint getGeoPoint() {
        return geoPoint;
    }


    public int getRank() {
        return rank;
    }

    public int getRadius() {
        return radius;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isShown() {
        return secondaryVisible || active;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isBounded() {
        return bounded;
    }

    /**
     * Being active is shown on the marker as its highlighted, blinking state, not its selected
     * state.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (this.marker != null) {
            this.marker.setHighlighted(active);
        }
    }

    public void setSecondaryVisible(boolean activeSecondary) {
        this.secondaryVisible = activeSecondary;
        if (this.marker != null) {
            this.marker.setSecondaryActive(activeSecondary);
        }
    }

    /**
     * Only stores the flag; unlike setActive, nothing is passed to the marker.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setCallback(TourMarkerOverlay.TapListener callback) {
        if (this.marker != null) {
            this.marker.setCallback(callback);
        }
    }

    /**
     * No state is kept here, so isActive and isShown do not reflect selection.
     */
    public void setSelected(boolean active) {
        if (this.marker != null) {
            this.marker.setSelected(active);
        }
    }

    /**
     * Relates the polyline to the given item, or to a placeholder item when it is null
     */
    public void putOverlay(TourItem item, PolylineOverlay poly) {
        // A fresh placeholder is made on every call, so two null items add two separate entries,
        // and only the all-polylines branch of updateOverlays can reach them.
        if (item == null) {
            item = new TourItem("place_holder", "place_holder");
        }
        overlays.put(item, poly);
    }

    /**
     * Updates the style of the polyline related to the given item, or of all related polylines
     * when the item has none
     */
    public void updateOverlays(TourItem current, int highlighted) {
        if (overlays.isEmpty()) {
            return;
        }
        // An item with no polyline here, null included, falls through to restyling every linked
        // polyline.
        if(!overlays.containsKey(current)) {
            current = null;
        }
        if (current == null) {
            for (PolylineOverlay po : overlays.values()) {
                // Level 1 uses the highlighted route color and level 2 the finished one; any other
                // level keeps the current paint and only moves the layer.
                if (highlighted == 1) {
                    po.setPaint("".equals(tour.getHighlightedRouteColor()) ? resources.blackPaint : resources.createPaintFromColor(tour.getHighlightedRouteColor()));
                }
                if (highlighted == 2) {
                    po.setPaint("".equals(tour.getFinishedRouteColor()) ? resources.darkGreenPaint : resources.createPaintFromColor(tour.getFinishedRouteColor()));
                }
                // The level doubles as the draw layer, so updateOverlays(other, 2) with an
                // unlinked item gives every polyline the finished paint on layer 2.
                po.setLayer(highlighted);
            }
        } else {
            PolylineOverlay po = overlays.get(current);
            if (highlighted == 1) {
                po.setPaint("".equals(tour.getHighlightedRouteColor()) ? resources.blackPaint : resources.createPaintFromColor(tour.getHighlightedRouteColor()));
            }
            if (highlighted == 2) {
                po.setPaint("".equals(tour.getFinishedRouteColor()) ? resources.darkGreenPaint : resources.createPaintFromColor(tour.getFinishedRouteColor()));
            }
            po.setLayer(highlighted);
        }
    }
}
