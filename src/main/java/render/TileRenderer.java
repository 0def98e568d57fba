package render;

import android.os.Handler;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.geo.TileMath;
import app.overlay.GroupOverlay;
import app.overlay.MarkerOverlay;
import app.settings.AppSettings;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import maps.CameraUpdates;
import maps.MapProxy;
import maps.model.MapMarker;

/**
 * Renderer of the online map, the Google-map twin of app.geo.ItemOverlay: it keeps the camera
 * (centre and zoom) and the named overlay layers, and shows them on the map of its MapProxy. The
 * layers reach the map through Overlay.addToMap when the map is set, when the layers are set and
 * on refresh; the camera is moved when the next frame is prepared.
 */
public class TileRenderer {

    private final Handler handler;
    private final float densityScale;

    private List<GroupOverlay> items = new ArrayList<>();
    private MapProxy mapProxy;

    private double centerLat;
    private double centerLon;
    private int zoom = 14;
    private int minZoom = 1;
    private int maxZoom = AppSettings.maxZoom;
    private boolean cameraDirty = true;

    private float screenScale = 1;
    private int width = 320;
    private int height = 480;

    public TileRenderer(Handler handler, float densityScale) {
        this.handler = handler;
        this.densityScale = densityScale;
    }

    public MapProxy getMapProxy() {
        return mapProxy;
    }

    /**
     * Takes the map, moves its camera to the kept centre and zoom and adds the layers to it. A tap on
     * a marker is a tap on the overlay that added it (the marker's tag).
     */
    public void setMapProxy(MapProxy mapProxy) {
        this.mapProxy = mapProxy;
        mapProxy.setOnMarkerClickListener(new MapProxy.MarkerClickListener() {
            @Override
            public boolean onMarkerClick(MapMarker marker) {
                return marker.getTag() instanceof MarkerOverlay && ((MarkerOverlay) marker.getTag()).hitsOrigin();
            }
        });
        cameraDirty = true;
        prepareFrame();
        refresh();
    }

    public void setItems(List<GroupOverlay> itemList) {
        // Keeps the caller's list itself, as ItemOverlay does.
        items = itemList;
        refresh();
    }

    public void addItem(String itemName) {
        // Names stay unique; adding an existing name does nothing.
        if (findItemByName(itemName) == null) {
            items.add(new GroupOverlay(itemName));
        }
    }

    public GroupOverlay findItemByName(String itemName) {
        for (GroupOverlay item : items) {
            if (item.getName().equals(itemName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds every layer to the map; does nothing until the map is set.
     */
    public void refresh() {
        if (mapProxy == null) {
            return;
        }
        for (GroupOverlay item : items) {
            item.addToMap(mapProxy, densityScale);
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Moves the map's camera when the centre or zoom changed since the last frame.
     */
    public void prepareFrame() {
        if (mapProxy == null || !cameraDirty) {
            return;
        }
        cameraDirty = false;
        mapProxy.moveCamera(CameraUpdates.newLatLngZoom(new LatLng(centerLat, centerLon), zoom));
    }

    /**
     * Reads the camera back from the map, where the user may have moved it.
     */
    private void readCamera() {
        if (mapProxy != null && !cameraDirty) {
            CameraPosition camera = mapProxy.getCameraPosition();
            centerLat = camera.target.latitude;
            centerLon = camera.target.longitude;
            zoom = (int) camera.zoom;
        }
    }

    public GAHGeoPoint getCenter() {
        readCamera();
        return new GAHGeoPoint(centerLat, centerLon);
    }

    public void setCenter(double lat, double lon) {
        readCamera();
        centerLat = lat;
        centerLon = lon;
        cameraDirty = true;
    }

    public int getZoom() {
        readCamera();
        return zoom;
    }

    public void setZoom(int newZoom) {
        readCamera();
        if (newZoom < minZoom) newZoom = minZoom;
        if (newZoom > maxZoom) newZoom = maxZoom;
        zoom = newZoom;
        cameraDirty = true;
    }

    public void zoomIn() {
        setZoom(getZoom() + 1);
    }

    public void zoomOut() {
        setZoom(getZoom() - 1);
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        if (getZoom() > maxZoom) setZoom(maxZoom);
    }

    /**
     * The pinch preview scale of the own tile engine: the Google map shows its own pinch, so only
     * the whole steps of setZoom reach it.
     */
    public void setScale(float scale) {
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }

    /**
     * Takes the view size in pixels: GoogleMapView.setViewSize hands it here, as
     * TileSetView.setViewSize hands it to MapView.setSize.
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The point under a view pixel: one map pixel is one density-independent pixel at the zoom.
     */
    public GAHGeoPoint toGeoPoint(long x, long y) {
        readCamera();
        double dx = (x / screenScale - width / 2.0) / densityScale;
        double dy = (y / screenScale - height / 2.0) / densityScale;
        double cx = TileMath.longitudeToTileX(centerLon, zoom) + dx;
        double cy = TileMath.latitudeToTileY(centerLat, zoom) + dy;
        return new GAHGeoPoint(TileMath.tileYToLatitude(cy, zoom), TileMath.tileXToLongitude(cx, zoom));
    }
}
