/*
 * Serializable id and title of a tour category: title starts as an empty string and id as null,
 * and the four accessors just read or replace them.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;

public class TourCategory implements Serializable {
	private static final long serialVersionUID = -1255955441040700793L;
	private String id;
	private String title = "";
	
	public String getTitle() {
		return title;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getId() {
		return id;
	}
}
