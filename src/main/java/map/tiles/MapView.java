/*
 * Keeps a scrolling, zooming map viewport in map-pixel coordinates and renders it through a square
 * offscreen buffer. setCenter, scrollBy, onTap and setZoom move the centre, clamping it to limits
 * when those are enabled, and mark the view dirty; updateBounds then derives the buffer offset,
 * the first tile index and the visible rectangle. draw repaints the buffer from
 * CompositeTileSource tiles only when dirty, then draws it onto the target canvas, centred and
 * scaled by scale, densityScale and drawScale. The constructor calls setSize so the buffer exists
 * before the first draw.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;

import app.geo.RefreshTimer;
import app.settings.AppSettings;

public class MapView {

	/**
	 * The view size before density scaling: draw multiplies it by densityScale to get
	 * target-canvas pixels.
	 */
	protected int width;
	protected int height;
	protected int bufferSize;

	private int tilesAcross;
	private int tilesDown;

	private Bitmap buffer;
	private Canvas bufferCanvas;

	/**
	 * The map-pixel position of the buffer's top-left corner, subtracted from each tile's position
	 * when it is drawn.
	 */
	protected long offsetX;
	protected long offsetY;

	private long firstTileX;
	private long firstTileY;

	protected int zoom;
	private int minZoom = 1;
	private int maxZoom = AppSettings.maxZoom;

	private float scale = 1.0f;

	protected float centerX;
	protected float centerY;

	protected CompositeTileSource tileSource;

	private Paint bitmapPaint;

	private RefreshTimer redrawScheduler;

    /**
     * The full int range leaves clamping in setCenter with no effect until setLimitsEnabled(true)
     * sets real bounds.
     */
    private int limitMinX = Integer.MIN_VALUE;
    private int limitMinY = Integer.MIN_VALUE;
    private int limitMaxX = Integer.MAX_VALUE;
    private int limitMaxY = Integer.MAX_VALUE;

    private boolean limitsEnabled = false;

    private boolean dirty = false;

    private RectF visibleArea;
    private Paint clearPaint = new Paint();

    /**
     * Applied last in draw; scrollBy and onTap divide screen input by it to get back to view
     * units.
     */
    protected float drawScale = 1;

    private boolean overZoom = false;

	protected float densityScale = 1;

	/**
	 * Truncated diagonal: 320x480 gives sqrt(332800) ≈ 576.9, so 576.
	 */
	private int hypot(int x, int y)
	{
		return (int)Math.sqrt(x * x + y * y);
	}

	public MapView(CompositeTileSource data, Handler handler, float densityScale) {
		this.tileSource = data;
		this.densityScale = densityScale;

		setSize(320, 480);

		// Zoom starts at 0 and the centre at 0,0, so this sets zoom 14 (clamped to
		// minZoom..maxZoom) and the limit maximums while the centre stays at 0,0.
		setZoom(14);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		redrawScheduler = new RefreshTimer(handler);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.WHITE);
	}

    private void updateBounds() {
        // The buffer is centred on the view centre. For example, centre (1000,800) with bufferSize
        // 576 gives offset (712,512) and first tile (2,2).
        offsetX = (long) centerX - bufferSize / 2;
        offsetY = (long) centerY - bufferSize / 2;

        firstTileX = offsetX / 256;
        firstTileY = offsetY / 256;

        // The view-sized rectangle around the centre: 320x480 at (1000,800) gives left 840, top
        // 560, right 1160, bottom 1040.
        visibleArea = new RectF(
                -width / 2,
                -height / 2,
                width / 2,
                height / 2
        );

        visibleArea.left += centerX;
        visibleArea.top += centerY;
        visibleArea.right += centerX;
        visibleArea.bottom += centerY;
    }
	
	private void createBuffer() {
		bufferSize = hypot(width, height);
		// Two extra tiles per axis cover the buffer even when its edge falls partway into a tile:
		// 576/256 + 2 = 4.
		tilesAcross = bufferSize / 256 + 2;
		tilesDown = bufferSize / 256 + 2;
		buffer = Bitmap.createBitmap(bufferSize, bufferSize, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		updateBounds();
	}

	public void releaseTiles() {
		tileSource.clear();
	}

	public void draw(Canvas canvas) {
        // The buffer is rebuilt only when dirty; otherwise the previous buffer is drawn again as
        // is.
        if (dirty) {
            dirty = false;
            bufferCanvas.drawRect(0, 0, bufferCanvas.getWidth(), bufferCanvas.getHeight(), clearPaint);
            for (int i = 0; i < tilesAcross; ++i) {
                for (int j = 0; j < tilesDown; ++j) {
                    long tileX = firstTileX + i;
                    long tileY = firstTileY + j;

                    long pixelX = tileX * 256;
                    long pixelY = tileY * 256;

                    // Tiles lying wholly outside the visible rectangle are skipped. The buffer may
                    // be larger than the view, so its corners outside the view stay white.
                    if (
                        (pixelY + 256 < visibleArea.top) ||
                        (pixelY > visibleArea.bottom) ||
                        (pixelX + 256 < visibleArea.left) ||
                        (pixelX > visibleArea.right)
                    ) {
                        continue;
                    }

                    Tile tile = tileSource.getTile(tileX, tileY, zoom);
                    tile.draw(bufferCanvas, offsetX, offsetY);
                }
            }

            // getDrawDelay returns Long.MAX_VALUE here, which stops the timer. An override that
            // returns less keeps dirty set and the timer running, so the next draw repaints the
            // buffer again.
            long delay = Long.MAX_VALUE;
            long drawDelay = getDrawDelay(bufferCanvas);

            delay = Math.min(delay, drawDelay);

            if (delay < Long.MAX_VALUE){
                redrawScheduler.setRunning(true);
                dirty = true;
            } else {
                redrawScheduler.setRunning(false);
            }
        }

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), clearPaint);
        Matrix matrix = new Matrix();
        float s = scale * densityScale;
        matrix.postScale(s, s);
        // Centres the scaled buffer in the target canvas: width 320, densityScale 2, bufferSize
        // 576, scale 1 gives (640 − 1152)/2 = −256. drawScale then multiplies both the scale and
        // the translation.
        float transX = (width * densityScale - (bufferSize * scale * densityScale)) / 2;
        float transY = (height * densityScale - (bufferSize * scale * densityScale)) / 2;
        matrix.postTranslate(transX, transY);
        matrix.postScale(drawScale, drawScale);
        canvas.drawBitmap(buffer, matrix, bitmapPaint);
	}
	
	protected long getDrawDelay(Canvas bufferCanvas) {
		return Long.MAX_VALUE;
	}

	public int getZoom() {	
		return zoom;
	}

    public void invalidate() {
        dirty = true;
    }

	public void clearCache() {
		tileSource.clear();
	}

    public void scrollBy(int stepX, int stepY) {
        // Screen deltas are divided by drawScale and subtracted, so dragging right moves the
        // centre left; the int cast drops the fraction.
        setCenter(centerX - (int)(stepX / drawScale), centerY - (int)(stepY / drawScale));

        updateBounds();
    }

    public void onTap(long viewX, long viewY) {
        // The tapped view point becomes the centre: the view point is turned back through the
        // draw and density scales into map pixels around the centre.
        float dx = (viewX / drawScale - width * densityScale / 2) / densityScale;
        float dy = (viewY / drawScale - height * densityScale / 2) / densityScale;
        // For example, viewX 400, drawScale 1, width 320, densityScale 2: (400 − 320)/2 = 40, so
        // the centre moves 40 pixels right.
        setCenter(centerX + dx, centerY + dy);
    }

    public void onTap(float viewX, float viewY) {
        // The float position is truncated to a whole pixel before conversion.
        onTap((long) viewX, (long) viewY);
    }

    public void setLimitsEnabled(boolean enableLimits) {
        this.limitsEnabled = enableLimits;
        // The minimums are set here and the maximums follow from them; setZoom recomputes the maximums.
        if (enableLimits) {
            // The centre stays at least half a view from the map's top-left edge. For example,
            // width 320 and getMaxX 10 give limits 160..2720.
            this.limitMinX = width / 2;
            this.limitMinY = height / 2;
            this.limitMaxX = limitMinX + tileSource.getMaxX(zoom) * 256;
            this.limitMaxY = limitMinY + tileSource.getMaxY(zoom) * 256;
        }
    }

    public void centerOnMap() {
            // Puts the map's top-left corner at the view's top-left, which equals
            // limitMinX/limitMinY when limits are on.
            setCenter(width / 2, height / 2);
        updateBounds();
    }

    public void setCenter(float centerX, float centerY) {
        dirty = true;
        this.centerX = centerX;
        this.centerY = centerY;
        if (limitsEnabled) {
            // The minimum is applied first, so if the minimum exceeds the maximum, the maximum
            // wins.
            if (centerX < limitMinX) this.centerX = limitMinX;
            if (this.centerX > limitMaxX) this.centerX = limitMaxX;
            if (centerY < limitMinY) this.centerY = limitMinY;
            if (this.centerY > limitMaxY) this.centerY = limitMaxY;
        }

        updateBounds();
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        // Clamps the current zoom through setZoom, which also rescales the centre and limits.
        if (zoom > maxZoom) setZoom(maxZoom);
    }

    public void setScale(float scale) {
        // Over-zoom doubles every requested scale, magnifying the buffer one step beyond maxZoom
        // without fetching deeper tiles.
        this.scale = overZoom ? scale * 2 : scale;
	}

    public void setDrawScale(float scale) {
        this.drawScale = scale;
    }

	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;

		createBuffer();
	}

	public void setZoom(int newZoom) {
        dirty = true;
        // Each zoom change resets the scale to 1, or to 2 while over-zoomed.
        setScale(1);
		float newX;
		float newY;
		if (newZoom < minZoom) newZoom = minZoom;
		if (newZoom > maxZoom) newZoom = maxZoom;

		// The centre scales by 2 per level so the same map point stays centred: going from zoom 14
		// to 16 turns (1000,800) into (4000,3200).
		if (zoom > newZoom) {
			newX = (float) (centerX / Math.pow(2, (zoom - newZoom)));
			newY = (float) (centerY / Math.pow(2, (zoom - newZoom)));
		} else {
			newX = (float) (centerX * Math.pow(2, (newZoom - zoom)));
			newY = (float) (centerY * Math.pow(2, (newZoom - zoom)));
		}

        this.zoom = newZoom;

        // The maximums are rebuilt from the existing minimums even when limits are off; setCenter
        // only applies them when limitsEnabled is set.
        this.limitMaxX = limitMinX + tileSource.getMaxX(zoom) * 256;
        this.limitMaxY = limitMinY + tileSource.getMaxY(zoom) * 256;

        setCenter(newX, newY);
	}

	public void zoomIn() {
		if (zoom < maxZoom) {
			setZoom(zoom + 1);
		} else {
            // The first zoomIn at maxZoom sets overZoom, and setZoom(maxZoom) then yields scale 2
            // through setScale; further calls do nothing.
            if (!overZoom) {
                overZoom = true;
                setZoom(maxZoom);
            }
        }
	}

	public void zoomOut() {
		if (zoom > minZoom) {
            // Leaving over-zoom only drops the doubled scale and keeps the zoom level. This branch
            // runs only when zoom is above minZoom.
            if (overZoom) {
                overZoom = false;
                setScale(1);
            } else {
                setZoom(zoom - 1);
            }
		}
	}
}
