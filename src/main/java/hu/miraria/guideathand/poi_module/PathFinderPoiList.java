/*
 * Lists points of interest so the user can pick one as a destination, returning its coordinate to
 * the calling activity. Deferred creation reads three optional text colours and the current GPS
 * location, then has PoiManager load its POIs. It keeps only POIs from getFilteredPois(2) that lie
 * strictly inside a latitude and longitude box read from settings. Each PoiListItem binds a row
 * from its ExtraPOI, and the distances map shared with the activity caches each row's distance to
 * the location captured at creation. Tapping a row sets RESULT_OK with the coordinate under the
 * "point" extra and finishes.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.TileMath;

import app.settings.PersistentStore;

import app.ui.HeaderButtons;
import app.ui.MultiTypeAdapter;
import app.ui.MultiTypeAdapter.ListItem;
import app.ui.StringUtils;
import app.ui.ViewUtils;
import images.CachedBitmap;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathFinderPoiList extends GAHActivity {
	/**
	 * The three colour fields use 0 for "not configured"; bindView only calls setTextColor for
	 * non-zero values, so a parsed colour equal to 0 counts as unset too.
	 */
	private int yellowColor = 0;
	private int nameColor = 0;
	private int descriptionColor = 0;
	/**
	 * Caches distance per POI so rebinding a scrolled row skips recomputing it. POI and ExtraPOI
	 * do not override equals or hashCode, so keys match by object identity.
	 */
	private Map<ExtraPOI, Double> distances = new HashMap<ExtraPOI, Double>();
	private String distanceUnit;
	private GAHGeoPoint currentLocation;
	
	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();
		setContentView(createLayoutView(R.layout.poi_category_list));
		findViewById(R.id.switch_panel).setVisibility(View.GONE);
		
		Location activeLocation = GuideAtHandApplication.getInstance().getRegistrableSingleton(GpsTracker.class).getLocation();
		// Captured once, so distances shown in the list do not follow the device while this screen
		// stays open.
		currentLocation = new GAHGeoPoint(activeLocation);
		
		GuideAtHandApplication application = (GuideAtHandApplication) getApplication();
		// Settings hold hex digits without the '#', so "FFCC00" is parsed as "#FFCC00"; on a parse
		// failure the error is logged and the field keeps 0.
		String tmpColor = application.getSettings().values.get("assetsYellowColor");
		if (tmpColor != null) {
    		try {
    			yellowColor = Color.parseColor("#" + tmpColor);
    		} catch (Exception e) {
    			Log.e("assetsYellowColor", "", e);
    		}
    	}
		tmpColor = application.getSettings().values.get("assetsPoiListNameTextColor");
		if (tmpColor != null) {
    		try {
    			nameColor = Color.parseColor("#" + tmpColor);
    		} catch (Exception e) {
    			Log.e("assetsPoiListNameTextColor", "", e);
    		}
    	}
		tmpColor = application.getSettings().values.get("assetsPoiListDesciptionTextColor");
		if (tmpColor != null) {
    		try {
    			descriptionColor = Color.parseColor("#" + tmpColor);
    		} catch (Exception e) {
    			Log.e("assetsPoiListDesciptionTextColor", "", e);
    		}
    	}
		
		HeaderButtons.showBackHeader(this);
		PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// Both loads run before populatePoiList, which reads the loaded POIs through
		// getFilteredPois.
		poiManager.loadAllPois();
		poiManager.loadPoiFiles();
		// Passed unchanged to StringUtils.formatDistance for every row.
		distanceUnit = (String)GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).get("distance_unit");
		populatePoiList();

	}
	
	private void populatePoiList() {
		final List<ListItem> items = new ArrayList<ListItem>();
		PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		Map<String, String> settingsMap = GuideAtHandApplication.getInstance().getSettings().values;
		// The bounds default to 0, and parsing stops at the first missing or bad value. If maxLat
		// fails, maxLat and maxLon both stay 0, so the strict comparisons below reject every POI
		// and the list is empty.
		double minLat = 0;
		double maxLat = 0;
		double minLon = 0;
		double maxLon = 0;
		try {
			minLat = Double.parseDouble(settingsMap.get("pathfinder_min_lat"));
			minLon = Double.parseDouble(settingsMap.get("pathfinder_min_lon"));
			maxLat = Double.parseDouble(settingsMap.get("pathfinder_max_lat"));
			maxLon = Double.parseDouble(settingsMap.get("pathfinder_max_lon"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every bound test is strict, so a POI on an edge is dropped. With minLat 47.0 and maxLat
		// 48.0, latitude 47.5 passes the latitude test but 47.0 does not.
		for (ExtraPOI poi : poiManager.getFilteredPois(2)) {
			GAHGeoPoint geoPoint = poi.getCoordinate();
			if (geoPoint.getLatitude() > minLat && geoPoint.getLatitude() < maxLat && geoPoint.getLongitude() > minLon && geoPoint.getLongitude() < maxLon) {
				items.add(new PoiListItem(poi));
			}
			
		}
		
		((ListView)findViewById(R.id.poi_category_list_category_list)).setAdapter(new MultiTypeAdapter(items));
		((ListView)findViewById(R.id.poi_category_list_category_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// items is the same list given to the adapter, so position indexes it directly.
				ExtraPOI poi = (ExtraPOI)items.get(position).getItem();
				Intent intent = new Intent();
				intent.putExtra("point", poi.getCoordinate());
				setResult(RESULT_OK, intent);
				finish();

			}
		});
	}
	
	public class PoiListItem implements ListItem {
		private ExtraPOI poi;
		public PoiListItem(ExtraPOI poi) {
			this.poi = poi;
		}

		@Override
		public View bindView(View view, ViewGroup container) {
			// A recycled view is reused only if its tag holds this POI's id. Otherwise a fresh
			// layout is inflated and tagged, so each row view stays tied to one POI.
			if (view == null || (Integer)view.getTag() != poi.getId()) {
				// Only the exact setting "1" picks the two-row layout; a missing or different
				// value gives the scaled single-row layout.
				if ("1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("allowForTwoRowsInPoiListVCDescriptions")))
					view = getLayoutInflater().inflate(R.layout.poilist_item_tworows, null);
				else
					view = ViewUtils.inflateScaled(PathFinderPoiList.this, R.layout.poilist_item);
				view.setTag(poi.getId());
			}
			ManagedImageView pic = (ManagedImageView) view.findViewById(R.id.poilist_item_image);

			CachedBitmap bm = PoiManager.loadPoiBitmap(poi, 114, 124);
			pic.setImageBitmap(bm);

			// Clears any click handling on the picture so a tap on it reaches the list's item
			// click listener.
			if (pic.isClickable()) {
				pic.setClickable(false);
				pic.setOnClickListener(null);
			}
			String title = poi.getTitle();
			String description = poi.getDescription();
			// The title colour is set twice when both values are configured, so nameColor, applied
			// second, wins over yellowColor.
			if (yellowColor != 0)
				((TextView)view.findViewById(R.id.poilist_item_title)).setTextColor(yellowColor);
			if (nameColor != 0)
				((TextView)view.findViewById(R.id.poilist_item_title)).setTextColor(nameColor);
			if (descriptionColor != 0)
				((TextView)view.findViewById(R.id.poilist_item_description)).setTextColor(descriptionColor);
			((TextView)view.findViewById(R.id.poilist_item_title)).setText(title);
			((TextView)view.findViewById(R.id.poilist_item_description)).setText(description);

			String shortCategoryName = poi.getCategory();
			// A category longer than 20 characters keeps its first 20 and gets " ..." appended. A
			// 25-character name shows 20 characters plus the suffix.
			if (shortCategoryName.length() > 20)
				shortCategoryName = shortCategoryName.substring(0, 20) + " ...";
			
			((TextView)view.findViewById(R.id.poilist_item_category)).setText(shortCategoryName);

			double distance;
			// Each POI's distance is computed at most once per activity, on its first bind.
			if (!distances.containsKey(poi)) {
				distance = TileMath.distanceMeters(poi.getCoordinate(), currentLocation);
				distances.put(poi, distance);
			} else {
				distance = distances.get(poi);
			}
			((TextView)view.findViewById(R.id.poilist_item_distance)).setText(StringUtils.formatDistance((int)distance, distanceUnit));
			// A (0,0) coordinate is treated as "no location" and its distance block is hidden.
			if (poi.getCoordinate().getLatitude() == 0 && poi.getCoordinate().getLongitude() == 0) {
				view.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.VISIBLE);
			}

			// This setting hides the distance block even for POIs that have a location.
			if ("1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("hideYellowDistanceFooterInPoiList")))
				view.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.GONE);
			return view;
		}

		@Override
		public Object getItem() {
			return poi;
		}
	}
}
