/*
 * Closes the upload activity when the user confirms the alert that UploadResultHandler shows for a
 * reply reporting an invalid user id.
 */
package hu.miraria.guideathand.track_module;

import android.content.DialogInterface;

class InvalidUidDialogListener implements DialogInterface.OnClickListener {
    final UploadResultHandler handler;

    InvalidUidDialogListener(UploadResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        handler.task.activity.finish();
    }
}
