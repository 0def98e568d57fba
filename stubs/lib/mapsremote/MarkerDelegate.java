package mapsremote;

import android.os.RemoteException;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map engine's side of one marker (Google Play services, not rebuilt here).
 * maps.model.MapMarker forwards to it; mapsinternal.MapHost keeps what it is handed.
 */
public interface MarkerDelegate {

    void remove() throws RemoteException;

    void setPosition(LatLng position) throws RemoteException;

    void setRotation(float rotation) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    void setIcon(BitmapDescriptor icon) throws RemoteException;

    void setAlpha(float alpha) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    void setTag(Object tag) throws RemoteException;

    Object getTag() throws RemoteException;
}
