/*
 * View that owns a TileRenderer and a Handler on which message 1 triggers invalidate. Unless
 * paused by onPause, invalidate has the renderer prepare a frame and then schedules a redraw.
 * Subclasses drive zoom, size and centre through the same renderer. dispose drops it, after which
 * only null-checked calls stay usable.
 */
package hu.miraria.guideathand.map_module.mapview.google_maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import render.TileRenderer;

/**
 * View that draws its map through a TileRenderer and pauses redrawing between onPause and onResume.
 */
public class GoogleMapView extends View {
	protected TileRenderer renderer;
	private boolean redrawEnabled = true;

	protected Handler handler;

	public GoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The handler belongs to the thread that builds the view; the renderer receives it, and
		// message 1 causes a redraw.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					invalidate();
				}
			}
		};
		renderer = new TileRenderer(handler, getResources().getDisplayMetrics().density);
		setTag(null);
	}

	public void onPause() {
		redrawEnabled = false;
	}

	public void onResume() {
		redrawEnabled = true;
	}

	public int getZoomLevel() {
		return renderer.getZoom();
	}

	public void zoomIn() {
		// The renderer's scale is reset to 1 before stepping a zoom level, and the same order is
		// used in zoomOut.
		renderer.setScale(1);

		renderer.zoomIn();
		invalidate();
	}

	public void zoomOut() {
		renderer.setScale(1);

		renderer.zoomOut();
		invalidate();
	}

	@Override
	public void invalidate() {
		// While paused, neither prepareFrame nor the redraw runs; onResume does not redraw on its
		// own.
		if (!redrawEnabled) {
			return;
		}
		if (renderer != null) {
			renderer.prepareFrame();
		}
		super.invalidate();
	}

	public void dispose() {
		renderer = null;
		System.gc();
	}

	public void setViewSize(int width, int height) {
		renderer.setViewSize(width, height);
		invalidate();
	}

	public void setMaxZoom(int z) {
		if (renderer != null) {
			renderer.setMaxZoom(z);
		}
	}

	public void setRenderer(TileRenderer renderer) {
		this.renderer = renderer;
		invalidate();
	}

	public void setScreenScale(float screenScale) {
		renderer.setScreenScale(screenScale);
	}

	public void setTouchEnabled(boolean b) {
	}

	public void setZoomLevel(int i) {
		renderer.setZoom(i);
		invalidate();
	}

}
