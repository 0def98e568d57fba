/*
 * Supplies landscape gallery slides for a list of POI pictures. Each slide wraps its width and
 * fills the parent's height. The image is stretched to the screen height, and its width is scaled
 * to keep the bitmap's aspect ratio. A caption below spans the full screen width. The video button
 * shows only for pictures with a video. When loading fails, the error is logged, the image is
 * cleared, and the caption and button are still set.
 */
package app.poi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.AppSettings;
import app.ui.AppLogger;
import app.ui.BitmapCache;
import app.ui.ViewUtils;

import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.infoathand_csit.R;

import java.util.List;

/**
 * an adapter for displaying pictures in a gallery in landscape mode, on a POI page.
 */
public class PoiPictureLandscapeAdapter extends BaseAdapter {
    private Activity activity;
    private List<POIPicture> pictures;
    private BitmapCache imageLoader;
    private AppLogger logger = new AppLogger(PoiPictureLandscapeAdapter.class.getName());

    public PoiPictureLandscapeAdapter(POIViewActivity activity, List<POIPicture> pictures, BitmapCache imageLoader) {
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
        // Item ids are picture ids, so they are stable across reordering.
        return pictures.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Kept as a double so the scale division below is done in floating point.
        final double deviceHeight = activity.getResources().getDisplayMetrics().heightPixels;

        // only clone if needed
        if (convertView == null) {
            // Inflated only when no view is recycled; recycled views keep their earlier layout
            // params.
            convertView = ViewUtils.inflateScaled(activity, R.layout.slider_item_landscape_new);
            convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // load the bitmap for this element
        final POIPicture picture = pictures.get(position);

        try {
            final Bitmap bitmap = imageLoader.getOrDownload("file://" + AppSettings.resolveFile(picture.getName() + ".gh"));
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.slider_item_image);
            imageView.setImageBitmap(bitmap);
            final ViewGroup.LayoutParams il = imageView.getLayoutParams();
            il.height = (int) deviceHeight;
            // Scales by height. A 1080 px screen and an 800×600 bitmap give scale 1.8 and a width
            // of 1440 px.
            final double scale = deviceHeight / (double) bitmap.getHeight();
            // The width is truncated to whole pixels, so it can be one pixel short of the exact
            // ratio.
            il.width = (int) (bitmap.getWidth() * scale);
            imageView.setLayoutParams(il);

            // text fields
            final TextView text1 = (TextView) convertView.findViewById(R.id.slider_item_title);
            text1.setText(picture.getDescription());
            final ViewGroup.LayoutParams tl = text1.getLayoutParams();
            // The caption spans the full screen width whatever the image width, so it can be wider
            // or narrower than the picture.
            tl.width = deviceWidth;
            text1.setLayoutParams(tl);

            if (picture.getVideo() != null) {
                convertView.findViewById(R.id.slider_item_video_button).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.slider_item_video_button).setVisibility(View.GONE);
            }
        } catch (final Exception e) {
            // The caption and video button below are set here too, so a slide without an image
            // still shows its text and video option.
            logger.error("Cannot open bitmap: " + AppSettings.resolveFile(picture.getName() + ".gh"), e);
            ((ImageView) convertView.findViewById(R.id.slider_item_image)).setImageBitmap(null);
            ((TextView) convertView.findViewById(R.id.slider_item_title)).setText(picture.getDescription());
            convertView.findViewById(R.id.slider_item_video_button).setVisibility(picture.getVideo() != null ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }
}
