package app.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * One downloadable map source. Only setUrl rewrites http to https; the constructor stores the url
 * unchanged.
 */
public class DownloadItem {
	private String group;
	private String title;
	private int tileCount;
	private int pageCount;
	private int zoom;
	private boolean enabled;
	private String dbName;
	private String url;
	private List<TileBounds> boundsList;
	private String subFolder;
	
	/**
	 * Starts disabled, with an empty bounds list and no subfolder.
	 */
	public DownloadItem() {
		this.enabled = false;
		this.boundsList = new ArrayList<TileBounds>();
		this.subFolder = null;
	}

	/**
	 * The bounds list starts empty and subFolder stays null; url is kept as given.
	 */
	public DownloadItem(String title, String group, int tileCount, String dbName, int pageCount, String url, boolean enabled, int zoom) {
		super();
		this.boundsList = new ArrayList<TileBounds>();
		this.title = title;
		this.group = group;
		this.tileCount = tileCount;
		this.dbName = dbName;
		this.pageCount = pageCount;
		this.url = url;
		this.enabled = enabled;
		this.zoom = zoom;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this item.
	 */
	public List<TileBounds> getBoundsList() {
		return boundsList;
	}

	public String getSubFolder() {
		return subFolder;
	}

	public String getDbName() {
		return dbName;
	}

	public String getTitle() {
		return title;
	}

	public String getGroup() {
		return group;
	}

	public int getZoom() {
		return zoom;
	}


	public int getPageCount() {
		return pageCount;
	}


	public int getTileCount() {
		return tileCount;
	}

	public String getUrl() {
		return url;
	}
	
	

	public boolean isEnabled() {
		return enabled;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setTileCount(int tileCount) {
		this.tileCount = tileCount;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setUrl(String url) {
		if(url != null && url.startsWith("http:")) {
			url = "https" + url.substring(4);
		}
		this.url = url;
	}

}
