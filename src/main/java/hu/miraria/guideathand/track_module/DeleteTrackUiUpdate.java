/*
 * Runs on the UI thread after a track deletion: reloads the track list, hides the confirmation
 * popup and closes the progress dialog.
 */
package hu.miraria.guideathand.track_module;

import android.view.View;

import hu.miraria.infoathand_csit.R;

class DeleteTrackUiUpdate implements Runnable {
	private final DeleteTrackTask task;

	DeleteTrackUiUpdate(DeleteTrackTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Loads every track again instead of removing one row, so the list matches whatever
		// deleteTrackData left behind.
		TracksActivity.getAdapter(task.clickListener.activity).setTracks(
				task.clickListener.trackManager.loadAllTracks());
		task.clickListener.activity.findViewById(R.id.tracks_popup).setVisibility(View.GONE);
		task.dialog.dismiss();
	}
}
