/*
 * Copies a set of source directories to paired destination directories on a background thread and
 * shows the progress as a percentage built from digit images. onCreate reads the size, index, dir,
 * inDirs and outDirs extras, sets up the localized texts and cancel buttons, and starts a thread
 * that runs copyDirectories. copyFiles recurses through each tree and posts the size of every
 * top-level child to the UI thread, where updateProgress adds it to copiedBytes and redraws the
 * digits. A volatile flag set by cancel stops the copy between top-level directories. On success
 * the storage choice is saved and the sources are emptied; on cancel or error the destinations
 * copied so far are emptied instead.
 */
package hu.miraria.guideathand.file_module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import app.settings.AppSettings;
import app.settings.PersistentStore;

import app.ui.AppLogger;
import app.ui.EmptyInitializer;
import app.ui.FileUtil;
import app.ui.ViewUtils;

import localization.LocalizedStrings;

public class CopyActivity extends GAHActivity {
    private AppLogger logger = new AppLogger(this.getClass().getName());

    /**
     * Byte total from the "size" extra, used as the denominator of the percentage.
     */
    private long totalSize;
    /**
     * Changed only inside updateProgress, which the copy thread reaches through runOnUiThread, so
     * it is only touched on the UI thread.
     */
    private long copiedBytes;
    /**
     * Volatile because it is written on the UI thread through cancel and read by the copy thread.
     */
    private volatile boolean cancelled = false;

    /**
     * A parsed color of 0 counts as not set, so that view keeps its layout color; the title color
     * also tints the logo and fills the cancel button image.
     */
    private void applyCustomColors() {
        Map<String, String> customColors = GuideAtHandApplication.getInstance().getSettings().values;
        int backgroundColor = ViewUtils.parseColorOrZero(customColors, "customBackgroundColor");
        if (backgroundColor != 0)
            findViewById(R.id.download).setBackgroundColor(backgroundColor);

        int textColor = ViewUtils.parseColorOrZero(customColors, "customTitleColor");
        if (textColor != 0) {
            ((TextView)findViewById(R.id.about_developedByLabel)).setTextColor(textColor);
            ViewUtils.tintBackground(findViewById(R.id.about_miraria_logo), textColor);
            ((TextView)findViewById(R.id.download_download_text)).setTextColor(textColor);
            ((TextView)findViewById(R.id.download_size)).setTextColor(textColor);
            findViewById(R.id.download_cancel_button_image).setBackgroundColor(textColor);
            ((TextView)findViewById(R.id.download_cancel_button)).setTextColor(textColor);
        }
    }

    /**
     * Index 0 drops the stored "external_storage" choice and points the maps and walks dirs back
     * under rootDir. Any other index stores dir as the choice. This runs once, after every
     * directory has copied without error.
     */
    private void setStorageDirectory(int index, String dir) {
        if (index == 0) {
            GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).remove("external_storage");
            AppSettings.mapsDir = AppSettings.storageRoot + "/maps";
            AppSettings.walksDir = AppSettings.storageRoot + "/walks";
        } else {
            GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).put("external_storage", dir);
        }
    }

    /**
     * Divides by 1024 for KB, then by 1000 with one truncated decimal: 5,242,880 bytes gives 5120
     * KB, 5120 / 1000 = 5 and 120 / 100 = 1, so "5.1 MB".
     */
    private static String formatMegabytes(long bytes) {
        long size = bytes / 1024;
        return (size / 1000) + "." + ((size % 1000) / 100) + " MB";
    }

    /**
     * Walks the tree depth first and mirrors each entry under out by name; plain files go to
     * FileUtil.copyFile, and the first IOException ends the whole walk.
     */
    private void copyFiles(File in, File out, boolean mainDirectories) throws IOException {
        if (in == null)
            return;

        if (in.isDirectory()) {
            File[] files = in.listFiles();
            if (files != null) {
                // The target directory is made only when listFiles succeeds; an unreadable
                // directory (null listing) is skipped without error.
                FileUtil.ensureDirectory(out);
                for (File file : files) {
                    copyFiles(file, new File(out + "/" + file.getName()), false);
                    // Progress is posted only for direct children of a top-level directory, once
                    // each child is fully copied, so one large child makes the bar jump in a
                    // single step.
                    if (mainDirectories) {
                        // Views change on the UI thread only.
                        final long size = FileUtil.directorySize(file);
                        runOnUiThread(() -> updateProgress(size));
                    }
                }
            }
        } else
            FileUtil.copyFile(in.getPath(), out.getPath());
    }

    private void clearDirectories(File[] directories, int until) {
        for (int i = 0; i < until; i++) {
            File directory = directories[i];
            if (directory.isDirectory()) {
                // requireNonNull throws if the listing fails; entries named ".nomedia" are kept
                // and the directories themselves stay in place.
                for (File file : Objects.requireNonNull(directory.listFiles()))
                    if (!".nomedia".equals(file.getName()))
                        FileUtil.deleteRecursively(file);
            }
        }
    }

    /**
     * skip turns a 0 into the empty image, which hides leading zeros; any value outside 0 to 9
     * also gives the empty image.
     */
    private int getDigitDrawable(long digit, boolean skip) {
        return digit == 0 && !skip ? R.drawable.d0 :
                digit == 1 ? R.drawable.d1 :
                digit == 2 ? R.drawable.d2 :
                digit == 3 ? R.drawable.d3 :
                digit == 4 ? R.drawable.d4 :
                digit == 5 ? R.drawable.d5 :
                digit == 6 ? R.drawable.d6 :
                digit == 7 ? R.drawable.d7 :
                digit == 8 ? R.drawable.d8 :
                digit == 9 ? R.drawable.d9 :
                R.drawable.empty;
    }

    /**
     * Only calls goBack; the copy thread sees the cancel flag through onDestroy.
     */
    private void onCancelClick(View view) {
        goBack();
    }

    /**
     * Runs on the background thread and finishes the activity on every path.
     */
    private void copyDirectories(File[] inDirectories, File[] outDirectories, int index, String dir) {
        int ready = 0;

        for (File dirName : inDirectories) {
            // Checked only before each top-level directory, so a directory that is already copying
            // runs to the end first.
            if (cancelled) {
                clearDirectories(outDirectories, ready);
                finish();
                return;
            }
            // Pairs outDirectories with inDirectories by position. ready is increased before the
            // copy, so a failure cleans the failing target too: if the 2nd of 3 fails, ready is 2
            // and targets 0 and 1 are emptied.
            File directory = outDirectories[ready++];
            try {
                copyFiles(dirName, directory, true);
            } catch (IOException e) {
                logger.error("Error moving directory!", e);
                clearDirectories(outDirectories, ready);
                finish();
                return;
            }
        }

        // The sources are deleted only after every copy has succeeded and the new location is
        // stored.
        setStorageDirectory(index, dir);
        clearDirectories(inDirectories, inDirectories.length);
        // RESULT_OK is set only here; the cancel and error paths finish with the default result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        applyCustomColors();

        Intent intent = getIntent();
        // Without extras or directory arrays, the layout stays up but no copy starts.
        if (intent == null || intent.getExtras() == null)
            return;
        totalSize = (Long)intent.getExtras().get("size");
        final int index = (Integer)intent.getExtras().get("index");
        final String storageDir = (String)intent.getExtras().get("dir");
        final File[] inDirectories = (File[])intent.getExtras().get("inDirs");
        final File[] outDirectories = (File[])intent.getExtras().get("outDirs");
        if (inDirectories == null || outDirectories == null)
            return;

        EmptyInitializer.initialize(this);
        // If the "CopyInProgress" string is empty, a built-in text is shown instead.
        LocalizedStrings localStr = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class);
        ((TextView)findViewById(R.id.download_download_text)).setText(
                localStr.getString("CopyInProgress").isEmpty() ?
                        "Másolás folyamatban" :
                        localStr.getString("CopyInProgress"));
        ((TextView)findViewById(R.id.download_cancel_button)).setText(localStr.getString("Cancel"));
        ((TextView)findViewById(R.id.about_developedByLabel)).setText(localStr.getString("DevelopedBy"));

        // The cancel text and its image share one handler.
        View.OnClickListener onClickListener = this::onCancelClick;
        findViewById(R.id.download_cancel_button).setOnClickListener(onClickListener);
        findViewById(R.id.download_cancel_button_image).setOnClickListener(onClickListener);

        ((TextView)findViewById(R.id.download_size)).setText(formatMegabytes(totalSize));

        copiedBytes = 0;

        // The copy runs off the UI thread; the views are only changed through runOnUiThread.
        new Thread(() -> copyDirectories(inDirectories, outDirectories, index, storageDir)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the flag so a running copy stops at the next directory boundary and empties the
        // targets it wrote.
        cancel();
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public void updateProgress(long increase) {
        copiedBytes += increase;
        // Integer percent: with totalSize 200,000 and copiedBytes 50,000 this gives 25, shown as a
        // blank, 2 and 5.
        long percent = copiedBytes * 100 / totalSize;

        // Non-zero only at 100 percent or more, which is also the only case where the middle zero
        // is drawn.
        long digit1 = percent / 100;
        ((ImageView)findViewById(R.id.download_digit1)).setImageResource(getDigitDrawable(digit1, true));

        long digit2 = percent % 100 / 10;
        ((ImageView)findViewById(R.id.download_digit2)).setImageResource(getDigitDrawable(digit2, digit1 == 0));

        long digit3 = percent % 10;
        ((ImageView)findViewById(R.id.download_digit3)).setImageResource(getDigitDrawable(digit3, false));
    }
}
