/*
 * Gets bytes-sent callbacks from HttpUtil on the upload thread and posts a ProgressMessageUpdater
 * to the activity's uiHandler, because dialog views must only be changed on the UI thread.
 */
package hu.miraria.guideathand.track_module;

import app.http.HttpUtil;

import java.io.File;

class UploadProgressListener implements HttpUtil.ProgressListener {
    final UploadTask task;
    final File file;

    UploadProgressListener(UploadTask task, File zipFile) {
        this.task = task;
        file = zipFile;
    }

    @Override
    public void onProgress(long bytesSent) {
        task.activity.uiHandler.post(new ProgressMessageUpdater(this, bytesSent));
    }
}
