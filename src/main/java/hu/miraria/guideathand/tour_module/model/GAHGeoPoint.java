/*
 * Holds one geographic position as three doubles that are set once by a constructor and then only
 * read back, and it can be serialized.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;

import android.location.Location;

/**
 * A point on the map: latitude and longitude in degrees, altitude in metres.
 */
public class GAHGeoPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;
	private double altitude;

	public GAHGeoPoint(double latitude, double longitude) {
		// Without an altitude, the point is placed at 0 metres.
		this(latitude, longitude, 0);
	}

	public GAHGeoPoint(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public GAHGeoPoint(Location location) {
		// Copies the fix's latitude, longitude and altitude; a null location throws
		// NullPointerException.
		this(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
