/*
 * Deletes the selected track, passing true to deleteTrackData, when the popup's delete button is
 * clicked. A progress dialog is shown first, then a DeleteTrackTask does the work on a new thread.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import localization.LocalizedStrings;
import track.TrackManager;

class DeleteTrackClickListener implements View.OnClickListener {
	final TracksActivity activity;
	final LocalizedStrings strings;
	final TrackManager trackManager;
	DeleteTrackClickListener(TracksActivity activity,
			LocalizedStrings strings, TrackManager trackManager) {
		this.activity = activity;
		this.strings = strings;
		this.trackManager = trackManager;
	}

	@Override
	public void onClick(View v) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(strings.get("Delete") + " ...");
		dialog.show();
		// The Handler is created here because onClick runs on the UI thread, so the task can post
		// its UI update back to that thread.
		final Handler handler = new Handler();
		new Thread(new DeleteTrackTask(this, handler, dialog)).start();				
	}
}
