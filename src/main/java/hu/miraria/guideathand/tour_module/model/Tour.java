/*
 * Holds the descriptive and display settings of one tour as a serializable bean: texts,
 * coordinates, picture, map and category lists, route colours, a zoom limit, a content package
 * number and an optional TourData with the route itself. Every method is a plain getter or setter
 * except isRouteInvisible, which turns the stored int into a boolean. The lists have no setters
 * and are filled by changing the lists their getters return.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tour implements Serializable {
	/**
	 * Fixed stream id for Java serialization; changing it makes instances serialized under the old
	 * value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3424361034721736528L;
	private String id;
	/**
	 * Text fields start as empty strings, so their getters give "" rather than null until set; id
	 * and preferedMap have no initializer and start null.
	 */
	private String title = "";
	private String logo = "";
	private String avgTime = "";
	private String length = "";
	private String shortDescription = "";
	private String longDescription = "";
	private double longitude;
	private double latitude;
	/**
	 * The lists are created here and have no setters: callers add items through the getters, which
	 * hand out these same list objects, so a caller's changes show in the tour.
	 */
	private List<TourPicture> pictures = new ArrayList<TourPicture>();
	private List<String> maps = new ArrayList<String>();
	private String preferedMap;
	private List<String> categories = new ArrayList<String>();
	
	/**
	 * Kept as an int; isRouteInvisible reads any value above zero as true, so 1 or 5 give true
	 * while 0 or -1 give false.
	 */
	private int routeInvisible = 0;
	private String routeColor = "";
	private String highlightedRouteColor = "";
	private String finishedRouteColor = "";
	
	private String trackColor = "";
	private String nextPointColor = "";
	private String nextPointLineColor = "";
	private int maxZoom = 0;
	
	private int contentPackage;
	/**
	 * Stays null until setData is called, so callers of getData must handle null.
	 */
	private TourData data = null;
	
	public void setHighlightedRouteColor(String highlightedRouteColor) {
		this.highlightedRouteColor = highlightedRouteColor;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLength(String length) {
		this.length = length;
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}
	
	public void setNextPointColor(String nextPointColor) {
		this.nextPointColor = nextPointColor;
	}
	
	public void setNextPointLineColor(String nextPointLineColor) {
		this.nextPointLineColor = nextPointLineColor;
	}
	
	public void setPreferedMap(String preferedMap) {
		this.preferedMap = preferedMap;
	}
	
	public void setRouteColor(String routeColor) {
		this.routeColor = routeColor;
	}
	
	public void setRouteInvisible(int routeInvisible) {
		this.routeInvisible = routeInvisible;
	}
	
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTrackColor(String trackColor) {
		this.trackColor = trackColor;
	}
	
	public String getAvgTime() {
		return avgTime;
	}
	
	public List<String> getCategories() {
		return categories;
	}
	
	public int getContentPackage() {
		return contentPackage;
	}
	
	public TourData getData() {
		return data;
	}
	
	public String getFinishedRouteColor() {
		return finishedRouteColor;
	}
	
	public String getHighlightedRouteColor() {
		return highlightedRouteColor;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLength() {
		return length;
	}
	
	public String getLogo() {
		return logo;
	}
	
	public String getLongDescription() {
		return longDescription;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public List<String> getMaps() {
		return maps;
	}
	
	public int getMaxZoom() {
		return maxZoom;
	}
	
	public String getNextPointColor() {
		return nextPointColor;
	}
	
	public String getNextPointLineColor() {
		return nextPointLineColor;
	}
	
	public List<TourPicture> getPictures() {
		return pictures;
	}
	
	public String getPreferedMap() {
		return preferedMap;
	}
	
	public String getRouteColor() {
		return routeColor;
	}
	
	public String getShortDescription() {
		return shortDescription;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTrackColor() {
		return trackColor;
	}
	
	public boolean isRouteInvisible() {
		return routeInvisible > 0;
	}
	
	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}
	
	public void setContentPackage(int contentPackage) {
		this.contentPackage = contentPackage;
	}
	
	public void setData(TourData data) {
		this.data = data;
	}
	
	public void setFinishedRouteColor(String finishedRouteColor) {
		this.finishedRouteColor = finishedRouteColor;
	}
}
