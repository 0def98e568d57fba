package app.maps;

/**
 * Receives map events: a download's end, location fixes, finish and zoom level changes.
 */
public interface MapEventListener {

	void onDownloadEnded();
	void onLocation(double lat, double lon);
	void onFinish();
	void onZoomChanged(int zoom);
	
}
