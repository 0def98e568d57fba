/*
 * Draws a horizontal panorama from pictures scaled to the view's height and laid side by side into
 * one strip, drawn twice end to end so scrolling wraps around. Once the view has a height, a
 * background thread reads each picture's size, builds the slices and pre-scales bitmaps into a
 * cache, which drawSlices refills on a miss. In automatic mode accelerometer and magnetometer
 * readings become an azimuth that sets the scroll offset. In manual mode a drag scrolls and pans,
 * a two-finger spread zooms, and a short tap reports the picture under the finger to a listener.
 * Sensor listening starts when loading ends and is also switched by the owning screen.
 */
package hu.miraria.guideathand.panorama_module;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import hu.miraria.guideathand.poi_module.model.POIPicture;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import app.ui.BitmapUtil;
import app.ui.RingBitmapCache;

public class PanoramaView extends View implements SensorEventListener {
	
	// Manual mode scrolls by touch, automatic mode follows the device orientation
	public static final int MODE_MANUAL=0, MODE_AUTOMATIC=1;

	public interface PanoramaClickListener {
		public void onPictureSelected(String description);
	}
	
	private Paint paint;
	/**
	 * scale is the zoom factor, kept at 1 or more by onTouchEvent; lastTouchX and lastTouchY set
	 * to -1 mark a pinch so the next move does not scroll.
	 */
	private float lastTouchX, lastTouchY, downX, downY, scale = 1.0f;
	/**
	 * totalWidth is the sum of the scaled slice widths, and so the period after which the strip
	 * repeats.
	 */
	private int viewHeight = 0, viewWidth = 0, totalWidth;
	/**
	 * scrollOffset is in unzoomed strip units, while yOffset is a pixel shift kept between
	 * viewHeight*(1-scale) and 0 by touch handling.
	 */
	private float scrollOffset = 0, yOffset = 0;
	private float pinchStartDistance = 0;
	private int mode = MODE_AUTOMATIC;
	private double azimuth = -1;
	private List<POIPicture> pictures;
	/**
	 * Null means loading has not started; onDraw then draws nothing and loadPictures may start a
	 * load.
	 */
	private List<PanoramaSlice> slices;
	
	private float[] gravityValues;
    private float[] geomagneticValues;

    /**
     * Scaled bitmaps keyed by file path, shared by the loader thread and drawSlices.
     */
    private RingBitmapCache bitmapCache = new RingBitmapCache(5);

    private long lastInvalidateTime = 0;

	/**
	 * Created on the thread that builds the view, so the loader thread can post its completion
	 * back to it.
	 */
	private Handler handler = new Handler();
	private PanoramaClickListener panoramaClick;
	

	public int getMode() {
		return mode;
	}

	public PanoramaClickListener getPanoramaClick() {
		return panoramaClick;
	}
	
	public void clearCache()
	{
		bitmapCache.clear();
	}

	@Override
	public void invalidate() {
        // Throttles redraws to one per 40 ms (about 25 per second); calls inside that window are
        // dropped rather than queued.
        if (System.currentTimeMillis() - lastInvalidateTime < 40)
            return;
        super.invalidate();
        lastInvalidateTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Both sensors report to onSensorChanged at SENSOR_DELAY_NORMAL.
	 */
	public void registerSensors()
	{
		SensorManager sensorManager = (SensorManager) getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor mAccelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mMagnetometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, mMagnetometer,
                SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void unregisterSensors()
	{
		SensorManager sensorManager = (SensorManager) getContext()
				.getSystemService(Context.SENSOR_SERVICE);
		// Removes this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}
	
	/**
	 * One picture's place in the strip: offsetX is its left edge, width its scaled width, scale
	 * the factor from file pixels to the view height.
	 */
	private class PanoramaSlice
	{
		public float offsetX;
		public float width;
		public String path;
		public String description;
		public float scale;
	}

	@SuppressLint("HandlerLeak")
	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextSize(14);
		paint.setColor(Color.WHITE);

	}

    private int getDisplayRotation()
    {
        try 
        {
            return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            // If the window service lookup fails, ROTATION_90 is returned instead.
            return Surface.ROTATION_90;
        }
    }

	@SuppressLint("NewApi")
	private float pointerDistance(MotionEvent e) {
		try {
			// Fewer than two pointers give 0, which keeps onTouchEvent below its 50-pixel pinch
			// threshold.
			if (e.getPointerCount() < 2)
				return 0;
			float x = e.getX(0) - e.getX(1);
			float y = e.getY(0) - e.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	private void drawSlices(Canvas canvas, float offset) {
		synchronized (slices) {
			for (PanoramaSlice slice : slices) {
				// Left edge in unzoomed units, e.g. offsetX 800, offset 0, scrollOffset 700 gives
				// x = 100; slices wholly left of 0 or right of viewWidth are skipped.
				float x = slice.offsetX + offset - scrollOffset;
				if (x > viewWidth || x + slice.width < 0)
					continue;
								
				Bitmap bmp = bitmapCache.get(slice.path);
				// On a cache miss the file is decoded, scaled by slice.scale, cached, and the
				// full-size original is recycled.
				if (bmp == null) {
					Log.i("loadBitmap", slice.path);
					Bitmap bmpOrig = BitmapFactory.decodeFile(slice.path);		
					bmp = Bitmap.createScaledBitmap(bmpOrig, (int) (bmpOrig.getWidth() * slice.scale), (int) (bmpOrig.getHeight() * slice.scale), true);
					
					bitmapCache.put(slice.path, bmp);
					BitmapUtil.recycleBitmap(bmpOrig);
				}
				
				Matrix m = new Matrix();
				m.postScale(scale, scale);				
				// Translating after scaling multiplies x by scale so the position zooms with the
				// bitmap, while yOffset is already in pixels.
				m.postTranslate(x * scale, yOffset);
				canvas.drawBitmap(bmp, m, paint);								
			}
		}
	}

	private void handleTap(float x) {
		// The strip is drawn zoomed by scale (drawSlices), so the tap is taken back to strip units.
		x = x / scale;

		// Both copies (offset 0 and totalWidth) are checked, matching onDraw's two passes, so a
		// tap on the wrapped copy still hits a slice.
		for (int page = 0; page < 2; page++) {
			int offset = totalWidth * page;
			for (PanoramaSlice slice : slices) {
				float left = slice.offsetX + offset - scrollOffset;
				if (x > left && x < left + slice.width)
					if (panoramaClick != null)
						panoramaClick.onPictureSelected(slice.description);
			}
		}

	}

	private void loadPictures() {
		// Slices are scaled to the view height, so until a layout gives one this returns and
		// onLayout retries.
		if (viewHeight == 0)
			return;
		
		// A non-null list means loading has run or is running, so later layouts start no second
		// thread; setPictures clears it to force a reload.
		if (slices != null)
			return;

		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Processing ...");
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Set before the lock is taken, so onDraw sees a non-null list and drawSlices
				// waits on the same lock until the loop ends.
				slices = new ArrayList<PanoramaView.PanoramaSlice>();
				
				synchronized (slices) {
					System.gc();
					
					int offsetX = 0;
					for (POIPicture pic : pictures) {
						try {
							Log.i("setupPics", "" + pic.getName());
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds= true;
							// inJustDecodeBounds reads only the size; a picture without a path
							// falls back to resolveFile of its name plus ".gh".
							BitmapFactory.decodeFile(pic.getPath() != null ? pic.getPath() : AppSettings.resolveFile(pic.getName() + ".gh"), options);
							// Unreadable files are skipped without leaving a gap, since offsetX
							// does not advance.
							if (options.outWidth <= 0 || options.outHeight <= 0)
								continue;
							
							PanoramaSlice slice = new PanoramaSlice();
							// E.g. a 2000x1000 file in a 500-pixel-high view gives ratio 0.5,
							// width 1000, and the next slice starts 1000 further right.
							float ratio = (1f * viewHeight) / options.outHeight;
							slice.path =  pic.getPath() != null ? pic.getPath() : AppSettings.resolveFile(pic.getName() + ".gh");
							slice.offsetX = offsetX;
							slice.scale = ratio;
							slice.width = options.outWidth * ratio;
							slice.description = pic.getDescription();

							offsetX += options.outWidth * ratio;
							slices.add(slice);
							
							// Pre-fills the cache so the first draw need not decode on the UI
							// thread.
							if (bitmapCache.get(slice.path) == null) {
								Log.i("loadBitmap", slice.path);
								Bitmap bmpOrig = BitmapFactory.decodeFile(slice.path);		
								Bitmap bmp = Bitmap.createScaledBitmap(bmpOrig, (int) (bmpOrig.getWidth() * slice.scale), (int) (bmpOrig.getHeight() * slice.scale), true);								
								bitmapCache.put(slice.path, bmp);
								BitmapUtil.recycleBitmap(bmpOrig);
							}
							
						} catch (Throwable ex) {
							// Throwable also covers OutOfMemoryError; if decoding fails after
							// slices.add, the slice stays and drawSlices tries again when it
							// becomes visible.
							ex.printStackTrace();
						}
					}
					totalWidth = offsetX;					
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the handler's thread and stops if the view is no longer attached
						// to a window.
						if (getWindowToken() == null)
							return;
						progressDialog.dismiss();
						invalidate();
						
						// Orientation listening starts only now, when totalWidth is known for
						// azimuth scrolling.
						registerSensors();
					}
				});
			}

		});
		
		t.start();

	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (slices == null)
			return;
		
		drawSlices(canvas, 0);
		// The second copy fills the area past the strip's end, e.g. totalWidth 3000, scrollOffset
		// 2800, width 480: the first copy covers 200 pixels, the second the rest.
		drawSlices(canvas, totalWidth);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// In the layout editor no pictures are loaded.
		if (this.isInEditMode())
			return;

		viewHeight = bottom - top;
		viewWidth = right - left;
		viewHeight = getHeight();

		// The first layout with a height starts loading; later layouts return early at the null
		// check.
		loadPictures();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings are ignored in manual mode, so on returning to automatic the stored values are
		// the old ones.
		if (mode != MODE_AUTOMATIC)
			return;

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravityValues = new float[3];
			gravityValues[0] = event.values[0];
			gravityValues[1] = event.values[1];
			gravityValues[2] = event.values[2];
			// Only magnetometer events reach the azimuth step; an accelerometer event just stores
			// gravity.
			return;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            // Ignore small changes of the magnetic field
            if (geomagneticValues!=null){
				float dMx = Math.abs(geomagneticValues[0] - event.values[0]);
				float dMy = Math.abs(geomagneticValues[1] - event.values[1]);
				float dMz = Math.abs(geomagneticValues[2] - event.values[2]);
	
				// If no axis moved by more than 2, the event is dropped and the reference is kept,
				// so slow drift adds up until one axis passes 2.
				if (dMx <= 2 && dMy <= 2 && dMz <= 2) {
					return;
				}
            }

			geomagneticValues = new float[3];
			geomagneticValues[0] = event.values[0];
			geomagneticValues[1] = event.values[1];
			geomagneticValues[2] = event.values[2];
			Log.i("mGeomagnetic", geomagneticValues[0] + " "
					+ geomagneticValues[1] + " " + geomagneticValues[2]);
		}

		if (gravityValues != null && geomagneticValues != null) {
			float[] mRotationM = new float[9];
			float[] mInclinationM = new float[9];
			if (SensorManager.getRotationMatrix(mRotationM, mInclinationM,
					gravityValues, geomagneticValues)) {
				float[] vals = new float[3];

				// Remaps X and minus Z so the azimuth follows the direction the upright screen's
				// back faces.
				SensorManager.remapCoordinateSystem(mRotationM,
						SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z,
						mRotationM);
				SensorManager.getOrientation(mRotationM, vals);

				// vals[0] runs from -π to π; adding π gives 0 to 360 degrees, e.g. 0 becomes 180,
				// and % 360 turns 360 into 0.
				azimuth = (vals[0] + Math.PI) / Math.PI * 180 % 360;
				Log.i("giro_angle", "" + azimuth);

				// One full turn sweeps the strip once, e.g. azimuth 90 with totalWidth 4000 gives
				// scrollOffset 1000.
				scrollOffset = (float) ( (azimuth / 360.0 ) * totalWidth);
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are consumed but ignored in automatic mode, so no taps are reported either.
		if (mode == MODE_AUTOMATIC)
			return true;

		float x = e.getX();
		float y = e.getY();

		float distance = pointerDistance(e);

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - lastTouchX;
			float dy = y - lastTouchY;

			// Two fingers more than 50 pixels apart count as a pinch: with height 500, fingers
			// moving from 200 to 250 apart add 0.1 to scale.
			if (distance > 50 && viewHeight > 0) {
				float scaleDiff = distance - pinchStartDistance;
				scale += scaleDiff / viewHeight;
				if (scale < 1)
					scale = 1;

			} else if (lastTouchX > -1 && lastTouchY > -1) {
				// Dividing by scale keeps the strip under the finger at any zoom.
				scrollOffset -= dx / scale;
				lastTouchX = x;

				yOffset += dy;
				lastTouchY = y;

				// Wraps below zero, e.g. totalWidth 3000 and -100 gives 2900; the modulo keeps the
				// value under totalWidth.
				if (scrollOffset < 0)
					scrollOffset = totalWidth + scrollOffset;
				scrollOffset = scrollOffset % totalWidth;
			}
			// Vertical pan is limited to the zoomed overflow, e.g. scale 1.5 and height 500 give a
			// yOffset range of -250 to 0.
			float yMin = viewHeight - scale * viewHeight;
			if (yOffset < yMin)
				yOffset = yMin;
			if (yOffset > 0)
				yOffset = 0;

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// A release within 10 pixels of the down point on both axes counts as a tap.
			if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
				handleTap(x);
			}

		}

		// After a pinch event the distance becomes the next baseline and -1 suppresses scrolling
		// on the next move.
		if (distance > 50 && viewHeight > 0) {
			pinchStartDistance = distance;
			lastTouchX = -1;
			lastTouchY = -1;
		} else {
			lastTouchX = x;
			lastTouchY = y;
		}
		return true;
		
	}

	/**
	 * Resets zoom and vertical pan but keeps scrollOffset.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		scale = 1;
		yOffset = 0;
	}

	public void setPanoramaClick(PanoramaClickListener panoramaClick) {
		this.panoramaClick = panoramaClick;
	}

	public void setPictures(List<POIPicture> pictures) {
		this.pictures = pictures;
		// Clearing the slices lets loadPictures run again for the new list.
		slices = null;
		loadPictures();
	}


}
