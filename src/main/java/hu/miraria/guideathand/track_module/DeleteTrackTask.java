/*
 * Runs on a worker thread: deletes the selected track with the flag set to true, then posts a
 * DeleteTrackUiUpdate through the handler so the UI thread refreshes the list.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.os.Handler;

class DeleteTrackTask implements Runnable {
	final DeleteTrackClickListener clickListener;
	final Handler handler;
	final ProgressDialog dialog;
	DeleteTrackTask(DeleteTrackClickListener clickListener,
			Handler handler, ProgressDialog dialog) {
		this.clickListener = clickListener;
		this.handler = handler;
		this.dialog = dialog;
	}
	@Override
	public void run() {
		// selectedTrackId is read when the thread runs, not at click time; the list item click set
		// it before the popup was shown.
		clickListener.trackManager.deleteTrackData(clickListener.activity.selectedTrackId, true);
		handler.post(new DeleteTrackUiUpdate(this));
	}
}
