package maps;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import remote.RemoteObject;

/**
 * Defines the camera used in an update to the map.
 */
public final class CameraUpdateHolder {

    /**
     * The wrapped update is set once at construction and is never null.
     */
    private final RemoteObject cameraUpdate;

    /**
     * Create new camera update.
     *
     * @param cameraUpdate the camera update
     */
    CameraUpdateHolder(RemoteObject cameraUpdate) {
        // A null update fails here, so getCameraUpdate never returns null.
        this.cameraUpdate = Preconditions.checkNotNull(cameraUpdate);
    }

    /**
     * Returns the internal camera update object.
     *
     * @return camera update
     */
    @RecentlyNonNull
    public final RemoteObject getCameraUpdate() {
        return cameraUpdate;
    }
}
