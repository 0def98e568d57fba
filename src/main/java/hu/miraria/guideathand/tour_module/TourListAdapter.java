/*
 * Backs a list of tours. Each row shows the tour's title, short description, length, average time,
 * distance from a fixed position, a price badge and a rounded logo, coloured from custom settings.
 * The constructor points the filtered, original and all-tour lists at one list. filter rebuilds
 * only the filtered list from allTours, and getCount, getItem, getItemId and getView all read the
 * filtered list, so positions refer to the current filter result. getView applies the custom
 * colours first, then the price branch, which reuses the title colour recorded by
 * applyCustomColors and, for licensed tours, lets applyDotColors override the price colours.
 */
package hu.miraria.guideathand.tour_module;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.geo.TileMath;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.tours.FilterableListAdapter;
import app.ui.AppLogger;
import app.ui.BitmapCache;
import app.ui.BitmapUtils;
import app.ui.LicenseManager;
import app.ui.StringUtils;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localization.LocalizedStrings;

public class TourListAdapter extends BaseAdapter implements FilterableListAdapter {

    private AppLogger logger = new AppLogger(TourListAdapter.class.getName());

    private List<Tour> filteredTours;
    private List<Tour> originalTours;
    private List<Tour> allTours;
    private BitmapCache fileLoader;
    private Activity activity;
    private String freeLabel;
    private String boughtLabel;
    private GAHGeoPoint currentPosition;
    private Map<String, String> prices;
    /**
     * Distances in meters, keyed by tour object. getView fills it lazily and nothing clears it,
     * which holds up because currentPosition is only set in the constructor.
     */
    private Map<Tour, Double> distanceCache = new HashMap<>();

    /**
     * The caller's list is kept by reference, not copied, so allTours sees later changes to it.
     * The Free and Bought labels are looked up once here, so new strings need a new adapter.
     */
    TourListAdapter(Activity activity, List<Tour> tours, BitmapCache fileLoader, GAHGeoPoint currentPosition, Map<String, String> prices) {
        this.activity = activity;
        this.filteredTours = tours;
        this.originalTours = tours;
        this.allTours = tours;
        this.fileLoader = fileLoader;
        this.prices = prices;

        LocalizedStrings localizedStrings = ((GuideAtHandApplication) activity.getApplication()).getRegistrableSingleton(LocalizedStrings.class);
        this.freeLabel = localizedStrings.getString("Free");
        this.boughtLabel = localizedStrings.getString("Bought");
        this.currentPosition = currentPosition;
    }

    /**
     * The last non-zero custom title colour seen by applyCustomColors. It stays 0 until one is
     * configured, and getView tints the unlicensed price badge with it.
     */
    private int titleColor = 0;

    /**
     * Each setting is parsed to a colour, and zero means unset, so that group of views keeps its
     * layout colours. The background colour also serves as the text colour for distance, time,
     * length and price, and it tints their icons.
     */
    private void applyCustomColors(View view) {
        Map<String, String> customColors = GuideAtHandApplication.getInstance().getSettings().values;
        int color = ViewUtils.parseColorOrZero(customColors, "customBackgroundColor");
        if (color != 0) {
            view.findViewById(R.id.tourlist_item).setBackgroundColor(color);
            ((TextView) view.findViewById(R.id.tourlist_item_distance)).setTextColor(color);
            ((TextView) view.findViewById(R.id.tourlist_item_avgTime)).setTextColor(color);
            ((TextView) view.findViewById(R.id.tourlist_item_length)).setTextColor(color);
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_distance_icon), color);
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_avgTime_icon), color);
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_length_icon), color);
            ((TextView) view.findViewById(R.id.tourlist_item_price)).setTextColor(color);
        }

        color = ViewUtils.parseColorOrZero(customColors, "customTitleColor");
        if (color != 0) {
            ((TextView) view.findViewById(R.id.tourlist_item_title)).setTextColor(color);
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_item_price_image), color);
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_info), color);
            this.titleColor = color;
        }

        color = ViewUtils.parseColorOrZero(customColors, "customDescriptionColor");
        if (color != 0) {
            ((TextView) view.findViewById(R.id.tourlist_item_description)).setTextColor(color);
        }
    }

    /**
     * Called only for licensed tours, after applyCustomColors, so these image-viewer dot colours
     * override the price text and badge colours set there.
     */
    private void applyDotColors(View view) {
        Map<String, String> customColors = GuideAtHandApplication.getInstance().getSettings().values;
        int color = ViewUtils.parseColorOrZero(customColors, "customImageViewerDotsColor");
        if (color != 0) {
            ((TextView) view.findViewById(R.id.tourlist_item_price)).setTextColor(color);
        }

        color = ViewUtils.parseColorOrZero(customColors, "customCurrentImageViewerDotColor");
        if (color != 0) {
            ViewUtils.tintBackground(view.findViewById(R.id.tourlist_item_price_image), color);
        }
    }

    /**
     * Positions inside the filtered list report type 0, and any larger position reports type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < filteredTours.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Matches the filter as a case-insensitive substring of each title in allTours, never of the
     * previous result, so a filter can both narrow and widen the list. For example, "cas" keeps
     * "Castle Walk". An empty string keeps every tour, and a null filter throws
     * NullPointerException.
     */
    @Override
    public void filter(String filter) {
        filteredTours = new ArrayList<>();
        for (Tour tour : allTours) {
            if (tour.getTitle().toUpperCase().contains(filter.toUpperCase())) {
                filteredTours.add(tour);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredTours.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredTours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Tour ids must be numeric strings, e.g. "42" gives 42. Any other id makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(filteredTours.get(position).getId());
    }

    @Override
    public View getView(int position, View child, ViewGroup parent) {
        Tour tour = filteredTours.get(position);
        // A recycled row is reused only when its tag passes this check against the tour id.
        // Otherwise a fresh scaled row is inflated and tagged with the id.
        if (child == null || (String) child.getTag() != tour.getId()) {
            child = ViewUtils.inflateScaled(activity, R.layout.tourlist_item);
            child.setTag(tour.getId());
        }

        // Colours are applied before the content because the price branch below reads titleColor,
        // which this call updates.
        applyCustomColors(child);
        ((TextView) child.findViewById(R.id.tourlist_item_title)).setText(tour.getTitle().toUpperCase());
        TextView description = (TextView) child.findViewById(R.id.tourlist_item_description);
        description.setText(tour.getShortDescription());
        ViewUtils.applyCustomFont(activity, description);
        ((TextView) child.findViewById(R.id.tourlist_item_length)).setText(tour.getLength());
        ((TextView) child.findViewById(R.id.tourlist_item_avgTime)).setText(tour.getAvgTime());

        double distance;
        // The distance from the tour's point to currentPosition is computed once per tour and
        // served from distanceCache on later binds.
        if (!distanceCache.containsKey(tour)) {
            distance = TileMath.distanceMeters(new GAHGeoPoint(tour.getLatitude(), tour.getLongitude()), currentPosition);
            distanceCache.put(tour, distance);
        } else {
            distance = distanceCache.get(tour);
        }

        // The distance is truncated to whole meters (1534.8 becomes 1534) and formatted with the
        // unit stored under "distance_unit".
        GuideAtHandApplication application = (GuideAtHandApplication) activity.getApplication();
        PersistentStore persistentStore = application.getRegistrableSingleton(PersistentStore.class);
        ((TextView) child.findViewById(R.id.tourlist_item_distance)).setText(StringUtils.formatDistance((int) distance, (String) persistentStore.get("distance_unit")));
        // A valid license shows Free or Bought on the bought badge. Otherwise the badge shows the
        // listed price, or Free when the tour has no entry or no price map was loaded.
        if (application.getRegistrableSingleton(LicenseManager.class).hasValidLicense(tour.getId())) {
            // Tours without a listed price count as free
            boolean free = this.prices == null || !this.prices.containsKey(tour.getId());
            ((TextView) child.findViewById(R.id.tourlist_item_price)).setText(free ? freeLabel : boughtLabel);
            ((ImageView) child.findViewById(R.id.tourlist_item_price_image)).setBackgroundResource(R.drawable.price_bg_bought);
            applyDotColors(child);
        } else if (this.prices != null) {
            if (this.prices.containsKey(tour.getId())) {
                ((TextView) child.findViewById(R.id.tourlist_item_price)).setText(this.prices.get(tour.getId()));
                ((ImageView) child.findViewById(R.id.tourlist_item_price_image)).setBackgroundResource(R.drawable.price_bg_price);
            } else {
                ((TextView) child.findViewById(R.id.tourlist_item_price)).setText(freeLabel);
                ((ImageView) child.findViewById(R.id.tourlist_item_price_image)).setBackgroundResource(R.drawable.price_bg_free);
            }

            // Tinted with titleColor, which the applyCustomColors call at the top of getView has
            // just refreshed.
            ViewUtils.tintBackground(child.findViewById(R.id.tourlist_item_price_image), this.titleColor);
        } else {
            ((TextView) child.findViewById(R.id.tourlist_item_price)).setText(freeLabel);
            ((ImageView) child.findViewById(R.id.tourlist_item_price_image)).setBackgroundResource(R.drawable.price_bg_free);
            ViewUtils.tintBackground(child.findViewById(R.id.tourlist_item_price_image), this.titleColor);
        }
        // Both price views are made visible on every bind, so a recycled row cannot carry over an
        // earlier visibility.
        child.findViewById(R.id.tourlist_item_price).setVisibility(View.VISIBLE);
        child.findViewById(R.id.tourlist_item_price_image).setVisibility(View.VISIBLE);
        // The logo file is the tour's logo name plus ".gh", resolved by AppSettings and loaded
        // through the bitmap cache as a file URL; for example, logo "tower" reads
        // resolveFile("tower.gh"). Any failure clears the image, so a recycled row does not keep
        // another tour's logo, and the failure is logged.
        try {
            ((ImageView) child.findViewById(R.id.tourlist_item_image)).setImageBitmap(BitmapUtils.makeRoundedBitmap(this.fileLoader.getOrDownload("file://" + AppSettings.resolveFile(tour.getLogo() + ".gh")), false));
        } catch (Exception e) {
            ((ImageView) child.findViewById(R.id.tourlist_item_image)).setImageBitmap(null);
            logger.error("Cannot open bitmap: " + AppSettings.resolveFile(tour.getLogo() + ".gh"), e);
        }
        child.invalidate();
        return child;
    }
}
