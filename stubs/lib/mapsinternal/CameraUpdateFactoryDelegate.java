package mapsinternal;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import remote.RemoteObject;

/**
 * Stand-in for the map engine's camera update factory (Google Play services, not rebuilt here),
 * installed through maps.CameraUpdates.setFactory. MapHost.CameraUpdateFactory implements it.
 */
public interface CameraUpdateFactoryDelegate {

    RemoteObject newLatLng(LatLng latLng) throws RemoteException;

    RemoteObject newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;
}
