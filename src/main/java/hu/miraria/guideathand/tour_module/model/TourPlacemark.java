/*
 * Serializable description of one placemark on a tour path: name, GAHGeoPoint coordinate, an int
 * type, a radius, four flags, two int keys and a string map of extra values. Every method is a
 * plain getter or setter.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;
import java.util.Map;

public class TourPlacemark implements Serializable {
	private static final long serialVersionUID = -6678038953002514882L;
	/**
	 * Five distinct int codes, 1 to 5; nothing in this class checks type against them.
	 */
	public static final int NAVI_SHOW_POI = 1;
	public static final int NAVI_WAIT_POS = 2;
	public static final int NAVI_PLAY_VOICE = 3;
	public static final int NAVI_MULTI_SELECT = 4;
	public static final int NAVI_PAUSE = 5;
	
	private String name;
	private GAHGeoPoint coordinate;
	/**
	 * Starts at 0, which equals none of the NAVI_ codes, until setType runs.
	 */
	private int type = 0;
	private int radius;
	private boolean autoOpen = false;
	private boolean onlyForRoute = false;
	private boolean background = false;
	private boolean stationary = false;
	private int dbKey;
	private int mediaId;
	/**
	 * Null until setExtended, which stores the given map object itself, so later changes to that
	 * map show through getExtended.
	 */
	private Map<String, String> extended;
	
	public GAHGeoPoint getCoordinate() {
		return coordinate;
	}
	
	public int getDbKey() {
		return dbKey;
	}
	
	public Map<String, String> getExtended() {
		return extended;
	}
	
	public int getMediaId() {
		return mediaId;
	}
	
	public int getRadius() {
		return radius;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean isAutoOpen() {
		return autoOpen;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isBackground() {
		return background;
	}
	
	public boolean isOnlyForRoute() {
		return onlyForRoute;
	}
	
	public boolean isStationary() {
		return stationary;
	}
	
	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}
	
	public void setBackground(boolean background) {
		this.background = background;
	}
	
	public void setCoordinate(GAHGeoPoint coordinate) {
		this.coordinate = coordinate;
	}
	
	public void setDbKey(int dbKey) {
		this.dbKey = dbKey;
	}
	
	public void setExtended(Map<String, String> extended) {
		this.extended = extended;
	}
	
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOnlyForRoute(boolean onlyForRoute) {
		this.onlyForRoute = onlyForRoute;
	}
	
	public void setRadius(int radius) {
		this.radius = radius;
	}
	
	public void setStationary(boolean stationary) {
		this.stationary = stationary;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
