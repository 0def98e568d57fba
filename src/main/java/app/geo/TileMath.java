/*
 * Converts between degrees and world pixel coordinates in the Web Mercator layout, where the world
 * at a zoom level is 256 << zoom pixels wide, and between pixel values at any zoom and at zoom 18.
 * It also measures distances in meters between geo points and between pixel positions.
 */
package app.geo;

import android.location.Location;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

public class TileMath {
    public static double tileXToLongitude(double cx, int zoom) {
        // At zoom 0 the world is 256 pixels wide, so a cx of 128 gives 0.5 * 360 - 180 = 0
        // degrees.
        return (cx / (256 << zoom)) * 360.0 - 180.0;
    }

    public static double tileYToLatitude(double cy, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2 * Math.PI * cy) / (256 << zoom))));
    }

    /**
     * Converts a coordinate given at zoom level z to its value at zoom level 18.
     *
     * @param d the coordinate to scale.
     * @param z the zoom level.
     */
    public static long scaleCoordinate(long d, int z) {
        if (z < 18) {
            // Each zoom step doubles coordinates: at zoom 16, d is shifted left by 2, so 100
            // becomes 400.
            return d << (18 - z);
        }
        return d >> (z - 18);
    }

    public static float distanceMeters(GAHGeoPoint p1, GAHGeoPoint p2) {
        float[] distance = new float[1];
        // A null point is measured as latitude 0, longitude 0 rather than failing.
        if (p1 == null) {
            p1 = new GAHGeoPoint(0.0, 0.0);
        }
        if (p2 == null) {
            p2 = new GAHGeoPoint(0.0, 0.0);
        }
        Location.distanceBetween(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), distance);
        return distance[0];
    }

    public static double pixelDistance(long xOneInPixels, long yOneInPixels, long xTwoInPixels, long yTwoInPixels) {
        return Math.sqrt(squaredPixelDistance(xOneInPixels, yOneInPixels, xTwoInPixels, yTwoInPixels))/2.21625816167022;
    }

    public static double squaredPixelDistance(long xOneInPixels, long yOneInPixels, long xTwoInPixels, long yTwoInPixels) {
        long xDiff = (xOneInPixels - xTwoInPixels);
        long yDiff = (yOneInPixels - yTwoInPixels);
        return xDiff * xDiff + yDiff * yDiff;
    }


    public static long latitudeToPixelY(double latitude) {
        int zoom = 18;
        return latitudeToTileY(latitude, zoom);
    }

    public static long latitudeToTileY(double latitude, int zoom) {
        // Inverse of tileYToLatitude; the floor keeps a point inside the pixel it falls in.
        return (long) Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * (256 << zoom));
    }

    public static long longitudeToPixelX(double longitude) {
        int zoom = 18;
        return longitudeToTileX(longitude, zoom);
    }

    public static long longitudeToTileX(double longitude, int zoom) {
        return (long) Math.floor((longitude + 180) / 360 * (256 << zoom));
    }

    /**
     * Reverses scaleCoordinate: at zoom 16 a value of 400 shifts right by 2 to 100, dropping any
     * low bits.
     */
    public static long unscaleCoordinate(long l, int z) {
        if (z < 18) {
            return l >> (18 - z);
        }
        return l << (z - 18);
    }
}
