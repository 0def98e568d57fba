/*
 * Holds the details of one downloadable map entry: id, name, state, size, progress, icon, URL, a
 * tile-set flag, a list of tile bounds and an optional subfolder. SourceDownloader reads the URL,
 * size, id and subfolder from it, and TileDownloader reads only the id.
 */
package app.maps;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {
	private String name;
	private String id;
	private int state;
	/**
	 * SourceDownloader divides the progress bar range by this value to get its per-byte scale, so
	 * it must match the byte length of the download.
	 */
	private int size;
	private int progress;
	private boolean tileSet;
	private String icon;
	private String url;
	/**
	 * Both constructors create an empty mutable list, and the getter hands out this same list, so
	 * callers fill it in place.
	 */
	private List<TileBounds> boundsList;
	/**
	 * Neither constructor sets this to anything but null, and a null value makes SourceDownloader
	 * write straight into the maps directory.
	 */
	private String subFolder;
	
	/**
	 * Starts as no tile set, with an empty bounds list and no subfolder.
	 */
	public DownloadItem() {
		this.tileSet = false;
		this.boundsList = new ArrayList<TileBounds>();
		this.subFolder = null;
	}

	/**
	 * Stores the URL exactly as given, without the https rewrite that setUrl applies, and leaves
	 * subFolder null.
	 */
	public DownloadItem(String id, String name, int state, String icon, int size, String url, boolean tileSet, int progress) {
		super();
		this.boundsList = new ArrayList<TileBounds>();
		this.id = id;
		this.name = name;
		this.state = state;
		this.icon = icon;
		this.size = size;
		this.url = url;
		this.tileSet = tileSet;
		this.progress = progress;
	}
	
	public List<TileBounds> getBoundsList() {
		return boundsList;
	}

	public String getSubFolder() {
		return subFolder;
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getProgress() {
		return progress;
	}


	public int getSize() {
		return size;
	}


	public int getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}
	
	

	public boolean isTileSet() {
		return tileSet;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setState(int state) {
		this.state = state;
	}


	public void setTileSet(boolean tileSet) {
		this.tileSet = tileSet;
	}

	public void setUrl(String url) {
		if(url != null && url.startsWith("http:")) {
			url = "https" + url.substring(4);
		}
		this.url = url;
	}

}
