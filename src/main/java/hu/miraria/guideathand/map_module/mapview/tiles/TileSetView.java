/*
 * View that paints a white background and then lets its MapView renderer draw on top, turning
 * touch input into renderer calls. One-finger drags scroll, a short press and release counts as a
 * tap, and a two-finger pinch scales the map temporarily and turns into one zoom step on release.
 * The gesture fields are reset on ACTION_DOWN and read on later MOVE and UP events. invalidate is
 * blocked between onPause and onResume. Most methods need setRenderer to have been called first.
 */
package hu.miraria.guideathand.map_module.mapview.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import map.tiles.MapView;

/**
 * View drawing a tile map, with dragging, tapping and pinch zooming.
 */
public class TileSetView extends View {
	protected Handler handler;

	protected MapView tileRenderer;

	/**
	 * downX/downY mark where the gesture began, for tap detection; lastX/lastY mark the last
	 * handled point, for per-move scroll deltas.
	 */
	private int downX;
	private int downY;
	private int lastX;
	private int lastY;

	/**
	 * Finger spacing at the previous event; 0 while fewer than two pointers are down.
	 */
	private float pointerDistance;

	/**
	 * Cumulative pinch factor of the current gesture, reset to 1 on down and kept within 0.5 to 2.
	 */
	private float zoomScale;
	/**
	 * 1 until setScreenScale is called, as the renderer's draw scale.
	 */
	private float screenScale = 1;

	private boolean touchEnabled = true;

	/**
	 * Set once a pinch has scaled the map in this gesture, so that release turns dragging back on.
	 */
	private boolean pinched;

	private boolean redrawEnabled = true;

	public TileSetView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.handler = new Handler();
		// The second Handler replaces the first; message 1 on it redraws the view.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					invalidate();
				}
			}
		};
	}

	@SuppressLint("NewApi")
	private float getPointerDistance(MotionEvent event) {
		try {
			if (event.getPointerCount() < 2)
				return 0;

			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);

			return (float) Math.sqrt(dx * dx + dy * dy);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public void invalidateMap() {
		tileRenderer.releaseTiles();
	}

	public void onPause() {
		redrawEnabled = false;
	}

	public void onResume() {
		redrawEnabled = true;
	}

	public int getZoomLevel() {
		return tileRenderer.getZoom();
	}

	public void zoomIn() {
		tileRenderer.zoomIn();
		invalidate();
	}

	public void zoomOut() {
		tileRenderer.zoomOut();
		invalidate();
	}

	@Override
	public void invalidate() {
		if (!redrawEnabled)
			return;
		if (tileRenderer != null) {
			tileRenderer.invalidate();
		}
		super.invalidate();
	}

	public void dispose() {
		tileRenderer = null;
		System.gc();
	}

	public void resetView() {
		tileRenderer.clearCache();
		invalidate();
	}

	public void setViewSize(int width, int height) {
		tileRenderer.setSize(width, height);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// erase previous frames
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);

		if (tileRenderer != null) {
			tileRenderer.draw(canvas);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Secondary pointer down and up events carry index bits in getAction and match no case, so
		// they fall through to super.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			lastX = (int) event.getX();
			lastY = (int) event.getY();
			// Usually only one finger is down here, so this is normally 0 and the first two-finger
			// move only records a distance.
			pointerDistance = getPointerDistance(event);
			zoomScale = 1;
			pinched = false;
			Log.i("DISTANCE", "pointerDistance: " + pointerDistance);
			invalidate();
			// Returning true on down is what makes the view receive the later move and up events.
			return true;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			int dx = (int) event.getX() - lastX;
			int dy = (int) event.getY() - lastY;

			float dist = getPointerDistance(event);
			// Example: spacing grows from 100 to 150 px, giving zoomScale 1 × 1.5 = 1.5; growing
			// further to 300 gives 1.5 × 2 = 3, clamped to 2.
			if (dist > 5.0f) {
				if (pointerDistance > 5.0f) {
					zoomScale *= dist / pointerDistance;
					if (zoomScale > 2.0f) {
						zoomScale = 2.0f;
					}
					if (zoomScale < 0.5f) {
						zoomScale = 0.5f;
					}
					// Dragging stays off from the first pinch until the release.
					touchEnabled = false;
					pinched = true;
					tileRenderer.setScale(zoomScale);
				}
				pointerDistance = dist;
				Log.i("DISTANCE", "pointerDistance: " + pointerDistance);
			} else {
				if (touchEnabled) {
					// Scrolls by the movement since the last one-finger event.
					tileRenderer.scrollBy(dx, dy);
				}
				lastX = (int) event.getX();
				lastY = (int) event.getY();
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			int totalDX = (int) event.getX() - downX;
			int totalDY = (int) event.getY() - downY;
			int frameDX = (int) event.getX() - lastX;
			int frameDY = (int) event.getY() - lastY;
			tileRenderer.setScale(1.0f);

			// Past 1.5 the map zooms in one level and below 0.75 it zooms out; between them the
			// pinch is dropped, because the scale was already reset to 1 above. For example, a
			// release at 1.3 snaps back.
			if (zoomScale > 1.5f || zoomScale < 0.75f) {
				if (zoomScale > 1.5f) {
					zoomIn();
				} else {
					zoomOut();
				}
				touchEnabled = true;
			} else {
				if (touchEnabled) {
					tileRenderer.scrollBy(frameDX, frameDY);
				}
				// A tap needs under 50 px of total travel on both axes, multiplied by screenScale,
				// so a screenScale of 2 allows up to 99 px.
				if (Math.abs(totalDX) < 50.0f * screenScale
						&& Math.abs(totalDY) < 50.0f * screenScale && touchEnabled) {
					tileRenderer.onTap(event.getX(), event.getY());
				}
				// A pinch too small to change the zoom re-enables dragging here; a zoom step
				// re-enables it above.
				if (pinched) {
					touchEnabled = true;
				}
			}
			invalidate();
			break;

		}
		return super.onTouchEvent(event);
	}

	public void setMaxZoom(int z) {
		if (tileRenderer != null) {
			tileRenderer.setMaxZoom(z);
		}
	}

	public void setRenderer(MapView renderer) {
		this.tileRenderer = renderer;
		invalidate();
	}

	public void setScreenScale(float screenScale) {
		this.screenScale = screenScale;
		// Also sets the renderer's draw scale, so the renderer must be set first.
		this.tileRenderer.setDrawScale(screenScale);
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public void setZoomLevel(int z) {
		tileRenderer.setZoom(z);
		invalidate();
	}

}
