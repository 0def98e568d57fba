/*
 * Runs on the UI thread and rewrites the progress dialog message to show how much of the zip file
 * has been sent, as a whole percent.
 */
package hu.miraria.guideathand.track_module;

import android.util.Log;

class ProgressMessageUpdater implements Runnable {
    final UploadProgressListener listener;
    final long bytesSent;

    ProgressMessageUpdater(UploadProgressListener listener, long bytesSent) {
        this.listener = listener;
        this.bytesSent = bytesSent;
    }

    @Override
    public void run() {
        // The float division means 512000 of 1024000 bytes gives 50.0, and the cast below shows it
        // as 50.
        float percent = (float) bytesSent / listener.file.length() * 100;
        listener.task.dialog.setMessage(listener.task.progressText + " " + (int) percent + " % ...");
        Log.i("progress", bytesSent + " " + (int) percent);
    }
}
