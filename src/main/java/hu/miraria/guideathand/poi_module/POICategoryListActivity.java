/*
 * Lists the POI categories under a parent category, followed by the POIs that fit the current
 * mode, search text, walk and event settings, and opens the entry the user taps. onCreatedDeferred
 * reads the intent extras, the colour settings and the current GPS fix, then calls populateList.
 * populateList rebuilds the shared listItems list and gives it to a MultiTypeAdapter. CategoryItem
 * and PoiItem build the rows from that list, using the activity's colour fields, location,
 * distance cache and settings. A tap is looked up in listItems by position and either starts
 * another instance of this screen or goes through openPoi, which picks the target screen from the
 * POI's data.
 */
package hu.miraria.guideathand.poi_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import category.PoiCategory;

import app.geo.TileMath;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.panorama3d_module.Panorama3dActivity;
import hu.miraria.guideathand.panorama_module.PanoramaActivity;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localization.LocalizedStrings;

import app.settings.AppSettings;

import app.settings.PersistentStore;

import app.ui.EmptyInitializer;
import app.ui.ViewUtils;
import app.ui.MultiTypeAdapter;
import app.ui.MultiTypeAdapter.ListItem;
import app.ui.SliderHelper;
import app.ui.StringUtils;

import widgets.OptionPanel;

public class POICategoryListActivity extends GAHActivity {
	/**
	 * POIs for the current list; populateList replaces it with the fixed, filtered, event-split or
	 * walk-restricted result.
	 */
	private List<ExtraPOI> pois;

	/**
	 * Categories left after the "events" extra filter in onCreatedDeferred; populateList shows
	 * those whose parent id equals parentCategory.
	 */
	private List<PoiCategory> categories;

	/**
	 * Pixel X of the user's position from TileMath.longitudeToPixelX, set together with
	 * userLatitude in onCreatedDeferred and passed to each PoiItem.
	 */
	private long userLongitude;

	private long userLatitude;

	/**
	 * Distance in meters for each POI, filled lazily by PoiItem.bindView so a row scrolled back
	 * into view reuses the value; onCreatedDeferred replaces it with an empty map after reading
	 * the fix.
	 */
	private Map<ExtraPOI, Double> distanceCache = new HashMap<ExtraPOI, Double>();

	/**
	 * 1 by default; 2 when the intent carries "unfiltered", which also leaves out the category
	 * rows. Passed to getFilteredPois.
	 */
	private int listMode;

	private GAHGeoPoint userLocation;

	/**
	 * False when the fix reports an accuracy of exactly 1000.0f; POI rows then hide their distance
	 * block.
	 */
	private boolean locationValid;

	/**
	 * The same list object the adapter holds, so a click position indexes the item its row was
	 * built from.
	 */
	private List<ListItem> listItems;

	private OptionPanel optionPanel;

	/**
	 * Each colour field holds a parsed ARGB value; 0 means not configured, and readers then fall
	 * back to another colour.
	 */
	private int yellowColor	= 0;
	
	private int categoryTextColor= 0;
	
	private int categoryBackgroundColor= 0;
	
	private int nameTextColor= 0;
	
	private int descriptionTextColor= 0;
	
	/**
	 * Title truncation allows 39 characters per line, so 2 lines allow 78 characters;
	 * styleItemView may update it from settings.
	 */
	private int maxTitleLines = 1;

	/**
	 * Re-read from settings at each PoiItem bind; it picks the two-row layout and enables the
	 * title-row setting in styleItemView.
	 */
	private boolean twoRowDescriptions = false;

	/**
	 * Category whose children and POIs are listed; 0 when the intent has no "parent_category".
	 */
	private int parentCategory = 0;
	
	/**
	 * When non-zero, only POIs with this walk id are listed and no category rows are shown.
	 */
	private int walkId = 0;

	/**
	 * Only used when the parent category is 5: true lists event POIs only, false lists non-event
	 * POIs only.
	 */
	private boolean favouriteEvents = false;

	/**
	 * Search text after StringUtils.normalizeForSearch; the empty string means no search is
	 * active.
	 */
	private String filterText = "";
	
	/**
	 * Row for one category; the adapter passes a recycled row or null to bindView.
	 */
	public class CategoryItem implements ListItem {
		
		private PoiCategory category;
		
		public CategoryItem(PoiCategory category) {
			this.category = category;
		}

		@Override
		public View bindView(View row, ViewGroup parent) {
			// A row is reused only if its tag holds this category's id. Otherwise a scaled row is
			// inflated and tagged, so the icon and title below always land on the right layout.
			if (row == null || ((Integer) row.getTag()) != category.getId()) {
				row = ViewUtils.inflateScaled(POICategoryListActivity.this, R.layout.poi_category_list_item);
				row.setTag(Integer.valueOf(category.getId()));
			}
			
			// load category icon
			AppSettings settings = GuideAtHandApplication.getInstance().getSettings();
			ManagedImageView categoryIcon = (ManagedImageView) row.findViewById(R.id.poi_category_list_item_icon);
			categoryIcon.setImageBitmap(settings.getCategoryIcon(category.getId()));

			// show category title
			TextView title = (TextView) row.findViewById(R.id.poi_category_list_item_title);
			title.setText(category.getName());
			// Zero means no configured colour, so the layout's own text colour stays.
			if (categoryTextColor != 0) {
				((TextView) row.findViewById(R.id.poi_category_list_item_title)).setTextColor(categoryTextColor); 
			}			
			// Only the fill colour of the layout's GradientDrawable background changes, so the
			// drawable's shape stays.
			if (categoryBackgroundColor!= 0) {
				((GradientDrawable) row.findViewById(R.id.poi_category_list_item_bg).getBackground()).setColor(categoryBackgroundColor);
			}
			
			return row;
		}
		
		@Override
		public Object getItem() {
			return category;
		}
	};
	
	/**
	 * Row for one POI, showing a picture or a favourite toggle, the title, description, category
	 * and distance.
	 */
	public class PoiItem implements ListItem {
		
		private ExtraPOI poi;
		private PoiManager poiStore;
		private String distanceUnit;
		
		/**
		 * True turns the image slot into a clickable favourite toggle. False shows the POI picture
		 * there and uses a separate marker for favourite state.
		 */
		boolean favouriteToggleEnabled;

		public PoiItem(ExtraPOI poi, PoiManager poiStore, long userLongitude, long userLatitude, String unit, boolean favouriteToggleEnabled) {
			this.poi = poi;
			this.poiStore = poiStore;
			this.distanceUnit = unit;
			this.favouriteToggleEnabled = favouriteToggleEnabled;
		}
		
		/**
		 * Converts HTML to plain text and puts the line breaks from extractHiddenPrefix in front,
		 * because the hidden blocks leave no text after conversion; null returns null. API N and
		 * later use the mode-taking overload.
		 */
		@SuppressWarnings("deprecation")
		private String htmlToText(String text) {
			if (text == null) {
				return null;
			}
			
			String invisibleText = extractHiddenPrefix(text);
			
			Spanned spannedText = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				spannedText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
			} else {
				spannedText = Html.fromHtml(text);
			}
			if(spannedText != null)
				text = invisibleText + spannedText.toString();
			else
				text = invisibleText;
			
			return text;
		}
		
		/**
		 * True only when both '<' and '>' appear somewhere: "a < b > c" counts as HTML, "<b" alone
		 * does not.
		 */
		private boolean containsHtml(String text) {
			return text.contains("<") && text.contains(">");
		}
		
		
		// line breaks standing in for leading hidden blocks
		private String extractHiddenPrefix(String text) {
			if(text == null)
				return null;
			String ret = "";
			
			// Looks at the first two lines only. Text opening with the hidden div gives "\n". If
			// the line after the first newline also opens with that div or is empty, it gives
			// "\n\n". Any other text gives "".
			if(text.startsWith("<div style=\"display: none;\">")) {
				ret += ("" + "\n");
				text = text.substring(text.indexOf("\n") + 1);
				if(text.startsWith("<div style=\"display: none;\">") || text.startsWith("\n"))
					ret = ret + "\n";
			}
			
			return ret;
		}
		
		
		@Override
		public View bindView(View row, ViewGroup parent) {
			// Read on each bind, so a changed setting applies to rows bound from then on.
			twoRowDescriptions = "1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("allowForTwoRowsInPoiListVCDescriptions"));
			
			// The tag holds the POI id boxed as an Integer; no row or a different id means a fresh
			// row of the chosen layout.
			if (row == null || ((Integer) row.getTag()) != poi.getId()) {
				if (twoRowDescriptions) {
					row = getLayoutInflater().inflate(R.layout.poilist_item_tworows, null);
				}
				else {
					row = getLayoutInflater().inflate(R.layout.poilist_item, null);
				}
				row.setTag(poi.getId());
			}
			
			
			// Without the toggle, the separate marker shows whether the POI is a favourite.
			if(!favouriteToggleEnabled) {
				if (poiStore.isFavoriteExtraPoi(poi)) {
					row.findViewById(R.id.poilist_item_favorite).setVisibility(View.VISIBLE);
				} else {
					row.findViewById(R.id.poilist_item_favorite).setVisibility(View.GONE);
				}
			}
			ManagedImageView poiImageView = (ManagedImageView) row.findViewById(R.id.poilist_item_image);
			View.OnClickListener favoriteListener = null;
			if(favouriteToggleEnabled) { // favouriteToggleEnabled
				poiImageView.setImageBitmap(poiStore.isFavoriteExtraPoi(poi) ? GuideAtHandApplication.getInstance().getSettings().favoriteOn : GuideAtHandApplication.getInstance().getSettings().favoriteOff);
				poiImageView.setClickable(true);
				// The click checks favourite state at click time, not bind time, so repeated taps
				// alternate add and remove and swap the bitmap each time.
				favoriteListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (poiStore.isFavoriteExtraPoi(poi)) {
							poiStore.removeFavorite(poi);
							((ManagedImageView)v).setImageBitmap(GuideAtHandApplication.getInstance().getSettings().favoriteOff);
						} else {
							poiStore.addFavorite(poi);
							((ManagedImageView)v).setImageBitmap(GuideAtHandApplication.getInstance().getSettings().favoriteOn);
						}
						((ManagedImageView)v).invalidate();
					}
				};
				poiImageView.setOnClickListener(favoriteListener);
			} else { // get image
				// In picture mode the slot shows the POI bitmap at 114 by 124. A recycled row that
				// was a toggle is made unclickable and its listener cleared, since
				// favoriteListener is still null here.
				poiImageView.setImageBitmap(PoiManager.loadPoiBitmap(poi, 114, 124));
				if (poiImageView.isClickable()) {
					poiImageView.setClickable(false);
					poiImageView.setOnClickListener(favoriteListener);
				}
			}
			
			// show title
			String title = poi.getTitle();
			String description = poi.getDescription();

			// Runs before the title is set because it may change maxTitleLines, which the
			// truncation below reads.
			styleItemView(row, poi);
			((TextView) row.findViewById(R.id.poilist_item_title)).setText(StringUtils
					.truncateText(title, maxTitleLines * 39));

			// show description
			TextView descriptionView = ((TextView) row.findViewById(R.id.poilist_item_description));
			String text = description;
			// Only text containing both angle brackets goes through HTML conversion; either form
			// is then cut to 100 characters.
			if(containsHtml(description)) text = htmlToText(description);			
			descriptionView.setSingleLine(false);
			descriptionView.setText(StringUtils.truncateText(text, 100));
			
			// show category
			String category = poi.getCategory();
			// Names longer than 20 characters keep the first 20 and get " ..." appended, so a
			// 25-character name shows as 24 characters.
			if (category.length() > 20) {
				category = category.substring(0, 20) + " ...";
			}
			((TextView) row.findViewById(R.id.poilist_item_category)).setText(category);

			// show distance according to settings
			double distance;
			// Computed once per POI per cache. The cast to int below drops fractional meters
			// before the value is formatted in the unit read from persistent storage.
			if(!distanceCache.containsKey(poi)) {
				distance = TileMath.distanceMeters(poi.getCoordinate(), userLocation);
				distanceCache.put(poi, distance);
			} else {
				distance = distanceCache.get(poi);
			}
			((TextView) row.findViewById(R.id.poilist_item_distance)).setText(StringUtils.formatDistance((int)distance, this.distanceUnit));
			// A POI at exactly latitude 0 and longitude 0 counts as having no position, so its
			// distance block is hidden.
			if(poi.getCoordinate().getLatitude() == 0 && poi.getCoordinate().getLongitude() == 0) {
				row.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.GONE);
			} else {
				row.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.VISIBLE);
			}
			
			// This check runs last, so it can hide the block even for a POI that has coordinates.
			if ( ("1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("hideYellowDistanceFooterInPoiList"))) ||
				 (!locationValid) ) {
				row.findViewById(R.id.poilist_item_distance_bloc).setVisibility(View.GONE);
			}
			
			return row;
		}

		@Override
		public Object getItem() {
			return poi;
		}

	};

	/**
	 * Rebuilds the rows from the current mode and filters: category rows first, then POI rows,
	 * then a new adapter. Called at the end of onCreatedDeferred and again after each search
	 * action.
	 */
	private void populateList() {
		PersistentStore persistentStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
		PoiManager poiStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		List<ListItem> items = new ArrayList<ListItem>();		
		listItems = items;

		// Category rows appear only with no search text, outside mode 2 and with no walk. A
		// category counts if it has POIs or subcategories. The flag passed to setSelectedCategory
		// differs between the two branches.
		if ("".equals(filterText) && listMode != 2 && walkId == 0) {
			poiStore.setSelectedCategory(parentCategory, false);
			for (PoiCategory category : categories) {
				if (category.getParentId() == parentCategory) {
					if (poiStore.getCategoryCount(category.getId()) != 0 || category.hasSubcategories()) {
						items.add(new CategoryItem(category));
					}
				}
			}
		} else {
			poiStore.setSelectedCategory(parentCategory, true);
		}


		EditText filterEditText = (EditText) findViewById(R.id.poilist_filter);
		// Set again on each call, replacing the previous listener. A search action hides the
		// keyboard, stores the normalized text and rebuilds the list.
		filterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					filterText = StringUtils.normalizeForSearch(((EditText)v).getEditableText().toString());
					populateList();
					return true;
				} else {
					return false;
				}
			}
		});
		
		PoiCategory category = poiStore.getCategoryById(parentCategory);
		// A category with a fixed list shows exactly its listed POIs in that order, skipping ids
		// that resolve to null, unless a search or walk is active.
		if (category != null && category.hasFixedPoiList() && (filterText == null || "".equals(filterText)) && walkId == 0) {
			pois = new ArrayList<ExtraPOI>();
			for (Integer poiId : category.getPoiIds()) {
				ExtraPOI getpoi = poiStore.getExtraPoiById(poiId);
				if(getpoi == null) continue;
				pois.add(getpoi);
			}
		} else {
			pois = poiStore.getFilteredPois(listMode);
			// Sorting by title, ignoring case, applies only to the filtered list; a fixed list
			// keeps its order.
			if("1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("sortServicesByName"))) {
				Collections.sort(pois, new Comparator<ExtraPOI>() {
					@Override
					public int compare(ExtraPOI s1, ExtraPOI s2) {
						return s1.getTitle().compareToIgnoreCase(s2.getTitle());
					}
				});
			}
		}
		// Category 5 splits its POIs into an event set and a non-event set and moves the option
		// panel to the matching side, so optionPanel must exist before this runs.
		if(parentCategory == 5) {
			List<ExtraPOI> newPoi = new ArrayList<ExtraPOI>();
			if(favouriteEvents) {
				for(ExtraPOI poi : pois) {
					if(poiStore.isInEventCategory(poi))
						newPoi.add(poi);
				}
				optionPanel.selectRight();
			} else {
				for(ExtraPOI poi : pois) {
					if(!poiStore.isInEventCategory(poi))
						newPoi.add(poi);
				}
				optionPanel.selectLeft();
			}
			pois = newPoi;
		}
		// Applied after the other filters, so it narrows whichever list was chosen above.
		if(walkId != 0) {
			List<ExtraPOI> newPois = new ArrayList<ExtraPOI>();

			for (ExtraPOI getpoi : pois) {
				if(getpoi.getWalkId() == walkId)
					newPois.add(getpoi);
			}
			pois = newPois;
		}

		boolean favouriteToggleEnabled;
		// The toggle mode depends on the parent category; with no parent category it stays off.
		if(category != null && category.allowsFavourites()) {
			favouriteToggleEnabled = true;
		} else {
			favouriteToggleEnabled = false;
		}

		if (pois != null) {
			// A hidden status of 2 or more is never listed. With a search active, a POI stays only
			// if its filter title contains the normalized search text.
			if ("".equals(filterText)) {
				for (ExtraPOI poi : pois) {
					if (poi.getHiddenStatus() < 2)
						items.add(new PoiItem(poi, poiStore, userLongitude, userLatitude, (String)persistentStore.get("distance_unit"), favouriteToggleEnabled));
				}
			} else {
				for (ExtraPOI poi : pois) {
					if (poi.getHiddenStatus() < 2 && poi.getFilterTitle().indexOf(filterText) > -1) {
						items.add(new PoiItem(poi, poiStore, userLongitude, userLatitude, (String)persistentStore.get("distance_unit"), favouriteToggleEnabled));
					}
				};
			}
		}
		
    	// A new adapter on each rebuild, backed by the same list stored in listItems.
    	ListView categoryList = ((ListView) findViewById(R.id.poi_category_list_category_list));
		categoryList.setAdapter(new MultiTypeAdapter(items));
	}

	/**
	 * Applies settings colours to the fixed parts of the screen; a key that yields 0 keeps the
	 * layout colour. The content view must already be set.
	 */
	private void applyCustomColors() {
		Map<String, String> colors = GuideAtHandApplication.getInstance().getSettings().values;

		int bgcolor = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
		if (bgcolor != 0) {
			findViewById(R.id.poilist_poi_provider).setBackgroundColor(bgcolor);
			findViewById(R.id.poi_category_list_category_list).setBackgroundColor(bgcolor);
		}
		int titleColor = ViewUtils.parseColorOrZero(colors, "customTitleColor");
		if (titleColor != 0) {
			((ListView) findViewById(R.id.poi_category_list_category_list)).setDivider(new ColorDrawable(titleColor));
			findViewById(R.id.switch_panel).setBackgroundColor(titleColor);
			findViewById(R.id.poi_category_list_category_title_panel).setBackgroundColor(titleColor);
			findViewById(R.id.poilist_poi_category_list).setBackgroundColor(titleColor);
		}
		int categoryTextColor = ViewUtils.parseColorOrZero(colors, "assetsPoiListCategoryTextColor");
		if (categoryTextColor != 0) {
			((TextView) findViewById(R.id.poi_category_list_category_title)).setTextColor(categoryTextColor);
		}	
		// The divider is set to 1 pixel high only when the setting is exactly "1".
		if ("1".equals(colors.get("assetsPoiListSeparatorLine"))) {
			((ListView) findViewById(R.id.poi_category_list_category_list)).setDividerHeight(1);
		}
	}
	
	/**
	 * Colours one POI row from settings and the activity's parsed colours, and may update
	 * maxTitleLines.
	 */
	private void styleItemView(View view, ExtraPOI poi) {
		Map<String, String> colors = GuideAtHandApplication.getInstance().getSettings().values;

		int bgcolor = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
		if (bgcolor != 0) {
			((TextView) view.findViewById(R.id.poilist_item_distance)).setTextColor(bgcolor);
			ViewUtils.tintBackground(view.findViewById(R.id.poilist_distance_icon), bgcolor);
		}
		// Priority below 3 outside the picture category gets the recommended background. For
		// example, priority 2 does and priority 3 gets the normal background.
		if(poi.getPriority() < 3 && poi.getMainCategory() != PoiCategory.PICTURE_CATEGORY) {
			int color = ViewUtils.parseColorOrZero(colors, "customRecommendedPoiBackgroundColor");
			if (color == 0) {
				color = getResources().getColor(R.color.listViewBGPrio);
			}
			((View) view.findViewById(R.id.poilist_item_bg)).setBackgroundColor(color);
		} else {
			if (bgcolor == 0) {
				bgcolor = getResources().getColor(R.color.listViewBG);
			}
			((View) view.findViewById(R.id.poilist_item_bg)).setBackgroundColor(bgcolor);
		}
		
		
		// Title colour fallback: customTitleColor, then nameTextColor, then yellowColor, then
		// white. Only a configured title colour also tints the distance panel.
		int titleColor = ViewUtils.parseColorOrZero(colors, "customTitleColor");
		if (titleColor != 0) {
			ViewUtils.tintBackground(view.findViewById(R.id.poilist_item_distance_panel), titleColor);
		} else {
			titleColor = nameTextColor;
			if (titleColor == 0) {
				titleColor = yellowColor;
				if (titleColor == 0) {
					titleColor = Color.WHITE;
				}
			}
		}
		((TextView) view.findViewById(R.id.poilist_item_title)).setTextColor(titleColor);
		((TextView) view.findViewById(R.id.poilist_item_category)).setTextColor(titleColor);

		// The settings value wins over the parsed assets colour; if both are 0 the layout colour
		// stays.
		int descriptionColor = ViewUtils.parseColorOrZero(colors, "customDescriptionColor");
		if (descriptionColor == 0) {
			descriptionColor = descriptionTextColor;
		}
		if (descriptionColor != 0) {
			((TextView) view.findViewById(R.id.poilist_item_description)).setTextColor(descriptionColor);
		}

		if (twoRowDescriptions) {
			String titleRows = colors.get("allowManyRowsInPoiListVCTitle");
			if (titleRows != null) {
				// The value is stored even outside 1 to 9. For "12", setMaxLines is skipped but
				// truncation still allows 12 × 39 = 468 characters.
				maxTitleLines = Integer.parseInt(titleRows);
				if (maxTitleLines > 0 && maxTitleLines < 10) {
					((TextView) view.findViewById(R.id.poilist_item_title)).setMaxLines(maxTitleLines);
				}
			}
		}
	}
	
	/**
	 * The first match wins, in this order: a 3D panorama directory for the POI, an angle offset of
	 * 0 or more, the picture category, main category 1, child events, and finally the plain detail
	 * view. Static, so any Activity can call it.
	 */
	public static void openPoi(ExtraPOI poi, Activity from) {
		Intent visualize;
		
		if ((new File(AppSettings.walksDir + "/" + poi.getWalkId() + "/panorama3d/" + poi.getId())).exists()) {
			visualize = new Intent(from, Panorama3dActivity.class);
			visualize.putExtra("poi", poi);
		} else if (poi.getAngleOffset() > -1) {
			visualize = new Intent(from, PanoramaActivity.class);
			visualize.putExtra("poi", poi);
		} else {
			if(poi.getMainCategory() == PoiCategory.PICTURE_CATEGORY) {
				// Picture POIs are fetched again as POI and started through startPoiActivity, with
				// a flag telling whether an HTML file exists. The return skips the shared start at
				// the end.
				POI getpoi = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getPoi(poi.getId());
				visualize = new Intent(from, POIViewActivity.class);
				visualize.putExtra("poi", getpoi);
				visualize.putExtra("from_poi_list", true);				
				visualize.putExtra("without_navigation", true);
				visualize.putExtra("showExtraVoices", true);
				visualize.putExtra("play_voice", Integer.toString(getpoi.getSoundFileId()));
				POIViewActivity.startPoiActivity(from, visualize, getpoi.getHtmlFile() != null, false);
				return;
			} else if(poi.getMainCategory() == 1) {				
				visualize = new Intent(from, CreatePoiActivity.class);
				// Clears the activities above the target and resets the slider selection before
				// the edit screen opens.
				visualize.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				visualize.putExtra("modifyPoiData", true);
				visualize.putExtra("poi_id", poi.getId());
				SliderHelper.resetSelectedIndex();
			} else if(poi.getChildEvents().size() > 0) {
				visualize = new Intent(from, EventCalendarActivity.class);
				visualize.putExtra("poi", poi);
				
				// The calendar opens at the first interval's start plus 15 minutes (900,000 ms),
				// or at the current time when there are no intervals.
				Date date = new Date();
				List<OpenIntervall> oi = poi.getIntervalls();
				if(oi != null && oi.size() > 0) {
					Date fromDate = oi.get(0).getFromDate();
					date = new Date(fromDate.getTime() + 15 * 60 * 1000); // + 15 minutes
				}
				visualize.putExtra("date", date);
			} else {
				visualize = new Intent(from, POIViewActivity.class);
				visualize.putExtra("poi", poi);
				visualize.putExtra("from_poi_list", true);				
				visualize.putExtra("without_navigation", true);
				visualize.putExtra("showExtraVoices", true);
				// Starts the detail view directly and returns, skipping the shared start below.
				from.startActivity(visualize);
				return;
			}
		}

		from.startActivity(visualize);
	}

	/**
	 * Order matters here. The layout must be set before any findViewById. optionPanel,
	 * categories, userLocation and locationValid must exist before populateList, which uses them
	 * all.
	 */
	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();
		setContentView(createLayoutView(R.layout.poi_category_list));

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
		GpsTracker gpsTracker = app.getRegistrableSingleton(GpsTracker.class);
		
		applyCustomColors();
		
		optionPanel = new OptionPanel(findViewById(android.R.id.content));
		
		// Each stored colour gets a "#" prefix before parsing. A parse failure is logged and
		// leaves the field at 0, which readers treat as unset.
		String color = app.getSettings().values.get("assetsYellowColor");
	    if(color != null) {
	    	try {
	    		yellowColor = Color.parseColor("#" + color);
	    	} catch(Exception e) {
	    		Log.e("assetsYellowColor", "", e);
	    	}
	    }
		color = app.getSettings().values.get("assetsPoiListCategoryTextColor");
	    if(color != null) {
	    	try {
	    		categoryTextColor = Color.parseColor("#" + color);
	    	} catch(Exception e) {
	    		Log.e("assetsPoiListCategoryTextColor", "", e);
	    	}
	    }
		color = app.getSettings().values.get("assetsPoiListCategoryBackgroundColor");
	    if(color != null) {
	    	try {
	    		categoryBackgroundColor = Color.parseColor("#" + color);
	    	} catch(Exception e) {
	    		Log.e("assetsPoiListCategoryBackgroundColor", "", e);
	    	}
	    }
		color = app.getSettings().values.get("assetsPoiListNameTextColor");
	    if(color != null) {
	    	try {
	    		nameTextColor = Color.parseColor("#" + color);
	    	} catch(Exception e) {
	    		Log.e("assetsPoiListNameTextColor", "", e);
	    	}
	    } else {
	    	// The resource fallback applies only when the key is absent. A bad value leaves the
	    	// field at 0, and styleItemView then falls through to yellowColor or white.
	    	nameTextColor = app.getResources().getColor(R.color.poiText);
	    }
		color = app.getSettings().values.get("assetsPoiListDesciptionTextColor");
	    if(color != null) {
	    	try {
	    		descriptionTextColor = Color.parseColor("#" + color);
	    	} catch(Exception e) {
	    		Log.e("assetsPoiListDesciptionTextColor", "", e);
	    	}
	    }
		
		EmptyInitializer.initialize(this);

		Intent intent = getIntent();
		
		PoiManager poiStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// POIs and their files are loaded before any category lookup or filtering below.
		poiStore.loadAllPois();
		poiStore.loadPoiFiles();

		listMode = 1;		
		parentCategory = intent.getIntExtra("parent_category", 0);
		favouriteEvents = intent.getBooleanExtra("favourite_events", false);
		walkId = intent.getIntExtra("walk_id", 0);

		PoiCategory category = poiStore.getCategoryById(parentCategory);
		if(category != null) {
			findViewById(R.id.poi_category_list_category_title_panel).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.poi_category_list_category_title)).setText(category.getName());
			
			findViewById(R.id.switch_panel).setVisibility(View.GONE); 
		} else {
			findViewById(R.id.switch_panel).setVisibility(View.VISIBLE);
		}

		// The left side is selected by default; later branches may move it right.
		optionPanel.selectLeft();
		// The default left action goes to POIListActivity, carrying the events value, and finishes
		// this screen. Category 5 and mode 2 replace it below.
		findViewById(R.id.switch_bal_text).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(POICategoryListActivity.this, POIListActivity.class);
				intent.putExtra("events", getIntent().getIntExtra("events", 0));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				finish();
			}
		});
		
		if(walkId > 0) {
			findViewById(R.id.switch_panel).setVisibility(View.GONE);
		}
		findViewById(R.id.poilist_filter).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.poilist_filter)).setHint(localizedStrings.getString("SearchView"));
		poiStore.setSelectedCategory(parentCategory, false);
		
		// Unfiltered mode clears the selected category to 0 and selects the right side.
		if (intent.hasExtra("unfiltered")) {
			listMode = 2;
			poiStore.setSelectedCategory(0, false);
			findViewById(R.id.poilist_filter).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.poilist_filter)).setHint(localizedStrings.getString("SearchView"));			
			optionPanel.selectRight();
		} 
		categories = poiStore.getCategories();
		
		int events = getIntent().getIntExtra("events", 0);
		// A value of -1 or below keeps all categories, 1 keeps event categories, and 0 keeps
		// non-event ones. Any other positive value, such as 2, leaves the list empty.
		if(events > -1) {
			List<PoiCategory> newCategories = new ArrayList<PoiCategory>();
			if(events == 1) {
				for (PoiCategory category2 : categories) {
					if(poiStore.isEventCategory(category2.getId())) {
						newCategories.add(category2);
					}
				}
			}
			if(events == 0) {
				for (PoiCategory category2 : categories) {
					if(!poiStore.isEventCategory(category2.getId())) {
						newCategories.add(category2);
					}
				}
			}
			
			categories = newCategories;
		}
		
		pois = poiStore.getFilteredPois(listMode);

		Location loc = gpsTracker.getLocation();
		// The fix is wrapped for distance math and projected to pixel coordinates below.
		userLocation = new GAHGeoPoint(loc);
		locationValid = loc.getAccuracy() != 1000.0f;
		Log.i("!!!!!POIList", "locationValid: " + locationValid + "; loc.getAccuracy(): " + loc.getAccuracy());
		
		userLongitude = TileMath.longitudeToPixelX(loc.getLongitude());
		userLatitude = TileMath.latitudeToPixelY(loc.getLatitude());
		
		distanceCache = new HashMap<ExtraPOI, Double>();
		
		ListView poiList = (ListView) findViewById(R.id.poi_category_list_category_list);

		poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes listItems, the list backing the current adapter.
				Object item = listItems.get(position).getItem();
				if (item instanceof PoiCategory) {
					PoiCategory cat = (PoiCategory) item;
					// An event category with no subcategories and no category list opens its
					// single POI directly when it has one, otherwise an event list.
					if (poiStore.isEventCategory(cat.getId()) && !cat.hasSubcategories() && !cat.showsCategoryList()) {
						ExtraPOI poi = poiStore.getUniqueExtraPoiByType(cat.getId());
						if (poi != null) {
							openPoi(poi, POICategoryListActivity.this);
						} else {
							Intent intent = new Intent(POICategoryListActivity.this, EventListActivity.class);
							intent.putExtra("parent_category", cat.getId());
							intent.putExtra("events", events);
							
							startActivity(intent);
						}
					} else if (poiStore.getCategoryCount(cat.getId()) > 1 || cat.hasSubcategories()) {
						Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
						intent.putExtra("parent_category", cat.getId());
						intent.putExtra("events", events);
						startActivity(intent);
					} else {					
						// Otherwise item is replaced by the first id that resolves, trying the
						// extra POI first and then getPoi, so the check below can open it.
						for (Integer poiId : cat.getPoiIds()) {
							ExtraPOI poi = poiStore.getExtraPoiById(poiId);
							if(poi == null)
								item = poiStore.getPoi(poiId);
							else
								item = poi;
							if(item != null)
								break;
						}
					}
				}
				if (item instanceof ExtraPOI) {
					openPoi((ExtraPOI) item, POICategoryListActivity.this);
				}
			}
		});

		// Category 5 gets its own switch labels and restarts this screen with "favourite_events"
		// set to true or false, keeping parent category and events.
		if(category != null && category.getId() == 5) {
			findViewById(R.id.switch_panel).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.switch_bal_text)).setText(localizedStrings.getString("EventsMorePoi"));
			((TextView) findViewById(R.id.switch_jobb_text)).setText(localizedStrings.getString("NearbyEvents"));
			findViewById(R.id.switch_jobb_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("parent_category", getIntent().getIntExtra("parent_category", 5));
					intent.putExtra("favourite_events", true);					
					intent.putExtra("events", getIntent().getIntExtra("events", 0));
					
					startActivity(intent);
					finish();
				}
			});
			findViewById(R.id.switch_bal_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("parent_category", getIntent().getIntExtra("parent_category", 5));
					intent.putExtra("favourite_events", false);
					intent.putExtra("events", getIntent().getIntExtra("events", 0));
					
					startActivity(intent);
					finish();
				}
			});
		} else {
			// Elsewhere, right restarts in unfiltered mode. Left restarts in the default category
			// mode from unfiltered mode; in the default mode it keeps the POI list set above.
			findViewById(R.id.switch_jobb_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("unfiltered", true);
					intent.putExtra("switch_enabled", true);					
					intent.putExtra("events", getIntent().getIntExtra("events", 0));

					startActivity(intent);
					finish();
				}
			});

			if (intent.hasExtra("unfiltered")) {
			findViewById(R.id.switch_bal_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("switch_enabled", true);
					intent.putExtra("events", getIntent().getIntExtra("events", 0));
					
					startActivity(intent);
					finish();
				}
			});	
			}

			((TextView) findViewById(R.id.switch_bal_text)).setText(localizedStrings.getString("CategoryMainSwitchCategory"));
			((TextView) findViewById(R.id.switch_jobb_text)).setText(localizedStrings.getString("CategoryMainSwitchDistance"));
		}
		
		// The provider image is looked up per language and the panel is shown only when that file
		// exists.
		String providerFile = AppSettings.resolveScreenFile("poiprovider_" + localizedStrings.getLanguage() + ".png");
		File file = new File(providerFile);
		if (file.exists()) {
			((TextView) findViewById(R.id.poilist_poi_provider_label)).setText(localizedStrings.getString("PoiProvider"));
			findViewById(R.id.poilist_poi_provider).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.poilist_poi_provider_image)).setImageBitmap(BitmapFactory.decodeFile(providerFile));
		} else {
			findViewById(R.id.poilist_poi_provider).setVisibility(View.GONE);
		}

		// Runs last because it needs the categories, location, option panel and cache set above.
		populateList();
	}
	
	@Override
	protected void initContent() {
		super.initContent();
		((ListView) findViewById(R.id.poi_category_list_category_list)).invalidateViews();
	}
}
