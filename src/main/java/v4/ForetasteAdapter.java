/*
 * Feeds a list view one row per foretaste. getView reuses or inflates a row, fills in the title
 * and description, then asks the shared bitmap cache for the picture stored under the foretaste's
 * image name. The activity, list and cache are held as given, and every lookup reads the list by
 * position.
 */
package v4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.infoathand_csit.R;

import java.util.List;

import app.settings.AppSettings;
import app.ui.BitmapCache;
import app.ui.ViewUtils;

/**
 * Rows of the foretaste list: first picture, title and description. The row id is the
 * foretaste's id, which is the id of its POI.
 */
public class ForetasteAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Foretaste> foretastes;
    private final BitmapCache bitmapCache;

    public ForetasteAdapter(Activity activity, List<Foretaste> foretastes, BitmapCache bitmapCache) {
        this.activity = activity;
        this.foretastes = foretastes;
        this.bitmapCache = bitmapCache;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows.
        return foretastes == null ? 0 : foretastes.size();
    }

    @Override
    public Object getItem(int i) {
        return foretastes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the entry itself, so it follows the foretaste rather than its position
        // in the list.
        return foretastes.get(i).getId();
    }

    @Override
    public View getView(int i, View cv, ViewGroup parent) {
        Foretaste foretaste = foretastes.get(i);
        // A recycled row is filled again as it is; a new one is inflated only when the list has
        // none to give.
        if (cv == null) {
            cv = ViewUtils.inflateScaled(activity, R.layout.foretaste_item);
        }
        ((TextView) cv.findViewById(R.id.foretaste_item_title)).setText(foretaste.getTitle());
        ((TextView) cv.findViewById(R.id.foretaste_item_description)).setText(foretaste.getDescription());

        ImageView image = (ImageView) cv.findViewById(R.id.foretaste_item_image);
        // Cleared first so a recycled row never keeps the previous entry's picture when this entry
        // has none or its load fails.
        image.setImageBitmap(null);
        if (foretaste.getImageName() != null) {
            try {
                Bitmap bitmap = bitmapCache.getOrDownload("file://" + AppSettings.resolveFile(foretaste.getImageName() + ".gh"));
                image.setImageBitmap(bitmap);
            } catch (Exception e) {
                // A failed load is only logged, and the row stays without a picture.
                Log.e(ForetasteAdapter.class.getName(), "Cannot open picture: " + foretaste.getImageName(), e);
            }
        }
        return cv;
    }
}
