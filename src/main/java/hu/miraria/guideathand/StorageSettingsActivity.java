/*
 * Shows where the app's external data lives and lets the user choose another storage volume for
 * it. It also copies saved moment JPEGs into the shared picture collection. onCreate wires the
 * export button only when listMomentFiles finds images, then updateStorageOptions measures both
 * volumes, preselects the one holding the data and disables targets without room. Choosing a
 * different radio button hands the move to CopyActivity. The sel field links these steps: it holds
 * the preselected index, so a click on the current volume starts nothing.
 */
package hu.miraria.guideathand;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.FileUtil;
import app.ui.HeaderButtons;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.file_module.CopyActivity;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Lets the user move the app's data between the emulated and the SD card storage
 * and export the saved moment images to the picture gallery.
 */
public class StorageSettingsActivity extends GAHActivity {

    /**
     * Localized text source, set in onCreate; every label and dialog text here goes through it, so
     * nothing that reads it may run before onCreate assigns it.
     */
    LocalizedStrings strings;

    /**
     * Index of the volume currently holding the data, 0 for the first directory from
     * getExternalFilesDirs and 1 for the second; onRadioButtonClicked compares against it.
     */
    int sel = 0;
    /**
     * Per-volume app directories; entry 1 is null when a second volume exists but cannot be read.
     */
    File[] exStorages = null;
    RadioGroup rg = null;

    private void updateStorageOptions()
    {
        TextView descTV = findViewById(R.id.storage_setting_desc);
        TextView titleTV = findViewById(R.id.storage_setting_title);

        // getExternalFilesDirs needs API 21, so older devices get only a notice in the title and
        // no options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleTV.setText(strings.get("StorageSettingsTitle"));
            exStorages = getExternalFilesDirs(null);
            System.out.println("!!!!!createList(): exStorages.length: " + exStorages.length);
            // Fewer than two entries means there is no second volume, and the radio buttons are
            // left untouched.
            if (exStorages.length < 2) {
                descTV.setText(strings.get("StorageNoSDCardPresent"));
                return;
            } else if (exStorages[1] == null) {
                descTV.setText(strings.get("StorageSDCardUnreadable"));
                return;
            } else {
                long emulatedDirSize = FileUtil.directorySize(exStorages[0]);
                long sdDirSize = FileUtil.directorySize(exStorages[1]);
                System.out.println("!!!!!emulatedDirSize: " + emulatedDirSize +
                                   "; SD DirSize: " + sdDirSize);
                // The data is taken to be on the second volume if its directory holds more than
                // 100 bytes, otherwise on the first; e.g. SD 5,000,000 and primary 300 gives
                // dataSize 5,000,000 and sel 1.
                long dataSize = (sdDirSize > 100 ? sdDirSize : emulatedDirSize);
                descTV.setText(strings.get("StorageSelectNewLocationTitle") + " (" + formatSize(dataSize) + "):");
                sel = (sdDirSize > 100 ? 1 : 0);
                rg = (RadioGroup) findViewById(R.id.storages);
                // Only the first two radio buttons are filled, matching the two directories
                // checked above.
                for (int n = 0; n < 2; ++n) {
                    RadioButton rb = (RadioButton) rg.getChildAt(n);
                    File exPath = exStorages[n];
                    String desc = storageLabel(Environment.isExternalStorageEmulated(exPath),
                            Environment.isExternalStorageRemovable(exPath));
                    rb.setText(desc);
                    if (sel == n)
                        rb.setChecked(true);

                    long storAvail = FileUtil.availableBytes(exPath.toString());
                    // A volume qualifies only if its free space strictly exceeds the data size;
                    // e.g. 2,000 MB of data against 1,500 MB free disables it, appends the
                    // insufficient note and dims it to 20% opacity.
                    boolean enabled = (dataSize < storAvail);
                    rb.setEnabled(enabled);
                    if (!enabled) {
                        String insufficientText = strings.get("StorageInsufficient");
                        rb.setText(rb.getText()  + " - " + insufficientText + " (" + formatSize(storAvail) + ")");
                        rb.setAlpha(0.2f);
                    } else {
                        rb.setText(rb.getText()  + " (" + formatSize(storAvail) + ")");
                    }

                    // Buttons become visible only here, so with fewer than two usable volumes none
                    // appear.
                    rb.setVisibility(View.VISIBLE);
                }
            }
        } else {
            System.out.println("!!!!!TV: " + strings.get("StorageSettingsDroid5Reqd"));
            titleTV.setText(strings.get("StorageSettingsDroid5Reqd"));
        }
    }

    /**
     * Inserts one MediaStore image row per moment JPEG and writes a re-encoded copy into it; a
     * failed file is counted and its row removed, and one alert reports failures out of the total.
     */
    private void exportImages()
    {
        File[] imageFiles = listMomentFiles();
        int failed = 0;

        for (File f : imageFiles) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH is only understood from API 29, so older versions use the default
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            ContentResolver resolver = getContentResolver();
            Bitmap bitmap = null;
            Uri imageUri = null;
            try {
                // An exception here is only logged; with bitmap or imageUri left null, the write
                // block below fails for that file and counts it.
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            } catch (Exception e) {
                System.out.println("!!!!!exportImages exc: " + f.getName() + "; e: " + e);
            }

            try (OutputStream fos = resolver.openOutputStream(imageUri)){
                // Quality 100 re-encodes at maximum JPEG quality; a false return becomes an
                // exception so it takes the same cleanup path.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                    throw new IOException("Error compressing the picture.");
            } catch (Exception e) {
                System.out.println("!!!!!exportImages write exc: " + f.getName() + "; e: " + e);
                ++failed;
                // Deleting the inserted row avoids leaving a gallery entry without image data
                // after a failed write.
                if (imageUri != null)
                    resolver.delete(imageUri, null, null);
            }
        }
        if (failed > 0) {
            new AlertDialog.Builder(StorageSettingsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Error exporting images: " + failed + " / " + imageFiles.length)
                    .setNeutralButton("OK", null)
                    .show();
        }
    }

    /**
     * Matches files in the storage root's moments folder whose lowercased name ends in jpg, so
     * photo.JPG and photo.jpg both count but photo.jpeg does not.
     */
    private File[] listMomentFiles()
    {
        String path = AppSettings.storageRoot  + "/moments";
        File dir = new File(path);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Locale.ROOT keeps the lowercase mapping independent of the device language, e.g.
                // of Turkish dotted and dotless i rules.
                return filename.toLowerCase(Locale.ROOT).endsWith("jpg");
            }
        });
        // listFiles returns null when the directory does not exist yet
        return files != null ? files : new File[0];
    }

    /**
     * The emulated flag takes priority over the removable flag when choosing the label.
     */
    private String storageLabel(boolean isEmulated, boolean isRemovable)
    {
        if (isEmulated)
            return strings.get("StorageEmulated");
        else
            return strings.get((isRemovable ? "StorageRemovable" : "StorageNonremovable"));
    }

    /**
     * Maps a radio button id to a storage index: storage2 gives 1, storage3 gives 2, storage4
     * gives 3, and any other id, including the first button, gives 0.
     */
    private int storageIndexOf(View v)
    {
        switch (v.getId()) {
            case R.id.storage2: return 1;
            case R.id.storage3: return 2;
            case R.id.storage4: return 3;
            default:            return 0;
        }
    }

    /**
     * Copies from into to, showing progress counts in the dialog, then deletes the source on
     * success; on IOException it deletes the partial target instead. Every dialog change goes
     * through runOnUiThread, so the method can be called from a worker thread.
     */
    private void moveStorage(final File from, final File to, final ProgressDialog progress)
    {
        try {
            SplashActivity.copyDirectory(from, to, new ProgressListener () {
                @Override
                public void onProgress (final long p){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress value is shown as a bare number, without a unit.
                            progress.setMessage(String.valueOf(p));
                        }
                    });
                }
            });
            // The source is removed only after the whole copy returned without an exception.
            SplashActivity.deleteRecursively(from);
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    progress.hide();
                    new AlertDialog.Builder(StorageSettingsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(strings.get("StorageMigrationSuccessfulDialogText"))
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .show();
                }
            });
        } catch(final IOException e) {
            e.printStackTrace();
            // Removing the incomplete target leaves the source as the only copy.
            SplashActivity.deleteRecursively(to);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.hide();
                    new AlertDialog.Builder(StorageSettingsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Error during copying: " + e)
                            .setNeutralButton("OK", null)
                            .show();
                }
            });
        }
    }

    /**
     * CopyActivity answers RESULT_OK once the data is on the new storage; the app then restarts there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled copy, keeps the current storage and shows nothing.
        if (resultCode == RESULT_OK) {
            new AlertDialog.Builder(StorageSettingsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(strings.get("StorageMigrationSuccessfulDialogText"))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .show();
        }
    }

    private String formatSize(long bytes)
    {
        // Decimal megabytes, truncated: 2,500,000,000 bytes shows as 2,500 MBytes, anything under
        // 1,000,000 bytes as 0; digit grouping follows the default locale.
        return (String.format("%,d MBytes", bytes / (1000 * 1000)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.storage_settings);

        strings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

        HeaderButtons.showBackHeader(this);

        Button bt = (Button )findViewById(R.id.exportImagesButton);

        // The button is hidden when there is nothing to export; this check runs once, at creation.
        if (listMomentFiles().length > 0) {
            bt.setText(strings.get("StorageExportImagesButtonTitle"));
            findViewById(R.id.exportImagesButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exportImages();
                }
            });
        } else {
            bt.setVisibility(View.GONE);
        }
        // Runs after strings is assigned, since every label it sets is read from it.
        updateStorageOptions();
    }

    /**
     * Click handler for the storage radio buttons, bound by the layout; only a newly chosen index
     * different from sel starts a move.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        if (checked) {
            int index = storageIndexOf(view);
            if (sel != index) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File[] storages = getApplication().getExternalFilesDirs(null);

                    final File targetDir = storages[index];
                    // The source is the other volume: index 1 copies from 0, index 0 copies from
                    // 1.
                    final File sourceDir          = storages[(index == 1 ? 0 : 1)]; // toggle selection

                    // CopyActivity moves the data, showing its progress, and empties the source.
                    Intent copy = new Intent(this, CopyActivity.class);
                    // The source size in bytes is measured now and passed along with the target
                    // path and index.
                    copy.putExtra("size", FileUtil.directorySize(sourceDir));
                    copy.putExtra("index", index);
                    copy.putExtra("dir", targetDir.getPath());
                    // Source and target travel as single-element arrays under inDirs and outDirs.
                    copy.putExtra("inDirs", new File[] { sourceDir });
                    copy.putExtra("outDirs", new File[] { targetDir });
                    // onActivityResult ignores the request code, so any result coming back to this
                    // activity is treated as the copy's.
                    startActivityForResult(copy, 0);
                }
            }
        }
    }
}
