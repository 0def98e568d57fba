/*
 * Serializable id and caption of one tour picture; both start null and are read and replaced
 * through plain accessors.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;

public class TourPicture implements Serializable {
	private static final long serialVersionUID = 5220346208496839945L;
	private String id;
	private String caption;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
