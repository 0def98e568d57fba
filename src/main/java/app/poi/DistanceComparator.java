package app.poi;

import app.geo.TileMath;

import hu.miraria.guideathand.poi_module.model.ExtraPOI;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * comparator class for sorting POIs based on their display priority and actual distance
 * from current location.
 */
public class DistanceComparator implements Comparator<ExtraPOI> {
    /** cache of the computed distances per POI */
    private Map<ExtraPOI, Double> distanceCache = new HashMap<>();
    /** first origin coordinate, compared with the POI's pixel X */
    private long originX;
    /** second origin coordinate, compared with the POI's pixel Y */
    private long originY;
    /**
     * creates a comparator for sorting POIs based on their display priority and actual distance
     * from current location.
     * @param originX first origin coordinate
     * @param originY second origin coordinate
     */
    public DistanceComparator(final long originX, final long originY){
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    public int compare(ExtraPOI lhs, ExtraPOI rhs) {
        double lDist, rDist;

        if(!distanceCache.containsKey(lhs)){
            final long leftX = TileMath.longitudeToPixelX(lhs.getCoordinate().getLongitude());
            final long leftY = TileMath.latitudeToPixelY(lhs.getCoordinate().getLatitude());
            distanceCache.put(lhs, TileMath.squaredPixelDistance(leftX, leftY, originX, originY));
        }
        lDist = distanceCache.get(lhs);
        if(lhs.getPriority() < 3){
            // if not important enough, do not count distance
            lDist = -1;
        }

        if(!distanceCache.containsKey(rhs)){
            final long rightX = TileMath.longitudeToPixelX(rhs.getCoordinate().getLongitude());
            final long rightY = TileMath.latitudeToPixelY(rhs.getCoordinate().getLatitude());
            distanceCache.put(rhs, TileMath.squaredPixelDistance(rightX, rightY, originX, originY));
        }
        rDist = distanceCache.get(rhs);
        if(rhs.getPriority() < 3){
            // if not important enough, do not count distance
            rDist = -1;
        }

        if(lDist == rDist){
            return 0;
        } else if(lDist > rDist){
            return 1;
        } else {
            return -1;
        }
    }
}
