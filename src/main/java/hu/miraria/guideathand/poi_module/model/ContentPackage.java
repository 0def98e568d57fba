/*
 * Serializable record of a content package's id and name. Its registered flag starts false and its
 * version starts as the string "0"; both can be changed after construction, while id and name
 * cannot.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

public class ContentPackage implements Serializable {
	private static final long serialVersionUID = -579160542650485750L;
	private boolean registered;
	private int id;
	private String name;
	private String version;
	
	public ContentPackage(int id, String name) {
		this.id = id;
		this.name = name;
		registered = false;
		version = "0";
	}
	

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

}
