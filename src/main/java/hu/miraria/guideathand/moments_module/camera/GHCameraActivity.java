/*
 * Runs a camera screen that captures pictures one at a time and hands their file names back to the
 * caller. onCreate asks for the camera permission when needed, and setUpUi builds the screen once
 * it is held. The surface callbacks then open the camera, set its sizes and flash in
 * surfaceChanged, and start the preview. A capture autofocuses, then PictureSaver writes the file
 * and PostSaveSetup swaps in Save and Cancel, whose listeners reach this activity through the
 * static accessors. The orientation sensor sets isRotated, which decides how a picture is turned.
 */
package hu.miraria.guideathand.moments_module.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.infoathand_csit.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import localization.LocalizedStrings;

public class GHCameraActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

	/**
	 * Set by startPreview and cleared only by releaseCamera; the shutter button ignores taps while
	 * it is false.
	 */
	private boolean previewing;

	private SensorManager sensorManager;

	/**
	 * Opened in surfaceCreated; releaseCamera sets it to null on pause or when the surface is
	 * destroyed.
	 */
	private Camera camera;

	private GuideAtHandApplication app;

	/**
	 * Set by onSensorChanged when the roll differs from the first reading by more than 45 degrees;
	 * read through isRotatedOf.
	 */
	private boolean isRotated = false;

	/**
	 * Pictures accepted with Save, returned to the caller as the addedPictures extra.
	 */
	private ArrayList<MomentPicture> pictures = new ArrayList<MomentPicture>();

	private Handler handler = new Handler();

	/**
	 * Set when a capture starts and cleared by the save or cancel listener, or when surfaceChanged
	 * restarts the preview, so no second capture can start while one is being reviewed.
	 */
	protected boolean takingPicture = false;
	private float initialRoll = 0;

	static ArrayList getPictures(GHCameraActivity activity) {
		return activity.pictures;
	}

	static GuideAtHandApplication getApp(GHCameraActivity activity) {
		return activity.app;
	}

	static Camera getCamera(GHCameraActivity activity) {
		return activity.camera;
	}

	static Handler getHandler(GHCameraActivity activity) {
		return activity.handler;
	}

	static boolean isPreviewing(GHCameraActivity activity) {
		return activity.previewing;
	}

	static boolean isRotatedOf(GHCameraActivity activity) {
		return activity.isRotated;
	}

	static void setCaptureControls(GHCameraActivity activity, boolean show) {
		activity.showCaptureControls(show);
	}

	static void closeWithPictures(GHCameraActivity activity) {
		activity.returnPicturesAndClose();
	}

	static void resumePreview(GHCameraActivity activity) {
		activity.startPreview();
	}

	static void takePictureOf(GHCameraActivity activity) {
		activity.takePicture();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		app = (GuideAtHandApplication) getApplication();
		// From Android 6.0 the camera permission is granted at run time, so the screen is built
		// only once it is held.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			int checkResult = this.getPackageManager().checkPermission(android.Manifest.permission.CAMERA, this.getPackageName());
			if (checkResult != PackageManager.PERMISSION_GRANTED) {
				try {
					// requestPermissions is called reflectively
					java.lang.reflect.Method m = this.getClass().getMethod("requestPermissions", new Class[] { String[].class, Integer.TYPE });
					// Request code 1 is sent; onRequestPermissionsResult builds the UI if the user
					// agrees and does not check the code.
					m.invoke(this, new String[] { android.Manifest.permission.CAMERA }, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setUpUi();
			}
		} else {
			setUpUi();
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array means the request was interrupted, and it is treated as a denial.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			LocalizedStrings locStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
			String permissionMessage = locStrings.getString("PermissionDeniedTextCamera", getResources().getString(R.string.permission_denied_text_qr));
			String title = null;
			// shouldShowRequestPermissionRationale is true after a plain denial; when it is false,
			// as after the user chose not to be asked again, the second title and extra text are
			// used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
				title = locStrings.getString("PermissionDeniedTitle1", getResources().getString(R.string.permission_denied_title1));
			} else {
				title = locStrings.getString("PermissionDeniedTitle2", getResources().getString(R.string.permission_denied_title2));
				permissionMessage += ' ' + locStrings.getString("PermissionDeniedText2", getResources().getString(R.string.permission_denied_text2));
			}
			// The only button finishes the activity, so the camera screen never opens without the
			// permission.
			new AlertDialog.Builder(this)
				.setTitle(title).setMessage(permissionMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			setUpUi();
		}
	}

	private void setUpUi() {
		setContentView(R.layout.camera);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surface_camera);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		findViewById(R.id.camera_camera_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnPicturesAndClose();
				finish();
			}
		});
		findViewById(R.id.camera_camera_take_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap is dropped before the camera is open, while no preview has started, or
				// while an earlier capture is still being saved or reviewed.
				if (camera == null) {
					return;
				}
				if (!previewing) {
					return;
				}
				if (takingPicture) {
					return;
				}
				takingPicture = true;
				// The picture is taken whether or not focusing succeeded.
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						takePicture();
					}
				});
			}
		});
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Unregistered in returnPicturesAndClose and onDestroy.
		sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPicturesAndClose();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.i("", "camera paused");
		super.onPause();
		// Releasing on pause frees the camera; surfaceCreated opens it again when the surface is
		// recreated.
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		super.onDestroy();
	}

	@Override
	@SuppressLint("NewApi")
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (previewing) {
			camera.stopPreview();
		}
		Camera.Parameters parameters = camera.getParameters();
		try {
			// The surface size is tried as the preview size; if the camera rejects it, the
			// parameters are read again so the rejected value is not sent with the later settings.
			parameters.setPreviewSize(width, height);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(getClass().getName(), "camera setPreviewSize", e);
			parameters = camera.getParameters();
		}
		try {
			List<Size> availableSizes = parameters.getSupportedPictureSizes();
			Collections.sort(availableSizes, new Comparator<Size>() {
				@Override
				public int compare(Size object1, Size object2) {
					return object1.width - object2.width;
				}
			});
			// Keeps picture sizes shaped like the surface, falling back to all sizes when none
			// match; for a 1920x1080 surface (1.78), 1280x720 passes and 1280x960 (1.33) does not.
			List<Size> filteredSizes = filterSizesByAspect(availableSizes, width, height);
			if (filteredSizes.size() == 0) {
				filteredSizes = availableSizes;
			}
			// smallest picture size wider than 960 pixels
			for (Size entry : filteredSizes) {
				// With sorted widths 640, 960, 1280, 1920, 1280 is chosen because 960 is not
				// strictly greater; if no width exceeds 960, setPictureSize is never called and
				// the current size stays.
				if (entry.width > 960) {
					Log.i("PICTURE SIZE", entry.width + " - " + entry.height);
					parameters.setPictureSize(entry.width, entry.height);
					camera.setParameters(parameters);
					break;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "camera setPictureSize", e);
		}
		try {
			final String flashMode = Parameters.FLASH_MODE_AUTO;
			parameters.setFlashMode(flashMode);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(getClass().getName(), "camera setFlashMode", e);
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		takingPicture = false;
		startPreview();
	}

	private List<Size> filterSizesByAspect(List<Size> availableSizes, int width, int height) {
		// A size matches when its ratio is within 0.1 of this one. A zero height makes the ratio
		// infinite or NaN, so nothing matches and the caller falls back to all sizes.
		double targetRatio = ((double) width) / height;
		List<Size> sizes = new ArrayList<Size>();
		for (Size size : availableSizes) {
			double aspectRatio = ((double) size.width) / size.height;
			if (Math.abs(aspectRatio - targetRatio) < 0.1) {
				sizes.add(size);
			}
		}
		for (Size size : sizes) {
			Log.e("Preview", "COMPUTED::: " + size.width + "x" + size.height);
		}
		return sizes;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("", "surfaceCreated");
		camera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("", "surfaceDestroyed");
		releaseCamera();
	}

	/**
	 * Stops the preview before release and clears both fields, so later checks see the closed
	 * state; a second call does nothing because of the null check.
	 */
	private void releaseCamera() {
		try {
			if (camera != null) {
				if (previewing) {
					camera.stopPreview();
					previewing = false;
				}
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void startPreview() {
		showCaptureControls(true);
		camera.startPreview();
		previewing = true;
	}

	/**
	 * Exactly one set is visible: take panel, exit and shutter, or use panel, cancel and save.
	 */
	private void showCaptureControls(boolean show) {
		if (show) {
			findViewById(R.id.camera_take_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_camera_exit).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_camera_take_photo).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_use_panel).setVisibility(View.GONE);
			findViewById(R.id.camera_camera_cancel).setVisibility(View.GONE);
			findViewById(R.id.camera_camera_save).setVisibility(View.GONE);
		} else {
			findViewById(R.id.camera_take_panel).setVisibility(View.GONE);
			findViewById(R.id.camera_camera_exit).setVisibility(View.GONE);
			findViewById(R.id.camera_camera_take_photo).setVisibility(View.GONE);
			findViewById(R.id.camera_use_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_camera_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_camera_save).setVisibility(View.VISIBLE);
		}
	}

	private void returnPicturesAndClose() {
		Intent intent = new Intent();
		intent.putExtra("addedPictures", pictures);
		setResult(1, intent);
		releaseCamera();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
		}
		System.gc();
	}

	private void takePicture() {
		findViewById(R.id.camera_progress_indicator).setVisibility(View.VISIBLE);
		System.gc();
		// Only the JPEG callback is given. The camera stops its preview on capture, so
		// startPreview must run again, through Cancel, Save or a failed save, before the next
		// shot.
		camera.takePicture(null, null, new PictureSaver(this));
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// roll is measured relative to the first reading
			if (initialRoll == 0)
				initialRoll = event.values[2];
			// Example: first roll 10 and current roll 70 give 60, so the device counts as rotated;
			// current roll -20 gives -30 and it does not. Java's % keeps the sign, so the value
			// stays between -360 and 360.
			float roll = (event.values[2] - initialRoll) % 360;
			if (roll <= 45 && roll >= -45) {
				isRotated = false;
			} else if (roll < -45 || roll > 45) {
				isRotated = true;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
