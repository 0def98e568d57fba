/*
 * Discards the picture under review: Cancel restarts the preview, which restores the capture
 * controls, and then lets a new capture start.
 */
package hu.miraria.guideathand.moments_module.camera;

import android.view.View;
import android.view.View.OnClickListener;

class CancelClickListener implements OnClickListener {

	final PostSaveSetup postSave;

	CancelClickListener(PostSaveSetup postSave) {
		this.postSave = postSave;
	}

	@Override
	public void onClick(View v) {
		GHCameraActivity.resumePreview(this.postSave.saver.activity);
		this.postSave.saver.activity.takingPicture = false;
	}
}
