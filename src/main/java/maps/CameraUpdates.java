package maps;

import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import mapsinternal.CameraUpdateFactoryDelegate;

/**
 * Creates camera updates through the installed factory delegate.
 */
public final class CameraUpdates {

    /**
     * Stays null until setFactory runs, and every factory method fails until then.
     */
    private static CameraUpdateFactoryDelegate factory;

    /**
     * Creates a camera update for the given location.
     *
     * @param latLng the location
     * @return the camera update
     */
    @RecentlyNonNull
    public static CameraUpdateHolder newLatLng(@RecentlyNonNull final LatLng latLng) {
        // This check runs before the factory lookup, so a null location fails with this message
        // even when no factory is set.
        Preconditions.checkNotNull(latLng, "latLng must not be null");
        try {
            return new CameraUpdateHolder(getFactory().newLatLng(latLng));
        } catch (RemoteException e) {
            // Remote failures are rethrown unchecked, so callers need not handle RemoteException.
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Creates a camera update for the given location and zoom level.
     *
     * @param latLng the location
     * @param zoom the zoom level
     * @return the camera update
     */
    @RecentlyNonNull
    public static CameraUpdateHolder newLatLngZoom(@RecentlyNonNull final LatLng latLng, final float zoom) {
        Preconditions.checkNotNull(latLng, "latLng must not be null");
        try {
            return new CameraUpdateHolder(getFactory().newLatLngZoom(latLng, zoom));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static void setFactory(@RecentlyNonNull CameraUpdateFactoryDelegate newFactory) {
        factory = Preconditions.checkNotNull(newFactory);
    }

    /**
     * Throws NullPointerException with this message if setFactory has not run yet.
     */
    private static CameraUpdateFactoryDelegate getFactory() {
        return Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
    }
}
