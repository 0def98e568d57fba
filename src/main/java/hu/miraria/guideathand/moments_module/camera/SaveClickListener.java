/*
 * Accepts the reviewed picture by recording it in the current moment and in the activity's result
 * list.
 */
package hu.miraria.guideathand.moments_module.camera;

import android.view.View;
import android.view.View.OnClickListener;

import hu.miraria.guideathand.moments_module.model.MomentPicture;

import track.TrackManager;

/**
 * Stores the reviewed picture in the current moment. It keeps capturing while the moment has room,
 * otherwise returns the pictures and finishes.
 */
class SaveClickListener implements OnClickListener {

	final PostSaveSetup postSave;

	final TrackManager trackManager;

	SaveClickListener(PostSaveSetup postSave, TrackManager trackManager) {
		this.postSave = postSave;
		this.trackManager = trackManager;
	}

	@Override
	public void onClick(View v) {
		// The moment receives the name without the .jpg extension, while the returned
		// MomentPicture gets it appended.
		TrackManager.currentMoment.savePicture(this.postSave.fileName, GHCameraActivity.isRotatedOf(this.postSave.saver.activity));
		MomentPicture temp = new MomentPicture();
		temp.setFileName(this.postSave.fileName + ".jpg");
		GHCameraActivity.getPictures(this.postSave.saver.activity).add(temp);
		if (TrackManager.currentMoment.getPhotosLeft() > 0) {
			GHCameraActivity.resumePreview(this.postSave.saver.activity);
		} else {
			GHCameraActivity.closeWithPictures(this.postSave.saver.activity);
			this.postSave.saver.activity.finish();
		}
		// Cleared last in both branches, so the next shutter tap is accepted.
		this.postSave.saver.activity.takingPicture = false;
	}
}
