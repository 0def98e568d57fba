/*
 * Serializable holder for a tour's route data, pairing a base path and a name with a list of
 * TourPath routes and a list of map ids. Both lists start empty and have no setters, so they are
 * filled through the lists their getters return.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourData implements Serializable {
	private static final long serialVersionUID = 6789639606330463413L;
	private String basePath;
	private String name;
	private List<TourPath> paths = new ArrayList<TourPath>();
	private List<String> mapIds = new ArrayList<String>();
	
	public String getBasePath() {
		return basePath;
	}
	
	public List<String> getMapIds() {
		return mapIds;
	}

	public List<TourPath> getPaths() {
		return paths;
	}
	
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
