/*
 * Plain holder for one zoom level and a tile range given by minimum and maximum x and y.
 * DownloadItem keeps a list of these.
 */
package app.maps;

public class TileBounds {

	private int zoom;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	
	
	public int getMaxX() {
		return maxX;
	}
	public int getMaxY() {
		return maxY;
	}
	public int getMinX() {
		return minX;
	}
	public int getMinY() {
		return minY;
	}
	public int getZoom() {
		return zoom;
	}
	public void setMaxX(int maxX) {
		this.maxX = maxX;
	}
	public void setMaxY(int maxY) {
		this.maxY = maxY;
	}
	public void setMinX(int minX) {
		this.minX = minX;
	}
	public void setMinY(int minY) {
		this.minY = minY;
	}
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	
	
}
