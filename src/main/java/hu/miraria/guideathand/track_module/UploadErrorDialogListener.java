/*
 * Closes the upload activity once the user acknowledges the alert that UploadErrorHandler shows
 * when the upload thread throws.
 */
package hu.miraria.guideathand.track_module;

import android.content.DialogInterface;

class UploadErrorDialogListener implements DialogInterface.OnClickListener {
    final UploadErrorHandler handler;

    UploadErrorDialogListener(UploadErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        handler.task.activity.finish();
    }
}
