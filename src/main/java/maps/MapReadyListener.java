package maps;

import androidx.annotation.RecentlyNonNull;

/**
 * Callback that receives the MapProxy once the map is ready for calls.
 */
public interface MapReadyListener {

    /**
     * Called when the map is ready to be used.
     *
     * @param map an instance of {@link MapProxy}.
     */
    void onMapReady(@RecentlyNonNull MapProxy map);

}
