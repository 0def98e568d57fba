/*
 * Shows an image file full-screen in a zoomable PhotoView. The file named by the "img_file_path"
 * extra is decoded on every resume and released on every pause, so the bitmap is held only while
 * the screen is in the foreground.
 */
package hu.miraria.guideathand.poi_module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.github.chrisbanes.photoview.PhotoView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.infoathand_csit.R;

public class FullScreenImageViewerActivity extends GAHActivity {

    /**
     * Decoded in onResume and recycled in onPause; null between a pause and the next resume.
     */
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_viewer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String path = getIntent().getStringExtra("img_file_path");
        bitmap = BitmapFactory.decodeFile(path);
        PhotoView photoView = (PhotoView) findViewById(R.id.iv_photo);
        photoView.setImageBitmap(bitmap);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // decodeFile returns null when the image cannot be read
        if (bitmap != null) {
            ((PhotoView) findViewById(R.id.iv_photo)).setImageBitmap(null);
            // The view drops its reference before recycle, so it never draws a recycled bitmap.
            bitmap.recycle();
            bitmap = null;
        }
        System.gc();
        Runtime.getRuntime().gc();
    }
}
