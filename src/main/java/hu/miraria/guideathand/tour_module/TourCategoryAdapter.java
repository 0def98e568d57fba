/*
 * Backs the category gallery of the tour list, where each page is one tour category inflated from
 * tourcategory_item. A page lists only the tours tagged with that category's id and takes its
 * colors from the app settings. The activity supplies the shared tour list, the categories, the
 * bitmap cache, the current location and a settings map. Each page's inner ListView gets its own
 * row adapter, and row clicks go to TourLoader.onItemClick. When the walk_search setting exists
 * and there is only one category, that page's adapter is handed to the activity's search setup.
 */
package hu.miraria.guideathand.tour_module;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourCategory;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.tours.FilterableListAdapter;
import app.ui.AppLogger;
import app.ui.BitmapCache;
import app.ui.ViewUtils;
import localization.LocalizedStrings;

public class TourCategoryAdapter extends BaseAdapter {
	
	private AppLogger logger = new AppLogger(TourCategoryAdapter.class.getName());
	
    private GuideAtHandApplication app;
	
	private TourListActivity activity;
	
	private BitmapCache bitmapCache;

	/**
	 * This map is passed unchanged to TourLoader.onItemClick for row clicks. It is separate from
	 * the price map that populateCategory loads for the row adapters.
	 */
	private Map<String, String> settingsMap;
	
	/**
	 * Captured once when the adapter is built, then shared by every page's row adapter.
	 */
	private GAHGeoPoint currentLocation;
	
	private List<TourCategory> categories;

	private List<Tour> tours;
	

	TourCategoryAdapter(GuideAtHandApplication app, TourListActivity activity, BitmapCache bitmapCache, GAHGeoPoint currentLocation, Map<String, String> settingsMap, List<TourCategory> categories, List<Tour> tours) {
		this.app = app;
		this.activity = activity;
		this.bitmapCache = bitmapCache;
		
		this.settingsMap = settingsMap;
		this.currentLocation = currentLocation;
		this.categories = categories;
		this.tours = tours;
	}
	
	/**
	 * Each color is optional: a parsed value of 0 leaves the layout's default. The background
	 * color is also used for the list divider and the title text. customTitleColor is applied
	 * after it, so it overrides the header background.
	 */
	private void applyCustomColors(View root) {
		Map<String, String> settings = app.getSettings().values;
		
		int customColor = ViewUtils.parseColorOrZero(settings, "customBackgroundColor");
		if(customColor != 0) {
			((View)root.findViewById(R.id.tourcategory_list)).setBackgroundColor(customColor);
			((ListView)root.findViewById(R.id.tourcategory_list)).setDivider(new ColorDrawable(customColor));
			((View)root.findViewById(R.id.tourcategory_header)).setBackgroundColor(customColor);
			((View)root.findViewById(R.id.tourcategory_empty)).setBackgroundColor(customColor);
			
			((TextView)root.findViewById(R.id.tourcategory_title)).setTextColor(customColor);
		}
		
		customColor = ViewUtils.parseColorOrZero(settings, "customTitleColor");
		if(customColor != 0) {
			((View)root.findViewById(R.id.tourcategory_header)).setBackgroundColor(customColor);
		}
		
		customColor = ViewUtils.parseColorOrZero(settings, "customDescriptionColor");
		if(customColor != 0) {
			((TextView)root.findViewById(R.id.tourcategory_empty)).setTextColor(customColor);
		}
	}
	
	/**
	 * A tour joins this page only if its categories collection contains the given id, so one tour
	 * can appear on several pages. Tours with null categories are logged and skipped. isPlanned
	 * picks the app.tours adapter over this package's TourListAdapter, but getView always passes
	 * false.
	 */
	private void populateCategory(View root, List<Tour> tours, String category, boolean isPlanned) {
		FilterableListAdapter adapter = null;

		// Price map loaded through TourLoader and handed to the row adapter as its settings.
		Map<String, String> settings = app.getRegistrableSingleton(TourLoader.class).loadPrices();		
		
		List<Tour> categoryTours = new ArrayList<Tour>();
		
		for(Tour tour : tours) {
			if(tour.getCategories() != null) {
				if(tour.getCategories().contains(category)) {
					categoryTours.add(tour);
				} 
			} else {
				logger.info("Tour without category: " + tour.getId());
			}
		}
		
		if(isPlanned)
			adapter = new app.tours.TourListAdapter(activity, categoryTours, bitmapCache, currentLocation, settings);
		else
			adapter = new TourListAdapter(activity, categoryTours, bitmapCache, currentLocation, settings);
		
		((ListView)root.findViewById(R.id.tourcategory_list)).setAdapter(adapter);

		// The list and the placeholder are toggled together, so only one of them is visible. An
		// empty category shows the localized "WalksCommingSoon" text instead of an empty list.
		if(categoryTours.isEmpty()) {
			root.findViewById(R.id.tourcategory_list).setVisibility(View.GONE);
			
			LocalizedStrings str = app.getRegistrableSingleton(LocalizedStrings.class);
			((TextView)root.findViewById(R.id.tourcategory_empty)).setText(str.getString("WalksCommingSoon"));
			root.findViewById(R.id.tourcategory_empty).setVisibility(View.VISIBLE);
		} else { 
			root.findViewById(R.id.tourcategory_list).setVisibility(View.VISIBLE);
			root.findViewById(R.id.tourcategory_empty).setVisibility(View.GONE);

			// TODO: itt lehetne hozzáadni a részleges szűrést
			if(GuideAtHandApplication.getInstance().getSettings().values.containsKey("walk_search")) {
				if(categories.size() > 1) {
					
				} else {
					app.getRegistrableSingleton(TourListActivity.class);
					// With a single category, this page's adapter drives the activity's search
					// bar.
					activity.setupSearch(adapter);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return categories.size();
	}
	
	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		View layout = convert;
		
		// Only a freshly inflated view is colored, titled, filled and given a click listener. A
		// recycled convert view is returned unchanged.
		if(convert == null) {
			layout = activity.getLayoutInflater().inflate(R.layout.tourcategory_item, null);
			// FILL_PARENT in both directions makes each page fill the gallery.
			layout.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			
			applyCustomColors(layout);
			final TourCategory category = categories.get(position);
			
			((TextView)layout.findViewById(R.id.tourcategory_title)).setText(category.getTitle());
			// Kept final so the click listener below passes this page's own list, not the
			// activity's flat list, to TourLoader.onItemClick.
			final ListView listView = ((ListView)layout.findViewById(R.id.tourcategory_list));
			
			populateCategory(layout, tours, category.getId(), false);
			
			((ListView)layout.findViewById(R.id.tourcategory_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId) {
					app.getRegistrableSingleton(TourLoader.class).onItemClick(listView, activity, position, settingsMap);
				}
			});
			
		}
		
		return layout;
	}
	
	@Override
	public TourCategory getItem(int position) {
		return categories.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Category ids must be numeric strings, for example "12" gives 12. Any other id makes
		// parseLong throw NumberFormatException.
		return Long.parseLong(categories.get(position).getId());
	}

}
