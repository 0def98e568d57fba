/*
 * Shows tours as list rows with title, length, average time, short description and distance from
 * the user. The full list given at construction stays as it is, and filter builds a separate list
 * of the rows shown; every index-based method reads that shown list. Each row's distance in meters
 * is computed once per tour from the user location fixed at construction and cached. It is then
 * formatted in the unit stored under "distance_unit" in the PersistentStore.
 */
package app.tours;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.geo.TileMath;
import app.settings.PersistentStore;
import app.ui.BitmapCache;
import app.ui.StringUtils;
import app.ui.ViewUtils;

public class TourListAdapter extends BaseAdapter implements FilterableListAdapter {

    private Activity activity;
    private List<Tour> shownTours;
    private List<Tour> allTours;
    private Map<Tour, Double> distanceCache = new HashMap<Tour, Double>();
    private GAHGeoPoint userLocation;

    public TourListAdapter(Activity a, List<Tour> tours, BitmapCache imageLoader, GAHGeoPoint userLocation, Map<String, String> currencyPrefs) {
        activity = a;
        shownTours = tours;
        // At first both fields refer to the same list, so every tour is shown until filter is
        // called.
        allTours = shownTours;
        this.userLocation = userLocation;
    }

    @Override
    public void filter(String hint) {
        // A new list each time, so allTours is never changed and a later, wider hint can bring
        // rows back.
        shownTours = new ArrayList<Tour>();
        for (Tour t : allTours) {
            // A case-insensitive substring match: hint "abbey" matches "Old Abbey Walk". An empty
            // hint matches every tour, and a null hint throws NullPointerException.
            if (t.getTitle().toUpperCase().indexOf(hint.toUpperCase()) > -1) {
                shownTours.add(t);
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return shownTours.size();
    }

    @Override
    public Object getItem(int i) {
        return shownTours.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Tour ids must parse as a long, or this throws NumberFormatException.
        return Long.parseLong(shownTours.get(i).getId());
    }

    @Override
    public int getItemViewType(int i) {
        // Every position inside the shown list gets type 0; 1 is only returned for positions past
        // its end.
        if (i < shownTours.size()) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public View getView(int i, View cv, ViewGroup parent) {
        Tour current = shownTours.get(i);
        // The tag is compared by reference, so a recycled view is kept only when its tag is the
        // very same String object as this tour's id; otherwise a fresh row is inflated and tagged.
        if (cv == null || (String) cv.getTag() != current.getId()) {
            cv = ViewUtils.inflateScaled(activity, R.layout.tourlist_item);
            cv.setTag(current.getId());
        }
        TextView element = (TextView) cv.findViewById(R.id.tourlist_item_title);
        element.setText(current.getTitle().toUpperCase());
        element = (TextView) cv.findViewById(R.id.tourlist_item_length);
        element.setText(current.getLength());
        element = (TextView) cv.findViewById(R.id.tourlist_item_avgTime);
        element.setText(current.getAvgTime());
        element = (TextView) cv.findViewById(R.id.tourlist_item_description);
        element.setText(current.getShortDescription());
        ImageView imageView = (ImageView) cv.findViewById(R.id.tourlist_item_image);
        // Every row shows the same fixed drawable, whatever the tour.
        imageView.setImageResource(R.drawable.barangol2);
        View priceContainer = cv.findViewById(R.id.tourlist_item_price_container);
        // The price area is hidden for every row.
        priceContainer.setVisibility(View.GONE);
        double distance = 0d;
        // The cache lasts as long as the adapter, which is sound only because userLocation never
        // changes after construction.
        if (!distanceCache.containsKey(current)) {
            distance = TileMath.distanceMeters(new GAHGeoPoint(current.getLatitude(), current.getLongitude()), userLocation);
            distanceCache.put(current, distance);
        } else {
            distance = distanceCache.get(current);
        }
        element = (TextView) cv.findViewById(R.id.tourlist_item_distance);
        GuideAtHandApplication appInstance = (GuideAtHandApplication) activity.getApplication();
        // The store is looked up on every row, so a change to the distance unit shows on the next
        // redraw.
        PersistentStore store = appInstance.getRegistrableSingleton(PersistentStore.class);
        // The cast drops the fraction: 1234.9 m is passed as 1234.
        element.setText(StringUtils.formatDistance((int) distance, (String) store.get("distance_unit")));
        cv.invalidate();
        return cv;
    }

}
