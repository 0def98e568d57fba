/*
 * A POI picture extended with a file name and a landscape flag, both plain get/set properties: the
 * name is null and the flag false until set.
 */
package hu.miraria.guideathand.moments_module.model;

import hu.miraria.guideathand.poi_module.model.POIPicture;

public class MomentPicture extends POIPicture {
	
	private static final long serialVersionUID = -7042758092935398225L;
	private String fileName;
	private boolean landscape;
	
	public String getFileName() {
		return fileName;
	}
	
	public boolean isLandscape() {
		return landscape;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}
}
