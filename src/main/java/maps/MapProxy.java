package maps;

import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import mapsinternal.CancelCallbackStub;
import mapsinternal.FinishCallbackStub;
import mapsinternal.MapDelegate;
import mapsinternal.MarkerClickStub;

import maps.model.MapMarker;
import maps.model.Polyline;

import mapsremote.MarkerDelegate;

/**
 * Wraps a map delegate and turns its RemoteException into an unchecked RuntimeRemoteException on
 * every call.
 */
public class MapProxy {

    private final MapDelegate delegate;

    public MapProxy(@RecentlyNonNull MapDelegate delegate) {
        // A null delegate fails here, so the methods below call it without checks.
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    /**
     * Causes the marker to be added.
     *
     * @param options the options for the marker
     * @return the marker object, or null if the delegate returned none
     */
    @RecentlyNullable
    public final MapMarker addMarker(@RecentlyNonNull MarkerOptions options) {
        try {
            // Null options fail before any remote call is made.
            Preconditions.checkNotNull(options, "MarkerOptions must not be null.");
            MarkerDelegate markerImpl = this.delegate.addMarker(options);

            // A null result from the delegate gives null rather than a wrapper, so callers must
            // check the return value.
            return markerImpl != null ? new MapMarker(markerImpl) : null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Causes the polyline to be added.
     *
     * @param options set of polyline property options
     * @return polyline computed with given options
     */
    @RecentlyNonNull
    public final Polyline addPolyline(@RecentlyNonNull final PolylineOptions options) {
        try {
            Preconditions.checkNotNull(options, "PolylineOptions must not be null");
            // The delegate result is always wrapped, with no null branch as in addMarker.
            return new Polyline(delegate.addPolyline(options));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns the current position of the camera.
     *
     * @return current position of the camera
     */
    @RecentlyNonNull
    public final CameraPosition getCameraPosition() {
        try {
            // Each call asks the delegate again, and nothing is cached here.
            return this.delegate.getCameraPosition();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Repositions the camera according to the given update.
     *
     * @param update the change that should be applied to the camera.
     */
    public final void moveCamera(@RecentlyNonNull CameraUpdateHolder update) {
        try {
            Preconditions.checkNotNull(update, "CameraUpdate must not be null.");
            // Only the wrapped remote object is passed to the delegate, not the holder.
            this.delegate.moveCamera(update.getCameraUpdate());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Passes the enabled flag on to the map delegate.
     *
     * @param enabled the flag to set
     */
    public final void setEnabled(boolean enabled) {
        try {
            this.delegate.setEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Sets the finish callback.
     *
     * @param listener the callback; null removes it from the delegate.
     */
    public final void setOnFinishListener(OnFinishListener listener) {
        try {
            if (listener == null) {
                this.delegate.setOnFinishListener((FinishCallbackStub) null);
            } else {
                // A new adapter wraps the listener on every call, so setting the same listener
                // twice gives two distinct adapters.
                this.delegate.setOnFinishListener(new FinishCallbackAdapter(this, listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Sets the cancel callback.
     *
     * @param listener the callback; null removes it from the delegate.
     */
    public final void setOnCancelListener(OnCancelListener listener) {
        try {
            if (listener == null) {
                delegate.setOnCancelListener((CancelCallbackStub) null);
            } else {
                delegate.setOnCancelListener(new CancelCallbackAdapter(this, listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Sets a callback that will be invoked when a marker on the map has been clicked.
     *
     * @param listener the callback; null removes it from the delegate.
     */
    public final void setOnMarkerClickListener(MarkerClickListener listener) {
        try {
            if (listener == null) {
                this.delegate.setOnMarkerClickListener((MarkerClickStub) null);
            } else {
                // The boolean the listener returns is passed back to the delegate by
                // MarkerClickAdapter.
                this.delegate.setOnMarkerClickListener(new MarkerClickAdapter(this, listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The return value reaches the delegate unchanged through MarkerClickAdapter.
     */
    public interface MarkerClickListener {
        boolean onMarkerClick(@RecentlyNonNull MapMarker marker);
    }

    /**
     * Invoked through FinishCallbackAdapter when the delegate dispatches a finish event.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Invoked through CancelCallbackAdapter when the delegate dispatches a cancel event.
     */
    public interface OnCancelListener {
        void onCancel();
    }

}
