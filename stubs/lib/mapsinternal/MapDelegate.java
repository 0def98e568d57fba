package mapsinternal;

import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import mapsremote.MarkerDelegate;
import remote.RemoteObject;

/**
 * Stand-in for the map engine's side of one map (Google Play services, not rebuilt here): the
 * calls that maps.MapProxy makes. MapHost is the plain implementation.
 */
public interface MapDelegate {

    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

    PolylineDelegate addPolyline(PolylineOptions options) throws RemoteException;

    CameraPosition getCameraPosition() throws RemoteException;

    void moveCamera(RemoteObject cameraUpdate) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setOnFinishListener(FinishCallbackStub callback) throws RemoteException;

    void setOnCancelListener(CancelCallbackStub callback) throws RemoteException;

    void setOnMarkerClickListener(MarkerClickStub callback) throws RemoteException;
}
