package mapsinternal;

import mapsremote.MarkerDelegate;

/**
 * Stand-in for the map engine's marker click callback (Google Play services, not rebuilt here):
 * the engine calls dispatchMarkerClick with the tapped marker.
 */
public abstract class MarkerClickStub {

    public abstract boolean dispatchMarkerClick(MarkerDelegate marker);
}
