/*
 * Main tour list screen. It loads categories and tours through TourLoader, then opens one tour
 * directly (tourId extra), narrows to one category (category extra), shows a flat list when there
 * are no categories, or shows a paged gallery of categories with arrows naming the neighbours.
 * When a pathfinder map database exists on disk, a switch flips between the regular tours and
 * locally stored planned tours; the planned view adds a button that opens the map in plan mode.
 * The categories field is shared by onCreatedDeferred, the gallery listener and populateTours,
 * which checks its size to decide on search.
 */
package hu.miraria.guideathand.tour_module;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourCategory;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.settings.AppSettings;
import app.tours.FilterableListAdapter;
import app.tours.TourStorage;
import app.ui.AppLogger;
import app.ui.EmptyInitializer;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.ViewUtils;
import widgets.OptionPanel;
import localization.LocalizedStrings;

public class TourListActivity extends GAHActivity {
		
	private AppLogger logger = new AppLogger(getClass().getName());
	
	private GuideAtHandApplication app;
	
	/**
	 * Starts empty, so a failed category load falls through to the flat-list branch in
	 * onCreatedDeferred. It is later replaced by the loader result or narrowed to one entry by the
	 * category extra.
	 */
	private List<TourCategory> categories = new ArrayList<TourCategory>();
	
	@Override
	public void goBack() {
		// In global mode, back goes through HeaderButtons.confirmBackToSelector; otherwise the
		// screen simply closes.
		if(AppSettings.isGlobal) {
			HeaderButtons.confirmBackToSelector(this);
		} else {
			finish();
		}
	}

	
	@Override
	public void onSetup() {
		// Outside global mode this screen finishes as soon as setup runs.
		if(!AppSettings.isGlobal) {
			finish();
		}
	}
	
	/**
	 * Arrow labels use the background color as their text color, matching the category title
	 * colored in TourCategoryAdapter.
	 */
	private void applyTextColor(TextView view) {
		int customColor = ViewUtils.parseColorOrZero(app.getSettings().values, "customBackgroundColor");
		if(customColor != 0) {
			view.setTextColor(customColor);
		}
	}
	
	/**
	 * Follows the same rule as TourCategoryAdapter, where 0 means keep the default, applied here
	 * to the flat list, the placeholder and the category panel. It needs setContentView to have
	 * run first, because it looks these views up by id.
	 */
	private void applyCustomColors() {
		Map<String, String> settings = app.getSettings().values;
		
		int customColor = ViewUtils.parseColorOrZero(settings, "customBackgroundColor");
		if(customColor != 0) {
			findViewById(R.id.tourlist_tour_list).setBackgroundColor(customColor);
			((ListView)findViewById(R.id.tourlist_tour_list)).setDivider(new ColorDrawable(customColor));
			findViewById(R.id.tourlist_empty).setBackgroundColor(customColor);
		}
		
		customColor = ViewUtils.parseColorOrZero(settings, "customTitleColor");
		if(customColor != 0) {
			findViewById(R.id.tourlist_category_panel).setBackgroundColor(customColor);
		}
		
		customColor = ViewUtils.parseColorOrZero(settings, "customDescriptionColor");
		if(customColor != 0) {
			((TextView)findViewById(R.id.tourlist_empty)).setTextColor(customColor);
		}
	}
	
	/**
	 * Fills the flat list, both for the initial view without categories and from the two switch
	 * buttons. isPlanned selects the app.tours adapter for stored planned tours. Each call builds
	 * a new GAHGeoPoint from the GPS tracker's current location.
	 */
	private void populateTours(List<Tour> tours, boolean isPlanned) {
		FilterableListAdapter adapter = null;

		GpsTracker gps = app.getRegistrableSingleton(GpsTracker.class);
		TourLoader loader = app.getRegistrableSingleton(TourLoader.class);
		Map<String, String> settings = loader.loadPrices();
		if(isPlanned)
			adapter = new app.tours.TourListAdapter(this, tours, bitmapCache, new GAHGeoPoint(gps.getLocation()), settings);
		else
			adapter = new TourListAdapter(this, tours, bitmapCache, new GAHGeoPoint(gps.getLocation()), settings);
		
		((ListView)findViewById(R.id.tourlist_tour_list)).setAdapter(adapter);

		// Leaves either the list or the placeholder visible, never both, mirroring
		// TourCategoryAdapter.populateCategory.
		if(tours.isEmpty()) {
			findViewById(R.id.tourlist_tour_list).setVisibility(View.GONE);
			
			LocalizedStrings str = app.getRegistrableSingleton(LocalizedStrings.class);
			((TextView)findViewById(R.id.tourlist_empty)).setText(str.getString("WalksCommingSoon"));
			findViewById(R.id.tourlist_empty).setVisibility(View.VISIBLE);
		} else { 
			findViewById(R.id.tourlist_tour_list).setVisibility(View.VISIBLE);
			findViewById(R.id.tourlist_empty).setVisibility(View.GONE);

			// TODO: itt lehetne hozzáadni a részleges szűrést
			if(GuideAtHandApplication.getInstance().getSettings().values.containsKey("walk_search")) {
				if(categories.size() > 1) {
					
				} else {
					// Search is wired to this adapter only when walk_search is set and there is at
					// most one category.
					setupSearch(adapter);
				}
			}
		}
	}
	
	@Override
	public void onCreatedDeferred() {
		
		// Must be assigned first, because applyCustomColors and populateTours read app.
		app = (GuideAtHandApplication) getApplication();

		setContentView(R.layout.tourlist);
		
		applyCustomColors();
		
		final OptionPanel optionPanel = new OptionPanel(this.findViewById(android.R.id.content));
		// the regular tours are selected by default
		optionPanel.selectRight();
		
		MenuHelper.setupMenu(this, 2);
		// The switch panel and the add button both start hidden. The pathfinder check below
		// reveals the panel, and the planned-tours switch reveals the add button.
		findViewById(R.id.switch_panel).setVisibility(View.GONE);
		findViewById(R.id.tourlist_add).setVisibility(View.GONE);
		findViewById(R.id.tourlist_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TourListActivity.this, GAHMapActivity.class);
				intent.putExtra("mode", "plan");
				startActivity(intent);
			}
		});
		
		EmptyInitializer.initialize(this);
		
		final TourLoader loader = app.getRegistrableSingleton(TourLoader.class);
		
		// This price map is reused by the flat list click handler, the category adapter and
		// openTour.
		final Map<String, String> settings = app.getRegistrableSingleton(TourLoader.class).loadPrices();
		List<Tour> tours = new ArrayList<Tour>();
		// A failure is logged and the screen continues with what was loaded. If loadCategories
		// throws, loadTours is skipped too and both lists stay empty, which leads to the
		// placeholder.
		try {
			categories = loader.loadCategories("tourcategories");
			tours = loader.loadTours("tourdata");
		} catch (Exception e) {
			logger.error("Cannot open tour data!", e);
		}
		
		Intent intent = getIntent();
		// For a tour-id link, the first tour with a matching id is opened through
		// TourLoader.openTour and the list finishes without being shown. An unknown id falls
		// through to the normal list.
		if(intent.hasExtra("tourId")) {
			String id = intent.getExtras().getString("tourId");
			
			if(id != null && tours != null) {
				 for(Tour tour : tours) {		
					if(id.equals(tour.getId())) {
						loader.openTour(tour, this, settings);
						finish();
						return;
					}
				}
			}
		}
				
		// Example: with categories "1", "2" and "3" and extra "2", only "2" remains. The right
		// arrow is then hidden and the page may set up search. An unmatched id keeps every
		// category.
		if(intent.hasExtra("category")) {
			String category = intent.getExtras().getString("category");
			if(category != null && categories != null) {
				for(TourCategory cat : categories) {
					if(category.equals(cat.getId())) {
						// The loop keeps iterating the old list object; break stops at the first
						// match.
						categories = new ArrayList<TourCategory>();
						categories.add(cat);
						break;
					}
				}
			}
		}
		
		// The flat list is clickable in both cases: the planned tours switch fills it as well.
		final ListView listView = ((ListView)findViewById(R.id.tourlist_tour_list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
				loader.onItemClick(listView, TourListActivity.this, position, settings);
			}
		});
		// Without categories the flat list is shown directly. Otherwise it is hidden and the
		// gallery panel takes its place.
		if(categories.isEmpty()) {
			populateTours(tours, false);
		} else {
			findViewById(R.id.tourlist_tour_list).setVisibility(View.GONE);
			findViewById(R.id.tourlist_category_panel).setVisibility(View.VISIBLE);
			
			// The location is read from the GPS tracker once here and shared by every category
			// page.
			final TourCategoryAdapter adapter = new TourCategoryAdapter(app, this, bitmapCache, new GAHGeoPoint(app.getRegistrableSingleton(GpsTracker.class).getLocation()), settings, categories, tours);
			((GAHGallery)findViewById(R.id.tourlist_category_slider)).setAdapter(adapter);
			
			// A single category has no right neighbour, so its arrow is hidden up front.
			if(categories.size() == 1) {
				findViewById(R.id.tourlist_category_arrowRight).setVisibility(View.GONE);
			}
			
			((GAHGallery)findViewById(R.id.tourlist_category_slider)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
					
					// Example: with three categories and position 1 selected, the left arrow reads
					// " " plus the title of category 0 and selects it. The right arrow reads the
					// title of category 2 plus " " and selects that one. At position 2 the right
					// arrow is hidden, and at position 0 the left one is.
					View arrowLeftView = findViewById(R.id.tourlist_category_arrowLeft);	
					
					if(position > 0) {
						TextView arrowLeft = (TextView) arrowLeftView;
						arrowLeft.setVisibility(View.VISIBLE);
						arrowLeft.setText(" " + categories.get(position - 1).getTitle());
						applyTextColor(arrowLeft);
						// The listener is replaced on every selection and captures the final
						// position, so it always targets the current neighbour.
						arrowLeft.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								((GAHGallery)findViewById(R.id.tourlist_category_slider)).setSelection(position - 1);
							}
						});
					} else {
						arrowLeftView.setVisibility(View.GONE);
					}
					
					if(position == adapter.getCount() - 1) {
						findViewById(R.id.tourlist_category_arrowRight).setVisibility(View.GONE);
					} else {
						TextView arrowRight = (TextView) TourListActivity.this.findViewById(R.id.tourlist_category_arrowRight);
						arrowRight.setVisibility(View.VISIBLE);
						arrowRight.setText(categories.get(position + 1).getTitle() + " ");
						applyTextColor(arrowRight);
						arrowRight.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								((GAHGallery)findViewById(R.id.tourlist_category_slider)).setSelection(position + 1);
							}
						});
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// show the switches if pathfinder is activated
		AppSettings settingsApp = GuideAtHandApplication.getInstance().getSettings(); 
		if(settingsApp.values.containsKey("pathfinder_map")) {
			// The map file name comes from the setting's value. For example, a value of "city"
			// gives mapsDir + "/city.db".
			String mapDb = AppSettings.mapsDir + "/" + settingsApp.values.get("pathfinder_map") + ".db";
			if(new File(mapDb).exists()) {
				findViewById(R.id.switch_panel).setVisibility(View.VISIBLE);
			}
		}

		// The right switch reloads the regular tours from tourdata into the flat list and hides
		// the category gallery, even if categories were shown at first.
		findViewById(R.id.switch_jobb_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionPanel.selectRight();
				try {
					List<Tour> tours = loader.loadTours("tourdata");
					populateTours(tours, false);
					findViewById(R.id.tourlist_category_panel).setVisibility(View.GONE);
					findViewById(R.id.tourlist_add).setVisibility(View.GONE);
				} catch (Exception e) {
					logger.error("Cannot open tour data!", e);
				}
			}
		});

		// The left switch shows planned tours from TourStorage with the planned adapter and
		// reveals the add button. A load failure is only logged, leaving the previous list on
		// screen.
		findViewById(R.id.switch_bal_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionPanel.selectLeft();
				try {
					List<Tour> tours = TourStorage.loadTours();
					populateTours(tours, true);
					findViewById(R.id.tourlist_category_panel).setVisibility(View.GONE);
					findViewById(R.id.tourlist_add).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					logger.error("Cannot open tour data!", e);
				}
			}
		});
		
		if(AppSettings.isGlobal) {
			HeaderButtons.showGlobalRegionsHeader(this);
		} else {
			HeaderButtons.showBackHeader(this);
		}

	}
	
	@Override
	protected void initContent() {
		super.initContent();
	}


	@Override
	protected void onStop() {
			super.onStop();
	}


	/**
	 * Public so TourCategoryAdapter can connect a page's adapter. Each call replaces every
	 * listener, so only the adapter from the latest call receives filter text. The search button
	 * toggles the bar and clears the filter when opening it. Cancel clears the filter, hides the
	 * bar and dismisses the keyboard.
	 */
	public void setupSearch(final FilterableListAdapter adapter) {
		findViewById(R.id.header_search_button).setVisibility(View.VISIBLE);
		findViewById(R.id.header_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View searchBar = findViewById(R.id.tourlist_search_bar);
				if(searchBar.getVisibility() == View.GONE) {
					searchBar.setVisibility(View.VISIBLE);
					((EditText)findViewById(R.id.tourlist_filter)).setText("");
				} else {
					searchBar.setVisibility(View.GONE);
				}
			}
		});
		
		findViewById(R.id.tourlist_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.tourlist_filter)).setText("");
				
				final View searchBar = findViewById(R.id.tourlist_search_bar);
				searchBar.setVisibility(View.GONE);
				
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				
				if(inputMethodManager != null) {					
					inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		findViewById(R.id.tourlist_filter).setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// The window token comes from the currently focused view, which is
						// expected to be the filter field while Enter is typed.
						if(imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				// Returning false leaves the key unconsumed, so Enter still reaches the field
				// after the keyboard is hidden.
				return false;
			}
		});
		
		((EditText)findViewById(R.id.tourlist_filter)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText("") calls above, which pass an
				// empty filter string.
				adapter.filter(s.toString());
			}
		});		
	}

}
