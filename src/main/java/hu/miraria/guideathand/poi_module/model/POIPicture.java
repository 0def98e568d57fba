/*
 * A picture or video entry with a numeric id. The string constructor accepts either a plain
 * integer or a string whose text from index 16 on is a number; the latter is shifted by largeId,
 * so both kinds share one int space. getName turns the id back into a file name.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

public class POIPicture implements Serializable {
	private static final long serialVersionUID = -4039499938463423843L;
	
	/**
	 * Ids at or above this value come from the suffix form and are named "detail_category_" plus
	 * the offset.
	 */
	private static final int largeId = 1000000000;
	private int id;
	private String description;
	private String video;
	private String path = null;
	
	public POIPicture() {
	}
	public POIPicture(String id, String description, String video) {
		try {
			this.id = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			try {
				// Takes the number after the first 16 characters and adds largeId: a suffix of 5
				// gives 1000000005. A string that is too short, non-numeric or null falls through
				// to id 0.
				this.id = Integer.parseInt(id.substring(16)) + largeId;
			} catch (Exception e2) {
				this.id = 0;
			}
		}
		this.description = description;
		this.video = video;
		
	}
	
	
	public String getPath() {
		return path;
	}

	public String getVideo() {
		return video;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getDescription() {
		return description;
	}


	public int getId() {
		return id;
	}
	
	/**
	 * Ids below largeId are named by their digits, so 42 gives "42" and 1000000005 gives
	 * "detail_category_5".
	 */
	public String getName() {
		if (id < largeId)
			return String.valueOf(id);
		else 
			return "detail_category_"+(id - largeId);
	}
}
