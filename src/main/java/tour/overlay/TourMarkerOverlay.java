/*
 * Draws a tour point on the map in three states that can overlap: highlighted, where a filled
 * circle blinks between plain and hollow; secondary, a steady alert-colored circle; and selected,
 * where the base icon blinks. Each state is painted both on the canvas in draw and through map
 * markers built from rendered bitmaps once addToMap has run. Setters only record the state until
 * the overlay is added, and addToMap then builds what the recorded states need. Highlighting takes
 * precedence: while it is on, the secondary marker is removed and ticking continues even if
 * selection ends.
 */
package tour.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.model.MarkerOptions;

import app.geo.TileMath;
import app.overlay.MarkerOverlay;
import app.settings.AppSettings;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import maps.MapProxy;
import maps.model.BitmapDescriptorFactory;
import maps.model.MapMarker;

public class TourMarkerOverlay extends MarkerOverlay {

    public interface TapListener {
        void onTapped();
    }

    private Activity activity;
    private float radius;
    /**
     * Plain and hollow markers exist only while highlighted; the secondary marker only while
     * secondary and not highlighted.
     */
    private MapMarker markerPlain, markerHollow, markerSecondary;
    /**
     * Rendered originals, kept so resizeMarkers can rescale them without redrawing.
     */
    private Bitmap bitmapPlain, bitmapHollow, bitmapSecondary;
    private Paint innerPaint;
    private Paint outerPaint;
    private Paint secondaryInnerPaint;
    private Paint secondaryOuterPaint;
    private AppSettings mapStyle;
    private TapListener callback;
    /**
     * Either 0 or 1; phase 1 shows the hollow circle and the selected icon.
     */
    private int blinkPhase;
    /**
     * Uptime in milliseconds at which draw next flips the phase; set to now when highlighting
     * starts and to 0 when it ends.
     */
    private long blinkTime = 0;
    private boolean highlighted = false;
    private boolean secondaryActive = false;
    private boolean selected = false;
    /**
     * When true the overlay has no base icon, and the selected blink neither swaps the icon nor
     * changes alpha.
     */
    private boolean fixedSize;

    public TourMarkerOverlay(Activity activity, GAHGeoPoint position, int dp, AppSettings mapStyle, boolean fixedSize, Tour tour) {
        super(position, fixedSize ? null : mapStyle.lookAroundInactive);
        this.activity = activity;
        this.mapStyle = mapStyle;
        this.fixedSize = fixedSize;
        // The dp value is scaled by a fixed factor to give the radius in the same units as worldX
        // and worldY.
        float dpi = dp * 2.216258F;
        this.radius = dpi;
        this.innerPaint = "".equals(tour.getNextPointLineColor()) ? mapStyle.outlinePaint : mapStyle.createPaintFromColor(tour.getNextPointLineColor());
        this.outerPaint = "".equals(tour.getNextPointColor()) ? mapStyle.fillPaint : mapStyle.createPaintFromColor(tour.getNextPointColor());
        this.secondaryInnerPaint = mapStyle.alertStrokePaint;
        this.secondaryOuterPaint = mapStyle.alertFillPaint;
        // Bounds are a square of side twice the radius around the world position.
        this.bounds = new RectF(worldX - radius, worldY - radius, worldX + radius, worldY + radius);
        // The no-argument Handler binds to the current thread's Looper, so the overlay must be
        // built on a thread that has one.
        this.handler = new Handler();
    }

    public void setCallback(TapListener callback) {
        this.callback = callback;
    }

    public void setSelected(boolean active) {
        if (selected == active){
            return;
        }
        selected = active;

        // The icon falls back to the inactive look on deselection, even before the overlay is
        // added.
        if (!selected) {
            icon = mapStyle.lookAroundInactive;
        }
        if (!added) {
            return;
        }
        if (selected) {
            // A highlighted overlay is already ticking, so ticking starts only when highlight is
            // off.
            if(!highlighted) {
                startTicking();
            }
        } else {
            if (marker != null) {
                marker.setZIndex(1f);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon.getBitmap()));
                marker.setZIndex(getLayer());
            }
            // Ticking stops only if highlighting does not still need it.
            if(!highlighted) {
                stopTicking();
            }
        }
    }

    private MapMarker addMarker(Bitmap bitmap) {
        // Each added marker registers this overlay with the map activity, and removeMarker clears
        // that registration.
        if (activity instanceof GAHMapActivity) {
            ((GAHMapActivity) activity).setMapOverlay(this);
        }
        return map.addMarker(new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .zIndex(1000));
    }

    private void removeMarker(MapMarker marker){
        if (activity instanceof GAHMapActivity) {
            ((GAHMapActivity) activity).setMapOverlay(null);
        }
        marker.remove();
    }

    /**
     * At zoom 16 the radius is used as is; otherwise it is doubled and scaled by 2 to the power of
     * zoom minus 16, with a floor of 1. For radius 10, zoom 17 gives 40, zoom 15 gives 10 and zoom
     * 10 gives 0.3, raised to 1.
     */
    private int radiusToPixels(float zoom){
        int realRadius;
        if (zoom == 16f){
            realRadius = (int) radius;
        } else {
            float scale = (float) Math.pow(2.0, (zoom - 16f));
            realRadius = (int) (radius*2*scale);
            if (realRadius<=0) {
                realRadius = 1;
            }
        }

        return realRadius;
    }

    private void rebuildMarkers(){
        float zoom = map.getCameraPosition().zoom;
        int realRadius = radiusToPixels(zoom);
        bitmapPlain = renderCircleBitmap(realRadius, outerPaint, innerPaint, false);
        markerPlain = addMarker(bitmapPlain);
        bitmapHollow = renderCircleBitmap(realRadius, outerPaint, innerPaint, true);
        markerHollow = addMarker(bitmapHollow);
        // The hollow copy starts hidden; onTick shows it in phase 1.
        markerHollow.setVisible(false);
    }

    private Bitmap renderCircleBitmap(int realRadius, Paint outerPaint, Paint innerPaint, boolean hollow) {
        // The bitmap is two pixels wider than the circle and centered at realRadius + 1, leaving a
        // one-pixel margin; realRadius 10 gives a 22-pixel square centered at 11.
        int bitmapSize = realRadius * 2 + 2;
        Bitmap b = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawCircle(realRadius + 1, realRadius + 1, realRadius, outerPaint);
        // The inner paint covers the full circle, or only a disk of half the radius when hollow.
        c.drawCircle(realRadius + 1, realRadius + 1, hollow ? realRadius/2 : realRadius, innerPaint);
        return b;
    }

    private void addSecondaryMarker(){
        float zoom = map.getCameraPosition().zoom;
        int realRadius = radiusToPixels(zoom);
        bitmapSecondary = renderCircleBitmap(realRadius, secondaryOuterPaint, secondaryInnerPaint, false);
        markerSecondary = addMarker(bitmapSecondary);
    }

    public void setSecondaryActive(boolean secondary) {
        if (secondaryActive == secondary){
            return;
        }
        secondaryActive = secondary;
        // Before the overlay is added only the flag is stored; addToMap builds the marker later.
        if (!added) {
            return;
        }
        if (secondary){
            // While highlighted the secondary marker is left alone, since setHighlighted removes
            // it when highlighting starts and re-adds it when highlighting ends.
            if (!highlighted){
                addSecondaryMarker();
            }
        } else {
            if (!highlighted) {
                markerSecondary.remove();
            }
        }
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted == highlighted) {
            return;
        }
        this.highlighted = highlighted;

        // Starting blinkTime at the current uptime makes the next draw flip the phase at once.
        blinkTime = highlighted ? SystemClock.uptimeMillis() : 0;
        blinkPhase = 0;
        if (!added) {
            return;
        }
        if (highlighted) {
            if (!selected) {
                startTicking();
            }
            // Highlighting swaps the secondary marker for the blinking plain and hollow markers.
            rebuildMarkers();
            if (secondaryActive && markerSecondary != null){
                markerSecondary.remove();
                markerSecondary = null;
            }
            // Highlighted base markers sit above others, 1002 against 1001, matching addToMap.
            marker.setZIndex(1002);
        } else {
            if (!selected) {
                stopTicking();
            }
            removeMarker(markerPlain);
            markerPlain = null;
            removeMarker(markerHollow);
            markerHollow = null;
            if (secondaryActive) {
                addSecondaryMarker();
            }
            marker.setZIndex(1001);
        }
    }

    @Override
    public void draw(Canvas canvas, long originX, long originY, int mapZoomLevel, long viewOffsetX, long viewOffsetY, float mapScale) {
        // The base icon is drawn only in phase 1 while selected.
        if(selected && blinkPhase == 1) {
            super.draw(canvas, originX, originY, mapZoomLevel, viewOffsetX, viewOffsetY, mapScale);
        }
        float centerX = toScreenOffset(worldX, originX, mapZoomLevel) + viewOffsetX;
        float centerY = toScreenOffset(worldY, originY, mapZoomLevel) + viewOffsetY;

        long screenRadius = TileMath.unscaleCoordinate((long) radius, mapZoomLevel);
        // The phase flips at most once per second, measured from blinkTime; onTick flips the same
        // field, so both paths advance one shared phase.
        if ((highlighted|| selected ) && SystemClock.uptimeMillis() >= blinkTime) {
            blinkPhase = blinkPhase == 0 ? 1 : 0;
            blinkTime = SystemClock.uptimeMillis() + 1000;
        }
        if (selected && !fixedSize){
            icon = blinkPhase == 0 ? mapStyle.lookAroundInactive : mapStyle.lookAround;
        }
        if (highlighted) {
            canvas.drawCircle(centerX, centerY, screenRadius, outerPaint);
            if (blinkPhase == 0) {
                canvas.drawCircle(centerX, centerY, screenRadius, innerPaint);
            } else {
                canvas.drawCircle(centerX, centerY, screenRadius / 2, innerPaint);
            }
        } else if (secondaryActive) {
            canvas.drawCircle(centerX, centerY, screenRadius, secondaryOuterPaint);
            canvas.drawCircle(centerX, centerY, screenRadius, secondaryInnerPaint);
        }
    }

    @Override
    protected void onTick() {
        // While selected and not fixed-size, the marker alpha alternates between 0 and 1. The hollow
        // marker shows only in phase 1.
        blinkPhase = blinkPhase == 0 ? 1 : 0;
        if(selected) {
            if (blinkPhase == 0) {
                if (marker != null) {
                    if(!fixedSize) {
                        marker.setAlpha(0);
                    }
                }
            } else {
                if (marker != null) {
                    if(!fixedSize) {
                        marker.setAlpha(1);
                    }
                }
            }
        }
        // markerHollow is null until rebuildMarkers has run after the overlay was added.
        if (highlighted && markerHollow != null) {
            markerHollow.setVisible(blinkPhase == 1);
        }
    }

    @Override
    public boolean hitsOrigin() {
        return hitTest(0, 0, 0);
    }

    /**
     * The offsets and zoom are ignored and the tap callback always runs; a hit counts only while
     * highlighted, and hitsOrigin reaches here with zeros.
     */
    @Override
    public boolean hitTest(long offX, long offY, int zoom) {
        callback.onTapped();
        return highlighted;
    }

    @Override
    public void addToMap(MapProxy proxy, float mapScale) {
        if(proxy == null){
            return;
        }
        map = proxy;
        if (highlighted || selected ) {
            startTicking();
        }
        if (highlighted) {
            rebuildMarkers();
        } else if (secondaryActive) {
            addSecondaryMarker();
        }
        // The base marker is created with the active icon and then hidden by alpha 0, so only
        // onTick's selected blink makes it visible.
        icon = mapStyle.lookAround;
        super.addToMap(proxy, mapScale);
        marker.setAlpha(0);
        marker.setZIndex(highlighted ? 1002 : 1001);
    }

    @Override
    public void setLayer(int layer) {
        // Needs the marker made by addToMap, as the layer is copied straight into its z-index.
        super.setLayer(layer);
        marker.setZIndex(layer);
    }

    @Override
    public long getPriority() {
        // While blinking this is the time of the next flip; otherwise Long.MAX_VALUE.
        return highlighted || selected ? blinkTime : Long.MAX_VALUE;
    }

    public void resizeMarkers(float zoom) {
        // Matches renderCircleBitmap's size, so zoom 17 with radius 10 gives 82 pixels.
        int newSize = radiusToPixels(zoom) * 2 + 2;
        if (highlighted) {
            if (bitmapPlain == null){
                return;
            }
            // The stored originals are rescaled rather than redrawn, so each resize starts from
            // the bitmap rendered when the marker was built.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapPlain, newSize, newSize, true);
            markerPlain.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
            scaledBitmap = Bitmap.createScaledBitmap(bitmapHollow, newSize, newSize, true);
            markerHollow.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
        } else if (secondaryActive) {
            if (bitmapSecondary == null){
                return;
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapSecondary, newSize, newSize, true);
            markerSecondary.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
        }
    }
}
