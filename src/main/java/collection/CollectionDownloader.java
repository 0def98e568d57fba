/*
 * Downloads a collection archive from a URL on a background thread and unpacks it into a folder
 * named by the URL's id query parameter, under the collections folder of the content directory. It
 * then reports the outcome in a dialog on the thread that called downloadCollection. The Handler
 * is created on that thread before the worker starts, so the dialog is posted back there. Closing
 * the dialog finishes the activity whether or not the download worked.
 */
package collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import app.settings.AppSettings;

import app.ui.ZipUtil;
import app.ui.UrlQueryParser;

import localization.LocalizedStrings;

public class CollectionDownloader {

    /**
     * Downloads and unzips on a new thread, then tells the user where to find the collection, or
     * that it can't be downloaded now.
     */
    public static void downloadCollection(final Activity activity, final String collectionUrl) {
        // new Handler() throws when the current thread has no Looper, so downloadCollection must
        // be called from a Looper thread such as the main thread.
        final Handler handler = new Handler(); // needed for displaying the message on the calling thread
        // run the download in another thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The message key starts as the success key and is replaced only when a step in
                // the try block throws; LocalizedStrings resolves the key later.
                String message = "MyCollections_NavigateManuallyToMycollectionsToSeeNewPkg";
                try {
                    // parse the collection id from the query string
                    Map<String, String> queryParams = UrlQueryParser.parseQuery(collectionUrl);
                    // A URL without an id yields null here, and string concatenation turns it into
                    // a folder named null.
                    String collectionId = queryParams.get("id");
                    // Assumes getContentDir ends with a path separator, because "collections/" is
                    // appended directly.
                    String collectionsDirName = AppSettings.getContentDir() + "collections/";
                    String targetDirName = collectionsDirName + collectionId;
                    // the collection must be placed directly below the collections folder
                    String collectionsDirPath = new File(collectionsDirName).getCanonicalPath();
                    String targetDirPath = new File(targetDirName).getCanonicalPath();
                    // Canonical paths resolve "..", so an id of "../x" gives a path outside the
                    // collections folder and is rejected. The trailing separator also rejects an
                    // empty id, which resolves to the collections folder itself. In both cases the
                    // IOException leads to the error message.
                    if (!targetDirPath.startsWith(collectionsDirPath + File.separator)) {
                        throw new IOException("Invalid collection id: " + collectionId);
                    }
                    // The result of mkdirs is ignored; if the folder is missing, the
                    // FileOutputStream below throws instead.
                    new File(targetDirName).mkdirs();
                    URL url = new URL(collectionUrl);
                    File tmp = new File(targetDirName, "temp.zip");
                    // The nested try/finally closes the input before the output, and still closes
                    // the output when openStream throws.
                    FileOutputStream os = new FileOutputStream(tmp);
                    try {
                        InputStream is = url.openStream();
                        try {
                            ZipUtil.copyStream(is, os);
                        } finally {
                            is.close();
                        }
                    } finally {
                        os.close();
                    }
                    // unzip the just downloaded collection
                    ZipUtil.unzip(tmp, targetDirName, null, true);
                    // temp.zip sits inside the folder it is unpacked into, and it is deleted only
                    // after unzip returns normally; if unzip throws, the file stays.
                    tmp.delete();
                } catch (Exception ex) {
                    // Any exception, including the IOException from the id check, switches the
                    // dialog to the error key.
                    ex.printStackTrace();
                    message = "StartupUpdateError";
                }
                // The key is copied into a final local because message is reassigned and cannot be
                // captured by the anonymous Runnable.
                final String messageKey = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // tell the user where to find the new package, or that it failed
                        try {
                            LocalizedStrings labels = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(labels.getString(messageKey))
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // OK finishes the calling activity after success and
                                            // after failure alike.
                                            activity.finish();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                            // A failure while building or showing the dialog is only printed, so
                            // the user then sees no message.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        t.start();
    }
}
