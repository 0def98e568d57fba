/*
 * Runs on the UI thread with the server's reply text and always dismisses the progress dialog
 * first. A reply beginning with "SUCCESS: " saves the walk id, uuid and sent comment to the track,
 * clears temp data and finishes the activity. Any other reply shows an alert whose OK finishes the
 * activity.
 */
package hu.miraria.guideathand.track_module;

import android.app.AlertDialog;
import android.util.Log;

class UploadResultHandler implements Runnable {
    final UploadTask task;
    final String result;
    final String comment;

    UploadResultHandler(UploadTask task, String result, String comment) {
        this.task = task;
        this.result = result;
        this.comment = comment;
    }

    @Override
    public void run() {
        try {
            task.dialog.dismiss();
            if (!result.startsWith("SUCCESS: ")) {
                // Drops the first six characters and trims. A reply shorter than six characters,
                // or null, throws here and is reported as a failure after the dialog is dismissed.
                String errMsg = result.substring(6).trim();
                AlertDialog.Builder builder;
                // For example, "ERROR: UID not valid" loses its first six characters and is
                // trimmed to "UID not valid", which picks the invalid-uid title.
                if (errMsg.startsWith("UID not valid")) {
                    builder = new AlertDialog.Builder(task.activity)
                            .setTitle(task.strings.getString("UploadNotCompletedInvalidUid"))
                            .setPositiveButton("OK", new InvalidUidDialogListener(this));
                } else {
                    builder = new AlertDialog.Builder(task.activity)
                            .setTitle(task.strings.getString("UploadNotCompletedTitle"))
                            .setPositiveButton("OK", new UploadFailedDialogListener(this));
                }
                builder.show();
            } else {
                // The walk id is everything after the nine characters of "SUCCESS: " and is not
                // trimmed, so "SUCCESS: 1234" gives "1234".
                String walkId = result.substring(9);
                task.trackManager.setTrackFiles(task.track.getId(), walkId, task.uuid);
                task.trackManager.setTrackComment(task.track.getId(), comment);
                task.application.clearTemp();
                task.activity.finish();
            }
        } catch (Exception e) {
            Log.e(UploadResultHandler.class.getName(), "Cannot upload track!", e);
            // An alert needs a live activity window, so once the activity is finishing or
            // destroyed the failure is only logged.
            if (!task.activity.isFinishing() && !task.activity.isDestroyed()) {
                new AlertDialog.Builder(task.activity)
                        .setTitle(task.strings.getString("UploadNotCompletedTitle"))
                        .setPositiveButton("OK", new UploadFailedDialogListener(this))
                        .show();
            }
        }
    }
}
