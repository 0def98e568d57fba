package hu.miraria.guideathand.moments_module.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.view.View;

import hu.miraria.infoathand_csit.R;

import java.io.FileOutputStream;
import java.util.UUID;

import app.ui.AppLogger;
import app.ui.BitmapUtil;
import app.ui.BitmapUtils;

/**
 * Receives the JPEG data. It decodes, scales and, when held upright, turns the picture, then
 * writes it to the picture directory and posts the review step, or resumes capturing when saving
 * fails.
 */
class PictureSaver implements PictureCallback {

	final GHCameraActivity activity;

	PictureSaver(GHCameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The name is passed on without ".jpg"; SaveClickListener adds the extension again.
		String fileName = UUID.randomUUID().toString().toUpperCase();
		String filePath = GHCameraActivity.getApp(this.activity).getSettings().momentsDir + "/" + fileName + ".jpg";
		Bitmap bitmapSource;
		boolean saved = false;
		try {
			final int widthLimit = 960;
			final Size currentPictureSize = camera.getParameters().getPictureSize();
			// downsample while decoding when the picture is much wider than needed
			final long ratio = currentPictureSize.width / widthLimit;
			if (ratio > 1) {
				final Options options = new Options();
				options.inSampleSize = (int) ratio;
				bitmapSource = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} else {
				bitmapSource = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			// An upright hold gets a 90 degree turn; a rotated hold is stored unturned.
			if (!GHCameraActivity.isRotatedOf(this.activity)) {
				try {
					Bitmap bitmap = BitmapUtils.scaleAndRotate(bitmapSource, widthLimit, false, 90f);
					FileOutputStream out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.close();
					saved = true;
					BitmapUtil.recycleBitmap(bitmap);
					BitmapUtil.recycleBitmap(bitmapSource);
				} catch (Exception ex) {
					AppLogger.logException("cannot rotate bitmap", ex);
				}
			} else {
				try {
					Bitmap bitmap = BitmapUtils.scaleAndRotate(bitmapSource, widthLimit, false, 0f);
					FileOutputStream out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.close();
					saved = true;
					BitmapUtil.recycleBitmap(bitmap);
					BitmapUtil.recycleBitmap(bitmapSource);
				} catch (Exception ex) {
					AppLogger.logException("cannot resize bitmap", ex);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity.findViewById(R.id.camera_progress_indicator).setVisibility(View.GONE);
		// A picture that could not be saved is dropped as Cancel drops one: capturing resumes.
		if (!saved) {
			GHCameraActivity.resumePreview(this.activity);
			this.activity.takingPicture = false;
			return;
		}
		GHCameraActivity.getHandler(this.activity).post(new PostSaveSetup(this, fileName));
	}
}
