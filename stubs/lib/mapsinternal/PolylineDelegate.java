package mapsinternal;

import android.os.RemoteException;

/**
 * Stand-in for the map engine's side of one polyline (Google Play services, not rebuilt here).
 * maps.model.Polyline forwards to it.
 */
public interface PolylineDelegate {

    void setColor(int color) throws RemoteException;

    void setWidth(float width) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;
}
