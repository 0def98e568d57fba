/*
 * Worker-thread half of the second delete action: it calls deleteTrackData with the flag set to
 * false, then posts DeleteTrackWithoutMomentsUiUpdate so the list refresh happens on the UI
 * thread.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.os.Handler;

class DeleteTrackWithoutMomentsTask implements Runnable {
	final DeleteTrackWithoutMomentsClickListener clickListener;
	final Handler handler;
	final ProgressDialog dialog;
	DeleteTrackWithoutMomentsTask(DeleteTrackWithoutMomentsClickListener clickListener,
			Handler handler, ProgressDialog dialog) {
		this.clickListener = clickListener;
		this.handler = handler;
		this.dialog = dialog;
	}
	@Override
	public void run() {
		// The only difference from DeleteTrackTask is the false flag; the track id comes from the
		// activity's current selection.
		clickListener.trackManager.deleteTrackData(clickListener.activity.selectedTrackId, false);
		handler.post(new DeleteTrackWithoutMomentsUiUpdate(this));
	}
}
