/*
 * Supplies a Gallery with one slide per tour picture for portrait layout, showing only the image
 * with no caption. A new slide takes the full screen width and a 16:9 height, and its image has
 * the same size with a left margin of 19 dp. The bitmap comes through BitmapCache from the local
 * file named after the picture id with ".gh" added. Recycled views keep the size set when they
 * were first inflated.
 */
package app.tours;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.TourPicture;
import hu.miraria.infoathand_csit.R;

import java.util.List;

import app.settings.AppSettings;
import app.ui.AppLogger;
import app.ui.BitmapCache;

public class PortraitGalleryAdapter extends BaseAdapter {


    private BitmapCache imageLoader;
    private List<TourPicture> pictures;
    private Activity activity;

    private AppLogger log = new AppLogger(PortraitGalleryAdapter.class.getName());

    public PortraitGalleryAdapter(Activity a, List<TourPicture> pictures, BitmapCache imageLoader, boolean isPortraitMode) {
        this.pictures = pictures;
        this.imageLoader = imageLoader;
        activity = a;
    }


    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public Object getItem(int i) {
        return pictures.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Picture ids must parse as a long, or this throws NumberFormatException.
        return Long.parseLong(pictures.get(i).getId());
    }

    @Override
    public View getView(int i, View cv, ViewGroup parent) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // 19 dp turned into pixels by the screen density: at density 2.0 this is 38 px.
        int leftMargin = (int) ((19) * activity.getResources().getDisplayMetrics().density);
        if (cv == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            cv = inflater.inflate(R.layout.slider_item_portrait, null);
            // A 16:9 height from the width, truncated: 1080 px wide gives 607.5, so 607.
            int height = (int) (((double) width / 16.0) * 9.0);
            cv.setLayoutParams(new Gallery.LayoutParams(width, height));
            // The image gets the slide's full width plus the left margin, so it reaches past the
            // slide's right edge by that margin.
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, height);
            imageParams.leftMargin = leftMargin;
            cv.findViewById(R.id.slider_item_image).setLayoutParams(imageParams);
        }
        TourPicture current = pictures.get(i);
        GuideAtHandApplication appInstance = (GuideAtHandApplication) activity.getApplication();
        try {
            Bitmap bitmap = imageLoader.getOrDownload("file://" + AppSettings.resolveFile(current.getId() + ".gh"));
            ImageView imageView = (ImageView) cv.findViewById(R.id.slider_item_image);
            imageView.setImageBitmap(bitmap);
        } catch(Exception e) {
            // A load failure is logged and the image is cleared.
            ((ImageView) cv.findViewById(R.id.slider_item_image)).setImageBitmap(null);
            log.error("Cannot open bitmap: " + AppSettings.resolveFile(current.getId() + ".gh"), e);
        }
        return cv;
    }
}
