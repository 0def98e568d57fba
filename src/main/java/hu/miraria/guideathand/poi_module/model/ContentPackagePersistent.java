/*
 * Serializable pair of a content package id and a version string, both set only by the constructor
 * and never changed after it.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

public class ContentPackagePersistent implements Serializable{
	private static final long serialVersionUID = 2785633574999133151L;
	private int ContentPackageId;
	private String version;
	
	public ContentPackagePersistent(int id, String version) {
		super();
		this.ContentPackageId = id;
		this.version = version;
	}


	public int getContentPackageId() {
		return ContentPackageId;
	}


	public String getVersion() {
		return version;
	}
	
}
