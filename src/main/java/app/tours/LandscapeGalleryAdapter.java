/*
 * Supplies a Gallery with one full-screen slide per tour picture, showing its image and its
 * caption. Each slide loads its bitmap through BitmapCache from a local file named after the
 * picture id with ".gh" added. A slide's size is set only when its view is first inflated, so
 * recycled views keep that size.
 */
package app.tours;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.tour_module.model.TourPicture;
import hu.miraria.infoathand_csit.R;

import java.util.List;

import app.settings.AppSettings;
import app.ui.AppLogger;
import app.ui.BitmapCache;
import app.ui.ViewUtils;

public class LandscapeGalleryAdapter extends BaseAdapter {


    private BitmapCache imageLoader;
    private List<TourPicture> pictures;
    private Activity activity;

    private AppLogger log = new AppLogger(LandscapeGalleryAdapter.class.getName());

    public LandscapeGalleryAdapter(Activity a, List<TourPicture> pictures, BitmapCache imageLoader, boolean isPortraitMode) {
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
        // Picture ids must parse as a long, or Long.parseLong throws NumberFormatException.
        return Long.parseLong(pictures.get(i).getId());
    }

    @Override
    public View getView(int i, View cv, ViewGroup parent) {
        // Read on every call because a recycled view still needs the width for its image below.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        if (cv == null) {
            cv = ViewUtils.inflateScaled(activity, R.layout.slider_item_landscape);
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // The slide is 10 px shorter than the screen: a 1920 px screen gives 1910.
            int height = screenHeight - 10;
            cv.setLayoutParams(new Gallery.LayoutParams(width, height));
        }
        TourPicture current = pictures.get(i);
        try {
            Bitmap bitmap = imageLoader.getOrDownload("file://" + AppSettings.resolveFile(current.getId() + ".gh"));
            ImageView imageView = (ImageView) cv.findViewById(R.id.slider_item_image);
            imageView.setImageBitmap(bitmap);
            // The image takes 90% of the screen width, truncated: 1080 px gives 972.
            imageView.getLayoutParams().width = (int) (width * 0.9f);
        } catch(Exception e) {
            // On failure the image is cleared, and the caption below is still set.
            ((ImageView) cv.findViewById(R.id.slider_item_image)).setImageBitmap(null);
            log.error("Cannot open bitmap: " + AppSettings.resolveFile(current.getId() + ".gh"), e);
        }
        // Set even when the image failed to load.
        TextView element = (TextView) cv.findViewById(R.id.slider_item_title);
        element.setText(current.getCaption());
        return cv;
    }
}
