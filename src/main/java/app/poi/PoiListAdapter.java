package app.poi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.geo.TileMath;
import app.settings.AppSettings;
import app.ui.BitmapCache;
import app.ui.StringUtils;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * an adapter for listing POI items in POI list view.
 */
public class PoiListAdapter extends BaseAdapter {
    /** cache distances for various POIs in the list to improve UI performance */
    private Map<ExtraPOI,Double> distanceCache = new HashMap<>();

    /** the currently active activity */
    private Activity activity;

    /** list of POIs to show */
    private List<ExtraPOI> pois;

    /** Filter text to be used throw list filtering */
    private String filterText = "";
    
    /** Filter list*/
    private List<ExtraPOI> filteredPois;

    /** current geo location for distance display */
    private GAHGeoPoint currentLocation;

    /** the POI manager, source of various POI related data */
    private PoiManager poiManager;

    /** the current distance unit */
    private String distanceUnit;

    public PoiListAdapter(Activity activity, List<ExtraPOI> pois, final AppSettings settings, 
            GAHGeoPoint gahGeoPoint, String distanceUnit,	BitmapCache bitmapCache) {
        this.activity = activity;
        this.pois = pois;
        applyFilter();
        this.currentLocation = gahGeoPoint;

        final GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
        poiManager = app.getRegistrableSingleton(PoiManager.class);

        this.distanceUnit = distanceUnit;
    }
    
    private void applyFilter(){
    	if ("".equals(filterText)){
    		filteredPois = pois;
    	}
    	
    	// normalize the filter text before matching
        filterText = StringUtils.normalizeForSearch(filterText);

        filteredPois = new ArrayList<ExtraPOI>();
        for(ExtraPOI poi:pois){
        	if (poi.getFilterTitle().indexOf(filterText) > -1){
        		filteredPois.add(poi);
        	}
        }
    }
    
    /**
     * Applies a color theme, if one is specified in the application settings.
     * A color value of zero is not applied.
     * @param view the view to apply the colors on
     */
    private void applyColorTheme(View view){
        Map<String, String> customColors = GuideAtHandApplication.getInstance().getSettings().values;

        // view background
        int bgColor = ViewUtils.parseColorOrZero(customColors, "customBackgroundColor");
        if(bgColor != 0){
            view.findViewById(R.id.poilist_item_bg).setBackgroundColor(bgColor);
            ((TextView) view.findViewById(R.id.poilist_item_distance)).setTextColor(bgColor);
            ViewUtils.tintBackground(view.findViewById(R.id.poilist_distance_icon), bgColor);
        }

        int titleColor = ViewUtils.parseColorOrZero(customColors, "customTitleColor");
        if(titleColor != 0){
            ((TextView) view.findViewById(R.id.poilist_item_title)).setTextColor(titleColor);
            ViewUtils.tintBackground(view.findViewById(R.id.poilist_item_distance_panel), titleColor);
        }

        int descColor = ViewUtils.parseColorOrZero(customColors, "customDescriptionColor");
        if(descColor != 0){
            ((TextView) view.findViewById(R.id.poilist_item_description)).setTextColor(descColor);
        }
    }
    
    public void setFilter(String filter){
    	filterText = filter.toLowerCase();
    	applyFilter();
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
    	return filteredPois.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredPois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ExtraPOI poi = filteredPois.get(position);

        // if the view has not been recycled
        if(convertView == null || ((Integer) convertView.getTag()) != poi.getId()){
            // make a clone based on the XML prototype
            convertView = ViewUtils.inflateScaled(activity, R.layout.poilist_item);
            convertView.setTag(poi.getId());
            applyColorTheme(convertView);
        }

        // favorite
        if(poiManager.isFavoriteExtraPoi(poi)){
            convertView.findViewById(R.id.poilist_item_favorite).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.poilist_item_favorite).setVisibility(View.GONE);
        }

        // icon
        {
            final ManagedImageView iconView = (ManagedImageView) convertView.findViewById(R.id.poilist_item_image);
            iconView.setImageBitmap(PoiManager.loadPoiBitmap(poi, 57, 62));
        }

        // title
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.poilist_item_title);
            textView.setText(poi.getTitle());
        }

        // description
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.poilist_item_description);
            textView.setText(poi.getDescription());
            ViewUtils.applyCustomFont(activity, textView);
        }

        // category
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.poilist_item_category);
            String category = poi.getCategory();
            if(category.length() > 20){
                category = category.substring(0, 20) + " ...";
            }
            textView.setText(category);
        }

        // the actual distance
        double distance;
        if (!distanceCache.containsKey(poi)) {
            distance = TileMath.distanceMeters(poi.getCoordinate(), currentLocation);
            distanceCache.put(poi, distance);
        } else {
            distance = distanceCache.get(poi);
        }

        {
            final TextView textView = (TextView) convertView.findViewById(R.id.poilist_item_distance);

            textView.setText(StringUtils.formatDistance((int) distance, distanceUnit));
        }


        return convertView;
    }
}
