/*
 * Posted to the UI thread when UploadTask throws. It dismisses the progress dialog and shows a
 * not-completed alert whose OK button finishes the activity.
 */
package hu.miraria.guideathand.track_module;

import android.app.AlertDialog;

class UploadErrorHandler implements Runnable {
    final UploadTask task;

    UploadErrorHandler(UploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.dismiss();
        new AlertDialog.Builder(task.activity)
                .setTitle(task.strings.getString("UploadNotCompletedTitle"))
                .setPositiveButton("OK", new UploadErrorDialogListener(this))
                .show();
    }
}
