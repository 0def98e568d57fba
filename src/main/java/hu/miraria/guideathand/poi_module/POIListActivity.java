/*
 * Shows a searchable list of points of interest and sends each tap to the matching screen.
 * onCreatedDeferred reads the start intent to pick the list mode (0 by default, 1 for a single
 * category, 2 for unfiltered), then sets up the header, the optional switch panel and the search
 * hint. initContent loads POIs from the shared PoiManager and builds a PoiListAdapter for that
 * mode, using the current GPS location and the stored distance unit. It then wires the category
 * button, item clicks and the Enter key on the filter field. listMode is 0 until onCreatedDeferred
 * sets it, and initContent passes it to getFilteredPois.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

import java.io.File;

import app.poi.PoiListAdapter;
import category.PoiCategory;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.ui.HeaderButtons;
import app.ui.SliderHelper;

import widgets.OptionPanel;

import localization.LocalizedStrings;

public class POIListActivity extends GAHActivity
{
	/**
	 * Search text last submitted with Enter; initContent applies it to each adapter it builds.
	 */
	private String filterText = "";

	/**
	 * Mode passed to PoiManager.getFilteredPois: 0 by default, 1 after a category_id extra, 2
	 * after an unfiltered extra.
	 */
	private int listMode;

	public POIListActivity()
	{}

	@Override
	public void onSetup()
	{
		// Closes this activity whenever the base class calls onSetup.
		finish();
	}

	@Override
	protected void onCreatedDeferred()
	{
		setContentView(R.layout.poilist);
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();		
		
		HeaderButtons.showBackHeader(this);
			
		final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);

		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);

		Intent startIntent = getIntent();
		listMode = 0;

		// If both extras are present, the later check wins, so listMode ends as 2 while the
		// category chosen here stays selected in PoiManager.
		if (startIntent.hasExtra("category_id"))
		{
			poiManager.setSelectedCategory(startIntent.getExtras().getInt("category_id"), false);
			listMode = 1;
			findViewById(R.id.poilist_categories).setVisibility(View.GONE);
			// The category button is hidden in these modes, and the filter field gets a fixed
			// layout width of 300 pixels.
			findViewById(R.id.poilist_filter).getLayoutParams().width = 300;
		}
		if (startIntent.hasExtra("unfiltered"))
		{
			listMode = 2;
			findViewById(R.id.poilist_categories).setVisibility(View.GONE);
			findViewById(R.id.poilist_filter).getLayoutParams().width = 300;
		}

		if (startIntent.hasExtra("switch_enabled"))
		{
			findViewById(R.id.switch_panel).setVisibility(View.VISIBLE);

			OptionPanel switchPanel = new OptionPanel(findViewById(android.R.id.content));

			switchPanel.show();

			findViewById(R.id.switch_bal_text).setOnClickListener(
				     new View.OnClickListener() {
					
				    	 public void onClick(View view) {
							// Opens the category list and passes on the events extra (0 if
							// absent); CLEAR_TOP together with finish() removes this list from the
							// back stack.
							Intent poiCategoryIntent = new Intent(POIListActivity.this, POICategoryListActivity.class);
							poiCategoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							poiCategoryIntent.putExtra("events", getIntent().getIntExtra("events", 0));
							startActivity(poiCategoryIntent);
							finish();
						}
					}
			);
		}
		else
		{
			findViewById(R.id.switch_panel).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.poilist_filter)).setHint(
			strings.getString("SearchView")
		);
	}


	@Override
	protected void initContent()
	{
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();		

		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);

		((TextView) findViewById(R.id.poilist_category)).setText(
			strings.getString("Category")
		);

		final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		// Every POI is loaded before getFilteredPois is asked for this mode's list below.
		poiManager.loadAllPois();

		final GpsTracker gpsTracker = app.getRegistrableSingleton(GpsTracker.class);

		final PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
		// The adapter measures distances from the tracker's location at the moment it is built and
		// shows them in the stored distance_unit.
		final PoiListAdapter adapter = new PoiListAdapter(this, poiManager.getFilteredPois(listMode),
				app.getSettings(), new GAHGeoPoint(gpsTracker.getLocation()), 
				(String) store.get("distance_unit"), bitmapCache
		);
		adapter.setFilter(filterText);

		// The no-results label is checked after the saved filter is applied, so an empty result
		// for the saved text shows the label at once.
		if (adapter.getCount() == 0)
		{
			findViewById(R.id.poilist_no_result).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.poilist_no_result)).setText(strings.getString("NoResults"));
		}
		else
			findViewById(R.id.poilist_no_result).setVisibility(View.GONE);

		((ListView) findViewById(R.id.poilist_poi_list)).setAdapter(adapter);
		
		findViewById(R.id.poilist_categories).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(POIListActivity.this, POICategoryActivity.class);
					startActivity(intent);
				}
			}
		);

		((ListView) findViewById(R.id.poilist_poi_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// Three cases by main category. POI_TYPE reloads the full POI by id from
				// PoiManager and opens the viewer with its sound file id as play_voice. Category 1
				// resets the slider index and opens CreatePoiActivity to edit that entry. Any
				// other value passes the list item itself to POIViewActivity.
				ExtraPOI poi_data = (ExtraPOI) adapter.getItem(position);
				
				if (poi_data.getMainCategory() == PoiCategory.POI_TYPE)
				{
					POI poi = poiManager.getPoi(poi_data.getId());

					Intent intent = new Intent(POIListActivity.this, POIViewActivity.class);
					intent.putExtra("poi", poi);
					intent.putExtra("from_poi_list", true);
					intent.putExtra("without_navigation", true);
					intent.putExtra("showExtraVoices", true);
					intent.putExtra("play_voice", Integer.toString(poi.getSoundFileId()));

					// The last two arguments tell the viewer whether the item has an HTML file and
					// whether it has a panorama.
					POIViewActivity.startPoiActivity(POIListActivity.this, intent,
							poi_data.getHtmlFile() == null ? false : true, poi_data.hasPanorama());
				}
				else if (poi_data.getMainCategory() == 1)
				{
					Intent intent = new Intent(POIListActivity.this, CreatePoiActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("modifyPoiData", true);
					intent.putExtra("poi_id", poi_data.getId());
					SliderHelper.resetSelectedIndex();
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(POIListActivity.this, POIViewActivity.class);
					intent.putExtra("poi", poi_data);
					intent.putExtra("from_poi_list", true);
					intent.putExtra("without_navigation", true);
					intent.putExtra("showExtraVoices", true);

					startActivity(intent);
				}
			}
		});
		
		((EditText) findViewById(R.id.poilist_filter)).setOnKeyListener(
			new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent ev) {
					// Only the key-down of Enter is consumed; returning false for every other key
					// leaves normal typing to the EditText.
					if (ev.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER
					) {
						InputMethodManager inputManager = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE); 
		
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						EditText filter = (EditText) view;
		
						String text = filter.getEditableText().toString();
						// The text is stored in the field as well as applied, so a later adapter
						// built by initContent keeps the same search.
						setFilterText(POIListActivity.this, text);
						adapter.setFilter(text);
		
						if (adapter.getCount() == 0)
						{
							POIListActivity.this.findViewById(R.id.poilist_no_result).setVisibility(View.VISIBLE);
							((TextView) POIListActivity.this.findViewById(R.id.poilist_no_result)).setText(
								strings.getString("NoResults"));
						}
						else
							POIListActivity.this.findViewById(R.id.poilist_no_result).setVisibility(View.GONE);
						return true;
					}
					return false;
				}
			}
		);
		
		app.getRegistrableSingleton(PoiManager.class).loadPoiFiles();

		// The provider logo is looked up per language; for example, language "en" resolves
		// poiprovider_en.png through AppSettings. The whole provider block is hidden when that
		// file does not exist.
		String poiProviderImage = AppSettings.resolveScreenFile("poiprovider_"+strings.getLanguage()+".png");

		if (new File(poiProviderImage).exists())
		{
			((TextView) findViewById(R.id.poilist_poi_provider_label)).setText(strings.getString("PoiProvider"));

			findViewById(R.id.poilist_poi_provider).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.poilist_poi_provider_image)).setImageBitmap(
				BitmapFactory.decodeFile(poiProviderImage));
		}
		else
			findViewById(R.id.poilist_poi_provider).setVisibility(View.GONE);
	}

	/**
	 * Static setter that the key listener uses to store the submitted text on the given activity.
	 */
	static void setFilterText(POIListActivity results, String filtertext)
	{
		results.filterText = filtertext;
	}
	
	
}
