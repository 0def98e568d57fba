package maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Stand-in for play-services-maps' BitmapDescriptorFactory, whose real one asks the map engine of
 * Google Play services (not rebuilt here): wraps the bitmap itself in the real BitmapDescriptor.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(ObjectWrapper.wrap(image));
    }
}
