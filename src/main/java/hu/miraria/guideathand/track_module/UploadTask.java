/*
 * Runs on the background thread started by startUpload and posts the track's zip, with its
 * settings, to the uploader endpoint. It collects the walk id, visibility, Facebook id, email,
 * comment label, phone id and music key as form fields, and uploads tempDir/uuid/uuid.zip as the
 * uploadedfile field. Progress callbacks go to UploadProgressListener. The reply and the comment
 * that was sent are then posted to the UI thread as an UploadResultHandler, while any exception
 * posts an UploadErrorHandler instead. The handlers and the listener read their context from this
 * task's fields.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.TextView;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.ui.LicenseManager;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import track.TrackManager;
import trackdata.PoiRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class UploadTask implements Runnable {
    final TrackUploadActivity activity;
    final PoiRecord track;
    final String uid;
    final String email;
    final GuideAtHandApplication application;
    final String uuid;
    final HttpUtil httpUtil;
    /**
     * Shown by startUpload before this task starts; the handler that ends the upload dismisses it.
     */
    final ProgressDialog dialog;
    final String progressText;
    final TrackManager trackManager;
    final LocalizedStrings strings;

    UploadTask(TrackUploadActivity activity, PoiRecord track, String uid, String email, GuideAtHandApplication application, String uuid, HttpUtil httpUtil, ProgressDialog dialog, String progressText, TrackManager trackManager, LocalizedStrings strings) {
        this.activity = activity;
        this.track = track;
        this.uid = uid;
        this.email = email;
        this.application = application;
        this.uuid = uuid;
        this.httpUtil = httpUtil;
        this.dialog = dialog;
        this.progressText = progressText;
        this.trackManager = trackManager;
        this.strings = strings;
    }

    @Override
    public void run() {
        try {
            Map<String, String> uploadParams = new HashMap<>();
            uploadParams.put("walk_id", track.getWalkId());
            uploadParams.put("visibility", Integer.toString(activity.shareType));
            uploadParams.put("uid", uid);
            uploadParams.put("uemail", email);
            // The label text is read once here, so later edits do not change what is sent.
            String comment = ((TextView) activity.findViewById(R.id.track_upload_comment)).getText().toString();
            uploadParams.put("comment", comment);
            String phoneId = GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class).getPhoneId();

            uploadParams.put("phone_id", phoneId);
            uploadParams.put("music", activity.musicKey);

            // Same tempDir/uuid/uuid.zip path whose size the activity displays.
            File zipFile = new File(application.getSettings().tempDir + "/" + uuid + "/" + uuid + ".zip");
            // Returns the server's reply text, which only UploadResultHandler interprets, on the
            // UI thread.
            String res = httpUtil.uploadFile("https://media.walkapp.example/uploader.php",  "uploadedfile", zipFile, uploadParams, new UploadProgressListener(this, zipFile));
            Log.i(UploadTask.class.getName(), "params: " + uploadParams.toString());
            Log.i(UploadTask.class.getName(), "res: " + res);
            // Passing along the comment that was uploaded keeps the comment saved on success equal
            // to the one the server received.
            activity.uiHandler.post(new UploadResultHandler(this, res, comment));
        } catch (Exception e) {
            Log.e(UploadTask.class.getName(), "Cannot upload track!", e);
            activity.uiHandler.post(new UploadErrorHandler(this));
        }
    }
}
