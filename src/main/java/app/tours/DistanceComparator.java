/*
 * Orders tours by how close they are to a fixed origin point given in pixel coordinates. TileMath
 * projects each tour's longitude and latitude to pixel coordinates and measures the squared
 * distance to the origin. Each result is stored by Tour, so during one sort each tour's distance
 * is computed once per comparator instance.
 */
package app.tours;

import hu.miraria.guideathand.tour_module.model.Tour;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geo.TileMath;

public class DistanceComparator implements Comparator<Tour> {

    /**
     * Keyed by the Tour object and never cleared, so it holds each compared tour for as long as
     * this comparator lives.
     */
    private Map<Tour, Double> distanceCache = new HashMap<Tour, Double>();
    private long originX;
    private long originY;

    public DistanceComparator(long originX, long originY) {
        this.originX = originX;
        this.originY = originY;
    }


    @Override
    public int compare(Tour tourA, Tour tourB) {
        double distanceA, distanceB;
        // A squared distance still orders correctly because squaring keeps the order of
        // non-negative distances.
        if (!distanceCache.containsKey(tourA)) {
            long xA = TileMath.longitudeToPixelX(tourA.getLongitude());
            long yA = TileMath.latitudeToPixelY(tourA.getLatitude());
            distanceA = TileMath.squaredPixelDistance(xA, yA, originX, originY);
            distanceCache.put(tourA, distanceA);
        } else {
            distanceA = distanceCache.get(tourA);
        }

        if (!distanceCache.containsKey(tourB)) {
            long xB = TileMath.longitudeToPixelX(tourB.getLongitude());
            long yB = TileMath.latitudeToPixelY(tourB.getLatitude());
            distanceB = TileMath.squaredPixelDistance(xB, yB, originX, originY);
            distanceCache.put(tourB, distanceB);
        } else {
            distanceB = distanceCache.get(tourB);
        }

        // Sorts ascending, nearest first: with distances 4 and 9, A gets -1 and comes before B.
        return (distanceA == distanceB) ? 0 : (distanceA > distanceB) ? 1 : -1;
    }
}
