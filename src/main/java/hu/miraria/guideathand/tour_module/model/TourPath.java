/*
 * Serializable named route whose ordered TourPlacemark list starts empty and, lacking a setter, is
 * filled through the list getPlacemarks returns.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourPath implements Serializable {
	private static final long serialVersionUID = 1117561761411490919L;
	private String name;
	private List<TourPlacemark> placemarks = new ArrayList<TourPlacemark>();
	
	public List<TourPlacemark> getPlacemarks() {
		return placemarks;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
