/*
 * Stores values tagged with a geographic point and a radius, and returns the value nearest to a
 * query point among the entries whose square, in TileMath pixel coordinates, contains it. Each
 * point is converted to pixels once, when it is added. A priority entry beats nearer plain entries
 * through a fixed score offset.
 */
package app.calvevia;

import android.graphics.RectF;

import app.geo.TileMath;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.util.ArrayList;
import java.util.List;

public class GeoPointIndex<T> {

    private List<Entry> entries = new ArrayList<GeoPointIndex<T>.Entry>();

    public T findNearest(GAHGeoPoint point) {
        long px = TileMath.longitudeToPixelX(point.getLongitude());
        long py = TileMath.latitudeToPixelY(point.getLatitude());
        T nearest = null;
        double distance = Double.MAX_VALUE;
        for(Entry entry : entries) {
            if(entry.containsPoint(px, py)) {
                double newDistance = entry.squaredDistance(px, py);
                // Example: a priority entry at squared distance 50000 scores -50000 and beats a
                // plain entry at 10. Equal scores keep the earlier entry because the comparison is
                // strict.
                if(entry.isPriority()) newDistance += -100000;
                if(newDistance < distance) {
                    nearest = entry.getValue();
                    distance = newDistance;
                }
            }
        }
        // This is null when no entry's square contains the point, which includes an empty index.
        return nearest;
    }

    public List<T> getValues() {
        List<T> res = new ArrayList<T>();
        for(GeoPointIndex<T>.Entry entry : entries) res.add(entry.getValue());
        return res;
    }

    public void add(GAHGeoPoint point,  int radius, boolean priority, T value) {
        entries.add(new Entry(point, radius, priority, value));
    }

    public void remove(T value) {
        if(value == null) return;
        for(Entry entry : entries) {
            // Only the first entry equal to value is removed; returning at once means the loop
            // never continues over the changed list.
            if(value.equals(entry.getValue())) {
                entries.remove(entry);
                return;
            }
        }
    }

    private class Entry {

        private T value;
        private RectF bounds;
        private long mapX;
        private long mapY;
        private boolean priority;

        public Entry(GAHGeoPoint point, int radius, boolean priority, T value) {
            this.mapX = TileMath.longitudeToPixelX(point.getLongitude());
            this.mapY = TileMath.latitudeToPixelY(point.getLatitude());
            // The half side of the square is the radius times this factor, so radius 10 gives
            // about 22.16 pixels each way. A radius of 0 or less makes an empty RectF, whose
            // contains never matches.
            float squareRadius = radius * 2.216258f;
            bounds = new RectF(mapX - squareRadius, mapY - squareRadius,
                    mapX + squareRadius, mapY + squareRadius);
            this.value = value;
            this.priority = priority;
        }

        public boolean containsPoint(long pixelX, long pixelY) {
            return bounds.contains(pixelX, pixelY);
        }

        public T getValue() {
            return value;
        }

        public boolean isPriority() {
            return priority;
        }

        public double squaredDistance(long pixelX, long pixelY) {
            return (mapX - pixelX) * (mapX - pixelX) + (mapY - pixelY) * (mapY - pixelY);
        }

    }
}
