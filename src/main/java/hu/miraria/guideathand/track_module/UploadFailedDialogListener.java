/*
 * Finishes the upload activity when the user confirms the failure alert that UploadResultHandler
 * shows for an error reply or for an exception while handling a reply.
 */
package hu.miraria.guideathand.track_module;

import android.content.DialogInterface;

class UploadFailedDialogListener implements DialogInterface.OnClickListener {
    final UploadResultHandler handler;

    UploadFailedDialogListener(UploadResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        handler.task.activity.finish();
    }
}
