/*
 * Adapts a MapProxy marker-click listener to the delegate's click stub: each click wraps the
 * marker delegate in a new MapMarker and returns the listener's answer.
 */
package maps;

import mapsinternal.MarkerClickStub;

import maps.model.MapMarker;

import mapsremote.MarkerDelegate;

/**
 * forwards onMarkerClick events.
 */
final class MarkerClickAdapter extends MarkerClickStub {

    final MapProxy.MarkerClickListener listener;

    MarkerClickAdapter(MapProxy proxy, MapProxy.MarkerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean dispatchMarkerClick(MarkerDelegate markerImpl) {
        return this.listener.onMarkerClick(new MapMarker(markerImpl));
    }

}
