package app.maps;

/**
 * Receives map events: start, location fixes, finish and zoom level changes.
 */
public interface MapEventListener {

	void onStart2();
	void onLocation(double lat, double lon);
	void onFinish();
	void onZoomChanged(int zoom);
	
}
