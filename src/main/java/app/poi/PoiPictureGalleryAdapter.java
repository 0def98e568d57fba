/*
 * Supplies portrait gallery slides for a list of POI pictures. Each slide spans the full screen
 * width. The image is inset by a 19 dp left margin and sized as a 16:9 box over the remaining
 * width. Bitmaps come from BitmapCache, read from a local file resolved from the picture name plus
 * ".gh". A video button appears when the picture has a video. Load failures clear the image and
 * are logged instead of propagating.
 */
package app.poi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import app.settings.AppSettings;
import app.ui.AppLogger;
import app.ui.BitmapCache;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.infoathand_csit.R;

import java.util.List;

/**
 * an adapter for displaying pictures in a gallery on a POI page.
 */
public class PoiPictureGalleryAdapter extends BaseAdapter {
    private Activity activity;
    private List<POIPicture> pictures;
    private BitmapCache imageLoader;
    private AppLogger logger = new AppLogger(PoiPictureGalleryAdapter.class.getName());

    public PoiPictureGalleryAdapter(Activity activity, List<POIPicture> pictures, BitmapCache imageLoader) {
        this.pictures = pictures;
        this.imageLoader = imageLoader;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are picture ids, so they stay the same when positions change.
        return pictures.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Converts 19 dp to pixels. At density 2.0 this gives 38 px.
        final int margin = (int) (19 * activity.getResources().getDisplayMetrics().density);
        // The margin is subtracted on both sides. A 1080 px screen with a 38 px margin leaves 1004
        // px.
        final int contentWidth = deviceWidth - 2 * margin;

        if (convertView == null) {
            // Sizes are applied only when a view is inflated; recycled views keep the sizes
            // computed at their creation.
            convertView = activity.getLayoutInflater().inflate(R.layout.slider_item_portrait, null);

            // A 16:9 box over the content width. 1004 / 16 × 9 = 564.75, truncated to 564.
            final int height = (int) (contentWidth / 16.0 * 9);
            convertView.setLayoutParams(new Gallery.LayoutParams(deviceWidth, height));

            final FrameLayout.LayoutParams ip1 = new FrameLayout.LayoutParams(contentWidth, height);
            ip1.leftMargin = margin;
            // Only the left margin is set. The right gap comes from the image being narrower than
            // the full-width slide.
            convertView.findViewById(R.id.slider_item_image).setLayoutParams(ip1);
        }

        // load the bitmap for this element
        final POIPicture picture = pictures.get(position);

        final GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
        try {
            final Bitmap bitmap = imageLoader.getOrDownload("file://" + AppSettings.resolveFile(picture.getName() + ".gh"));
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.slider_item_image);
            imageView.setImageBitmap(bitmap);

            if (picture.getVideo() != null) {
                convertView.findViewById(R.id.slider_item_video_button).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.slider_item_video_button).setVisibility(View.GONE);
            }
        }  catch (final Exception e) {
            ((ImageView) convertView.findViewById(R.id.slider_item_image)).setImageBitmap(null);
            // The video button still follows the picture, so a slide without an image can still
            // offer its video.
            convertView.findViewById(R.id.slider_item_video_button).setVisibility(picture.getVideo() != null ? View.VISIBLE : View.GONE);
            logger.error("Cannot open bitmap: " + AppSettings.resolveFile(picture.getName() + ".gh"), e);
        }

        return convertView;
    }
}
