/*
 * Deletes the selected track, passing false to deleteTrackData, when the popup's second delete
 * button is clicked. Like the other delete listener, it shows a progress dialog and then hands the
 * work to DeleteTrackWithoutMomentsTask on a new thread.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import localization.LocalizedStrings;
import track.TrackManager;

class DeleteTrackWithoutMomentsClickListener implements View.OnClickListener {
	final TracksActivity activity;
	final LocalizedStrings strings;
	final TrackManager trackManager;
	DeleteTrackWithoutMomentsClickListener(TracksActivity activity,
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
		// Created on the UI thread so the background task can post its UI update back to this
		// thread.
		final Handler handler = new Handler();
		new Thread(new DeleteTrackWithoutMomentsTask(this, handler, dialog)).start();				
	}
}
