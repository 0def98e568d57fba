package mapsinternal;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import maps.CameraUpdates;
import maps.MapProxy;
import maps.MapReadyListener;
import mapsremote.MarkerDelegate;
import remote.RemoteObject;

/**
 * Stand-in for the map engine of Google Play services, which draws the Google map on a device and
 * is not rebuilt here. One MapHost is one map: it keeps the markers, polylines and camera that the
 * code hands it through maps.MapProxy, and reports a settled camera move and a marker tap to the
 * listeners set on it. CAMERA_UPDATES is the camera update factory for maps.CameraUpdates.
 * getMapAsync is the engine's map view handing its map to the app once the map is ready.
 */
public class MapHost implements MapDelegate {

    public static final CameraUpdateFactoryDelegate CAMERA_UPDATES = new CameraUpdateFactoryDelegate() {
        @Override
        public RemoteObject newLatLng(LatLng latLng) {
            return new CameraUpdate(latLng, null);
        }

        @Override
        public RemoteObject newLatLngZoom(LatLng latLng, float zoom) {
            return new CameraUpdate(latLng, zoom);
        }
    };

    /**
     * A map view's getMapAsync: the engine installs its camera update factory and hands a new map to
     * the callback, as it does once the map is laid out.
     */
    public static void getMapAsync(MapReadyListener callback) {
        CameraUpdates.setFactory(CAMERA_UPDATES);
        callback.onMapReady(new MapProxy(new MapHost()));
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Line> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean enabled = true;
    private FinishCallbackStub finishCallback;
    private CancelCallbackStub cancelCallback;
    private MarkerClickStub markerClickCallback;

    @Override
    public MarkerDelegate addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    @Override
    public PolylineDelegate addPolyline(PolylineOptions options) {
        Line line = new Line(options);
        polylines.add(line);
        return line;
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public void moveCamera(RemoteObject cameraUpdate) {
        CameraUpdate update = (CameraUpdate) cameraUpdate;
        camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom,
                camera.tilt, camera.bearing);
        if (finishCallback != null) {
            finishCallback.dispatchFinish();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setOnFinishListener(FinishCallbackStub callback) {
        finishCallback = callback;
    }

    @Override
    public void setOnCancelListener(CancelCallbackStub callback) {
        cancelCallback = callback;
    }

    @Override
    public void setOnMarkerClickListener(MarkerClickStub callback) {
        markerClickCallback = callback;
    }

    /** A tap on a marker, as the engine reports it; false when no listener took it. */
    public boolean tap(Marker marker) {
        return markerClickCallback != null && markerClickCallback.dispatchMarkerClick(marker);
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The polylines on the map, in the order they were added. */
    public List<Line> getPolylines() {
        return polylines;
    }

    /** A camera move: a new target, and a new zoom or null to keep the zoom. */
    static final class CameraUpdate implements RemoteObject {
        final LatLng target;
        final Float zoom;

        CameraUpdate(LatLng target, Float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    /** One marker on the map and what was set on it. */
    public final class Marker implements MarkerDelegate {
        private LatLng position;
        private BitmapDescriptor icon;
        private float zIndex;
        private float rotation;
        private float alpha;
        private boolean visible;
        private Object tag;

        Marker(MarkerOptions options) {
            position = options.getPosition();
            icon = options.getIcon();
            zIndex = options.getZIndex();
            rotation = options.getRotation();
            alpha = options.getAlpha();
            visible = options.isVisible();
        }

        @Override
        public void remove() {
            markers.remove(this);
        }

        @Override
        public void setPosition(LatLng position) {
            this.position = position;
        }

        public LatLng getPosition() {
            return position;
        }

        @Override
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public float getRotation() {
            return rotation;
        }

        @Override
        public void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        public float getZIndex() {
            return zIndex;
        }

        @Override
        public void setIcon(BitmapDescriptor icon) {
            this.icon = icon;
        }

        public BitmapDescriptor getIcon() {
            return icon;
        }

        @Override
        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public float getAlpha() {
            return alpha;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }

    /** One polyline on the map and what was set on it. */
    public static final class Line implements PolylineDelegate {
        private final List<LatLng> points;
        private int color;
        private float width;
        private float zIndex;

        Line(PolylineOptions options) {
            points = new ArrayList<>(options.getPoints());
            color = options.getColor();
            width = options.getWidth();
            zIndex = options.getZIndex();
        }

        public List<LatLng> getPoints() {
            return points;
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        @Override
        public void setWidth(float width) {
            this.width = width;
        }

        public float getWidth() {
            return width;
        }

        @Override
        public void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        public float getZIndex() {
            return zIndex;
        }
    }
}
