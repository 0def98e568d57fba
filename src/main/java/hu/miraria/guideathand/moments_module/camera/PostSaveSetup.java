/*
 * Runs on the main thread after a picture is saved, switching the screen to review mode and
 * binding Save and Cancel to listeners sharing this file name.
 */
package hu.miraria.guideathand.moments_module.camera;

import hu.miraria.infoathand_csit.R;

import track.TrackManager;

class PostSaveSetup implements Runnable {

	final PictureSaver saver;

	final String fileName;

	PostSaveSetup(PictureSaver saver, String fileName) {
		this.saver = saver;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		final TrackManager trackManager = GHCameraActivity.getApp(this.saver.activity).getRegistrableSingleton(TrackManager.class);
		GHCameraActivity.setCaptureControls(this.saver.activity, false);
		// Each capture installs new listeners, replacing the earlier ones, so Save always refers
		// to the latest file.
		this.saver.activity.findViewById(R.id.camera_camera_save).setOnClickListener(new SaveClickListener(this, trackManager));
		this.saver.activity.findViewById(R.id.camera_camera_cancel).setOnClickListener(new CancelClickListener(this));
	}

}
