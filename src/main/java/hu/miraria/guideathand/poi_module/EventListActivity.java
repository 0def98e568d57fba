/*
 * Shows a list of events in one of three layouts, picked by the "mode" extra: grouped by day (0),
 * grouped by place (1), or the child events of one event grouped by place (2). onCreatedDeferred
 * reads the intent extras and settings, takes the current GPS location and distance unit, wires
 * the search field, then calls loadEvents. loadEvents rebuilds the list adapter from PoiManager
 * data, filtered by filterText. In mode 0 the rows are built on a worker thread and the adapter is
 * posted back through handler. The row classes read the activity's fields (mode, yellowColor,
 * currentLocation, distanceUnit) when binding, and taps open POIViewActivity,
 * EventCalendarActivity or a new EventListActivity with forwarded extras.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.TileMath;
import app.settings.PersistentStore;
import app.ui.HeaderButtons;
import app.ui.MultiTypeAdapter;
import app.ui.MultiTypeAdapter.ListItem;
import app.ui.StringUtils;
import app.ui.ViewUtils;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.poi_module.PoiManager.DayEvents;
import hu.miraria.guideathand.poi_module.PoiManager.NextOpening;
import hu.miraria.guideathand.poi_module.PoiManager.PoiGroup;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import widgets.OptionPanel;
import localization.LocalizedStrings;
import images.CachedBitmap;

/**
 * Activity that holds the list state; each search or mode switch either rebuilds the adapter in
 * place or restarts this activity with new extras.
 */
public class EventListActivity extends GAHActivity {
	
	/**
	 * Shared static collator used when sortByName is on: it orders place groups by title in mode 1
	 * and the events within each day in mode 0.
	 */
	public static final Collator COLLATOR = createCollator();;
	
	/**
	 * Fetched when the activity object is constructed. PoiItem uses it for next-opening lookups
	 * and for resolving linked place ids.
	 */
	private PoiManager eventService = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
	/**
	 * Captured once in onCreatedDeferred, so shown distances do not update while this screen stays
	 * open.
	 */
	private GAHGeoPoint currentLocation;
	/**
	 * Unit string read from PersistentStore and passed unchanged to StringUtils.formatDistance.
	 */
	private String distanceUnit;
	private int mode = 0; //0 -dátum, 1-hely, 2-helye-szerinti-konkrét rendezvény
	private OptionPanel navigationBar;
	/**
	 * Created with the activity object, so it posts to that thread's looper; mode 0 uses it to
	 * hand rows from the worker thread back to the UI.
	 */
	private Handler handler = new Handler();
	/**
	 * Becomes false when the "non_grouped" extra is present, whatever its value. It controls place
	 * headers in mode 1 and is forwarded on every relaunch of this activity.
	 */
	private boolean grouped = true;
	/**
	 * Zero means no category was passed; relaunch intents forward it only when it is greater than
	 * zero.
	 */
	private int parentCategory = 0;
	/**
	 * Zero means no override. A setting that parses to 0 is therefore treated the same as no
	 * setting.
	 */
	private int yellowColor;
	/**
	 * Normalized search text; the empty string disables filtering in every mode.
	 */
	private String filterText = "";
	/**
	 * True only when the setting is exactly "1".
	 */
	private boolean sortByName = false;

	@Override
	protected void onCreatedDeferred() {
		// The layout must be inflated first, because applyListColors and everything below look up
		// views from it.
		setContentView(R.layout.eventlist);
		
		applyListColors();

		// Wraps the root content view; its left and right selection are set by mode in initContent
		// and in mode 1.
		navigationBar = new OptionPanel(findViewById(android.R.id.content));
		HeaderButtons.showBackHeader(EventListActivity.this);
		
		Intent intent = getIntent();
		// Missing extras keep the field defaults: mode 0, grouped, category 0.
		if (intent.hasExtra("mode"))
			mode = intent.getExtras().getInt("mode", 0);
		
		if (intent.hasExtra("non_grouped"))
			grouped = false;
		
		if (intent.hasExtra("parent_category"))
			parentCategory = intent.getExtras().getInt("parent_category", 0);
		
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		PoiManager poiManager= app.getRegistrableSingleton(PoiManager.class);
		// Loads every POI before any list is built, because loadEvents reads from this same
		// manager.
		poiManager.loadAllPois();

		GpsTracker gps = app.getRegistrableSingleton(GpsTracker.class);
		PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
		
		// Location snapshot used by distanceMeters for every row.
		currentLocation = new GAHGeoPoint(gps.getLocation());
		distanceUnit  = (String) store.get("distance_unit");
		
		// The setting is stored without a leading '#', so for example "FFCC00" is parsed as
		// "#FFCC00". On a parse error yellowColor stays 0 and titles keep their layout color.
		String yc = app.getSettings().values.get("assetsYellowColor");
		if (yc != null)
		{
			try
			{
				yellowColor = Color.parseColor("#" + yc);
			}
			catch(Exception e)
			{
				Log.e("assetsYellowColor", "", e);
			}
		}
		
		sortByName = "1".equals(app.getSettings().values.get("sortEventSublistsByABC"));
		
		// The chooser container is shown only in mode 1 when the list is not grouped; every other
		// combination hides it.
		if (grouped || mode != 1)
			findViewById(R.id.eventlist_choose_container).setVisibility(View.GONE);
		else
			findViewById(R.id.eventlist_choose_container).setVisibility(View.VISIBLE);
				
		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		
		((EditText)findViewById(R.id.eventlist_filter)).setHint(strings.getString("SearchView"));
		
		((EditText)findViewById(R.id.eventlist_filter)).setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only the key-down of Enter is handled and consumed; all other keys return false
				// so the EditText processes them normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					
					EditText edit = ((EditText)v);
					// The query is normalized with the same helper used for search, then each
					// loadEvents branch matches it as a substring of getFilterTitle().
					filterText = StringUtils.normalizeForSearch(edit.getEditableText().toString());
					loadEvents();
					return true;
				}
				return false;
			}
		});
		
		
		loadEvents();
	}
	
	/**
	 * Truncates toward zero, so 1234.9 m becomes 1234.
	 */
	private int distanceMeters(GAHGeoPoint point)
	{
		return (int)TileMath.distanceMeters(point, currentLocation);
	}
		
	// Hungarian alphabetical order; falls back to the default collator if the rules cannot be parsed
	private static Collator createCollator()
	{
		try
		{
			return new RuleBasedCollator("< a,A < á,Á < b,B < c,C < cs,Cs < d,D < dz,Dz < dzs,Dzs < e,E < é,É < f,F < g,G < gy,Gy < h,H < i,I < í,Í < j,J < k,K < l,L < ly,Ly < m,M < n,N < ny,Ny < o,O < ó,Ó < ö,Ö < õ,Õ < p,P < q,Q < r,R < s,S < sz,Sz < t,T < ty,Ty < u,U < ú,Ú < ü,Ü < û,Û < v,V < w,W < x,X < y,Y < z,Z < zs,Zs");
		}
		catch(ParseException e)
		{
			return Collator.getInstance();
		}
	}
	
	/**
	 * Rebuilds the list for the current mode. It runs once from onCreatedDeferred and again after
	 * each search. The three mode checks are separate ifs, but only the block that matches mode
	 * runs.
	 */
	private void loadEvents()
	{	
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		
		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		final PoiManager poiManager= app.getRegistrableSingleton(PoiManager.class);
		
		if (mode == 2)
		{
			// Mode 2 needs a "poi" extra holding an ExtraPOI. placeId defaults to 0, and then no
			// header is chosen for scrolling.
			final ExtraPOI p = (ExtraPOI)getIntent().getExtras().get("poi");
			int placeId = getIntent().getIntExtra("placeId", 0);
					
			List<PoiGroup> poiGroups = poiManager.buildPoiGroups(p.getChildEvents(), true);
					
			final List items = new ArrayList();
			
			int index = 0;
			
			for(PoiGroup group : poiGroups)
			{
				List<ExtraPOI> originalEvents = group.pois;
				
				List<ExtraPOI> events;
				
				// A non-empty filter builds a new list of matches. With no filter, the group's own
				// list is used directly.
				if (!"".equals(filterText))
				{
					events = new ArrayList<ExtraPOI>();
					
					for(ExtraPOI p2 : originalEvents)
					{
						if (p2.getFilterTitle().indexOf(filterText) > -1)
							events.add(p2);
					}
				}
				else
					events = originalEvents;
				
				// Groups with no matching events are skipped entirely, header included, so no
				// empty places are shown.
				if (events.size() == 0)
					continue;
				
				items.add(new PlaceHeaderItem(group.poi));

				// Remembers the adapter row of the header for the requested place. For example, if
				// the first group adds a header and two events, the second header is at row 3 and
				// index becomes 3.
				if (group.poi.getId() == placeId)
					index = items.size() - 1;
				
				for(ExtraPOI child : events)
				{
					items.add(new PoiItem(child, 0, null));
				}
			}
			
			final MultiTypeAdapter adapter = new MultiTypeAdapter(items);
			
			if (adapter.getCount() == 0)
			{
				findViewById(R.id.eventlist_no_result).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.eventlist_no_result)).setText(strings.getString("NoResults"));
			}
			else
				findViewById(R.id.eventlist_no_result).setVisibility(View.GONE);
			
			((ListView)findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);
			
			// Row 0 is already at the top, so selection is only moved for a later header.
			if (index > 0)
				((ListView)findViewById(R.id.eventlist_poi_list)).setSelection(index);
			
			// The time/place switch is hidden because mode 2 is a drill-down from one event.
			findViewById(R.id.switch_panel).setVisibility(View.GONE);
			
			((ListView)findViewById(R.id.eventlist_poi_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					// Only rows whose adapter item is an ExtraPOI open the detail view; any other
					// item is ignored.
					Object item = adapter.getItem(arg2);
					
					if (!(item instanceof ExtraPOI))
						return;
				 
					ExtraPOI poi = (ExtraPOI)item;
					
					Intent intent = new Intent(EventListActivity.this, POIViewActivity.class);
					
					
					intent.putExtra("poi", poi);
					intent.putExtra("from_poi_list", true);
					intent.putExtra("event", true);
					intent.putExtra("without_navigation", true);
					intent.putExtra("showExtraVoices", true);
					
					startActivity(intent);	
					
				}
			});
		}
		
		if (mode == 1)
		{
			// Mode 1 starts from the place groups for parentCategory; each group pairs a place
			// (group.poi) with its events (group.pois).
			List<PoiGroup> originalGroups = poiManager.getNearbyPois(parentCategory);
			
			final List items = new ArrayList();
			
			// Sorts the list returned by the manager in place, by place title with COLLATOR.
			if (sortByName)
			{
				Collections.sort(originalGroups, new Comparator<PoiGroup>() {

					@Override
					public int compare(PoiGroup g1, PoiGroup g2) {
						return COLLATOR.compare(g1.poi.getTitle(), g2.poi.getTitle());
					}	  
				});
			}
			
			for(PoiGroup group : originalGroups)
			{
				List<ExtraPOI> originalEvents = group.pois;
				
				List<ExtraPOI> events;
				
				if (!"".equals(filterText))
				{
					events = new ArrayList<ExtraPOI>();
					
					for(ExtraPOI p : originalEvents)
					{
						if (p.getFilterTitle().indexOf(filterText) > -1)
							events.add(p);
					}
				}
				else
					events = originalEvents;
				
				if (events.size() == 0)
					continue;
				
				// Place headers are added only when grouped; otherwise events of all places follow
				// one another with no headers.
				if (grouped)
					items.add(new PlaceHeaderItem(group.poi));
				
				ListItem item;
							
				for(ExtraPOI p : events)
				{
					// Events that have child events become GroupItem rows, which open a nested
					// list; the rest become PoiItem rows. Both keep the place id so taps can
					// forward it.
					if (p.getChildEvents().size() > 0)
						item = new GroupItem(p, group.poi.getId(), null);
					else
						item = new PoiItem(p, group.poi.getId(), null);
					
					items.add(item);
				}
			}
			
			final MultiTypeAdapter adapter = new MultiTypeAdapter(items);
			
			if (adapter.getCount() == 0)
			{
				findViewById(R.id.eventlist_no_result).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.eventlist_no_result)).setText(strings.getString("NoResults"));
			}
			else
				findViewById(R.id.eventlist_no_result).setVisibility(View.GONE);
			
			((ListView)findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);
			// Marks the right tab as selected, matching initContent for mode 1.
			navigationBar.selectRight();
			
			final TextView btnButton = (TextView)findViewById(R.id.switch_bal_text);
			// The left switch restarts this activity in mode 0. CLEAR_TOP together with finish()
			// swaps the screen instead of stacking another copy, and grouped and parentCategory
			// are carried over.
			btnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						
					Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("mode", 0);
					if (!grouped)
						intent.putExtra("non_grouped", 1);
					if (parentCategory > 0)
						intent.putExtra("parent_category", parentCategory);
					startActivity(intent);
					finish();	
					
				}
			});
			
			btnButton.setText(strings.getString("EventsMainTime"));
			// The left label is drawn white and the right one in the switchText color.
			btnButton.setTextColor(Color.WHITE);
			
			TextView btnList = (TextView)findViewById(R.id.switch_jobb_text);
			btnList.setText(strings.getString("EventsMainPlace"));
			btnList.setTextColor(getResources().getColor(R.color.switchText));
			
			
			((ListView)findViewById(R.id.eventlist_poi_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					// Looks up the row by position in the same list the adapter was built from.
					Object item = items.get(arg2);
					ExtraPOI p;
					int placeId;
					if (item instanceof GroupItem)
					{
						p = ((GroupItem)item).poi;
						placeId = ((GroupItem)item).placeId;
					}
					else if (item instanceof PoiItem)
					{
						p = ((PoiItem)item).poi;
						placeId = ((PoiItem)item).placeId;
					}
					else if (item instanceof PlaceHeaderItem)
					{
						// Tapping a place header opens the place itself, without the "event" flag
						// that event rows send.
						Intent intent = new Intent(EventListActivity.this, POIViewActivity.class);
						intent.putExtra("poi", ((PlaceHeaderItem)item).poi);
						intent.putExtra("from_poi_list", true);
						intent.putExtra("without_navigation", true);
						intent.putExtra("showExtraVoices", true);
						startActivity(intent);	
						return;
					}
						
					else
						return;
					
					// An event with children opens mode 2 for that event, passing placeId so the
					// nested list scrolls to this place's header.
					if (p.getChildEvents().size() > 0)
					{
						Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
						intent.putExtra("poi", p);
						intent.putExtra("placeId", placeId);
						intent.putExtra("mode", 2);
						if (!grouped)
							intent.putExtra("non_grouped", 1);
						if (parentCategory > 0)
							intent.putExtra("parent_category", parentCategory);
						startActivity(intent);	
					}
					else
					{
						Intent intent = new Intent(EventListActivity.this, POIViewActivity.class);
						intent.putExtra("poi", p);
						intent.putExtra("from_poi_list", true);
						intent.putExtra("event", true);
						intent.putExtra("without_navigation", true);
						intent.putExtra("showExtraVoices", true);
						startActivity(intent);	
					}
					
				}
			});
			
		}
		
		if (mode == 0)
		{
			// Sets the inherited keepDialog flag before the worker starts; the posted runnable
			// ends with dismissDialog() after the list is shown.
			keepDialog = true;
			
			// Rows are built off the UI thread, and views are touched only inside the runnable
			// posted to handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					List<MultiTypeAdapter.ListItem> items = new ArrayList();
								
					// Each DayEvents entry gives one date and that day's events. Days stay in the
					// order the manager returns them.
					for(DayEvents de : poiManager.getEventDays(parentCategory))
					{
						List<ExtraPOI> originalEvents = de.pois;
						
						List<ExtraPOI> events;
						
						if (!"".equals(filterText))
						{
							events = new ArrayList<ExtraPOI>();
							
							for(ExtraPOI p : originalEvents)
							{
								if (p.getFilterTitle().indexOf(filterText) > -1)
									events.add(p);
							}
						}
						else
							events = originalEvents;
						
						if (events.size() == 0)
							continue;
						
						// Sorting is within one day only. With no filter, events is the manager's
						// own list, which is sorted in place.
						if (sortByName)
						{
							Collections.sort(events, new Comparator<ExtraPOI>() {

								@Override
								public int compare(ExtraPOI e1, ExtraPOI e2) {
									return COLLATOR.compare(e1.getTitle(), e2.getTitle());
								}
							});
						}
						
						// A date header is added only for days that still have matching events.
						items.add(new DateHeaderItem(de.date));
						
						for(ExtraPOI p : events)
						{
							ListItem item;
							
							if (p.getChildEvents().size() > 0)
								item = new GroupItem(p, 0, de.date);
							else
								item = new PoiItem(p, 0, de.date);
							
							items.add(item);
						}							
					}
					
					// Final reference so the UI runnable and the click listener can read the
					// finished rows.
					final List<MultiTypeAdapter.ListItem> rows = items;
					
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							
							final MultiTypeAdapter adapter = new MultiTypeAdapter(rows);
							
							if (adapter.getCount() == 0)
							{
								findViewById(R.id.eventlist_no_result).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.eventlist_no_result)).setText(strings.getString("NoResults"));
							}
							else
								findViewById(R.id.eventlist_no_result).setVisibility(View.GONE);
							
							((ListView)findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);
							
							((ListView)findViewById(R.id.eventlist_poi_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									
									Object item = rows.get(arg2);
									
									ExtraPOI p;
									Date day;
									// Date headers are neither GroupItem nor PoiItem, so tapping
									// them does nothing.
									if (item instanceof GroupItem)
									{
										p = ((GroupItem)item).poi;
										day = ((GroupItem)item).date;
									}
									else if (item instanceof PoiItem)
									{
										p = ((PoiItem)item).poi;
										day = ((PoiItem)item).date;
									}
									else
										return;
									
									if (p.getChildEvents().size() > 0)
									{
										// With a screen reader active, an event with children
										// opens the mode 2 list instead of the calendar. No
										// placeId is passed, so that list starts at the top.
										if (GuideAtHandApplication.getInstance().isScreenReaderActive())
										{
											Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
											intent.putExtra("poi", p);
											intent.putExtra("mode", 2);
											if (!grouped)
												intent.putExtra("non_grouped", 1);
											if (parentCategory > 0)
												intent.putExtra("parent_category", parentCategory);
											startActivity(intent);
										}
										else
										{
											// Otherwise it opens the calendar view for the event,
											// starting at the day of the tapped row.
											Intent intent = new Intent(EventListActivity.this, EventCalendarActivity.class);
											intent.putExtra("poi", p);
											intent.putExtra("date", day);
											startActivity(intent);
										}
									}
									else
									{
										Intent intent = new Intent(EventListActivity.this, POIViewActivity.class);
										intent.putExtra("poi", p);
										intent.putExtra("from_poi_list", true);
										intent.putExtra("event", true);
										intent.putExtra("without_navigation", true);
										intent.putExtra("showExtraVoices", true);
										// Passes the row's day so the detail view knows which
										// occurrence was chosen.
										intent.putExtra("actDay", day);
										startActivity(intent);
									}
									
								}
							});
							
							// The right switch restarts this activity in mode 1 in the same way
							// the left switch does in mode 1.
							findViewById(R.id.switch_jobb_text).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
										
									Intent intent = new Intent(EventListActivity.this, EventListActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("mode", 1);
									if (!grouped)
										intent.putExtra("non_grouped", 1);
									if (parentCategory > 0)
										intent.putExtra("parent_category", parentCategory);
									startActivity(intent);
									finish();	
									
								}
							});
							
							((TextView)findViewById(R.id.switch_bal_text)).setText(strings.getString("EventsMainTime"));
							((TextView)findViewById(R.id.switch_jobb_text)).setText(strings.getString("EventsMainPlace"));
							
							dismissDialog();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Selects the tab that matches mode; mode 2 selects neither.
	 */
	@Override
	protected void initContent() {
		super.initContent();
		
		if (mode == 0)
		{
			navigationBar.selectLeft();
		}
		
		if (mode == 1)
		{
			navigationBar.selectRight();
		}
	}
	
	/**
	 * For every color setting, parseColorOrZero returns 0 when a value is missing, and 0 means
	 * leave the layout default. The list divider is given the background color, so it is drawn in
	 * the same color as the list.
	 */
	private void applyListColors()
	{
		Map<String, String> map = GuideAtHandApplication.getInstance().getSettings().values;
		int customColor;
		
		customColor = ViewUtils.parseColorOrZero(map, "customBackgroundColor");
		if (customColor != 0) {
			findViewById(R.id.eventlist).setBackgroundColor(customColor);
			findViewById(R.id.eventlist_poi_list).setBackgroundColor(customColor);
			((ListView)findViewById(R.id.eventlist_poi_list)).setDivider(new ColorDrawable(customColor));
		}

		customColor = ViewUtils.parseColorOrZero(map, "customDescriptionColor");
		if (customColor != 0) {
			((TextView)findViewById(R.id.eventlist_no_result)).setTextColor(customColor);
		}
	}
	
	/**
	 * Uses the colors in reverse: the date texts take the background color and the header strip
	 * takes the title color.
	 */
	private void applyDateHeaderColors(View convertView) {
		Map<String, String> map = GuideAtHandApplication.getInstance().getSettings().values;
		int customColor;

		customColor = ViewUtils.parseColorOrZero(map, "customBackgroundColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_header_day)).setTextColor(customColor);
			((TextView)convertView.findViewById(R.id.eventlist_header_month)).setTextColor(customColor);
			((TextView)convertView.findViewById(R.id.eventlist_header_year)).setTextColor(customColor);
			((TextView)convertView.findViewById(R.id.eventlist_header_day_of_week)).setTextColor(customColor);
		}
		customColor = ViewUtils.parseColorOrZero(map, "customTitleColor");
		if (customColor != 0) {
			convertView.findViewById(R.id.eventlist_header).setBackgroundColor(customColor);
		}
	}
	
	/**
	 * Called on every PoiItem bind. The distance icon and text are tinted only in mode 0. A
	 * yellowColor title set earlier is overwritten here when customTitleColor is set.
	 */
	private void applyItemColors(View convertView) {
		Map<String, String> map = GuideAtHandApplication.getInstance().getSettings().values;
		int customColor;

		customColor = ViewUtils.parseColorOrZero(map, "customBackgroundColor");
		if (customColor != 0) {
			convertView.findViewById(R.id.eventlist_item).setBackgroundColor(customColor);
			if (mode == 0) {
				ViewUtils.tintBackground(convertView.findViewById(R.id.distance_icon),
						customColor);
				((TextView)convertView.findViewById(R.id.distance_text)).setTextColor(customColor);
			}
		}
		customColor = ViewUtils.parseColorOrZero(map, "customTitleColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_item_title)).setTextColor(customColor);
			if (mode == 0) {
				ViewUtils.tintBackground(convertView.findViewById(R.id.distance_image), customColor);
			}
		}
		customColor = ViewUtils.parseColorOrZero(map, "customDescriptionColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_item_date)).setTextColor(customColor);
		}
	}

	/**
	 * Place headers also use the reverse scheme: the title text takes the background color and the
	 * header strip takes the title color.
	 */
	private void applyPlaceHeaderColors(View convertView) {
		Map<String, String> map = GuideAtHandApplication.getInstance().getSettings().values;
		int customColor;

		customColor = ViewUtils.parseColorOrZero(map, "customBackgroundColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_place_header_title)).setTextColor(customColor);
			ViewUtils.tintBackground(convertView.findViewById(R.id.distance_image), customColor);
		}
		customColor = ViewUtils.parseColorOrZero(map, "customTitleColor");
		if (customColor != 0) {
			convertView.findViewById(R.id.eventlist_place_header).setBackgroundColor(customColor);
			ViewUtils.tintBackground(convertView.findViewById(R.id.distance_icon), customColor);
			((TextView)convertView.findViewById(R.id.distance_text)).setTextColor(customColor);
		}
	}

	/**
	 * Called only when GroupItem inflates a new view, so reused views keep the colors they already
	 * have.
	 */
	private void applyGroupItemColors(View convertView) {
		Map<String, String> map = GuideAtHandApplication.getInstance().getSettings().values;
		int customColor;

		customColor = ViewUtils.parseColorOrZero(map, "customBackgroundColor");
		if (customColor != 0) {
			ViewUtils.tintBackground(convertView.findViewById(R.id.eventlist_group_item),
					customColor);
		}
		customColor = ViewUtils.parseColorOrZero(map, "customTitleColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_group_item_title))
					.setTextColor(customColor);
		}
		customColor = ViewUtils.parseColorOrZero(map, "customDescriptionColor");
		if (customColor != 0) {
			((TextView)convertView.findViewById(R.id.eventlist_group_item_date))
					.setTextColor(customColor);
		}
	}

	/**
	 * Header row for one day in mode 0; its item is the Date itself.
	 */
	private class DateHeaderItem implements ListItem
	{
		private Date date;
		
		public DateHeaderItem(Date date) {
			this.date = date;
		}
		
		@Override
		public View bindView(View convertView, ViewGroup parent)
		{
			// A recycled view is reused as given; a new one is inflated only when none is passed.
			if (convertView == null)
				convertView = ViewUtils.inflateScaled(EventListActivity.this, R.layout.eventlist_header);
			
			applyDateHeaderColors(convertView);
			
			// Splits the date in the default calendar; the day number gets a trailing dot, for
			// example 5 is shown as "5.".
			Calendar curr = Calendar.getInstance();
			curr.setTime(date);
			
			String month = StringUtils.getMonthName(curr.get(Calendar.MONTH));
			String day = "" + curr.get(Calendar.DATE);
			String dayOfWeek = StringUtils.getWeekDayName(curr.get(Calendar.DAY_OF_WEEK));
			
			((TextView)convertView.findViewById(R.id.eventlist_header_year)).setText(String.valueOf(curr.get(Calendar.YEAR)));
			((TextView)convertView.findViewById(R.id.eventlist_header_month)).setText(month);
			((TextView)convertView.findViewById(R.id.eventlist_header_day)).setText(day + ".");
			((TextView)convertView.findViewById(R.id.eventlist_header_day_of_week)).setText(dayOfWeek);
			
			return convertView;
		}
		
		@Override
		public Object getItem()
		{
			return date;
		}
	}
	
	private class PlaceHeaderItem implements ListItem
	{
		private ExtraPOI poi;
		
		public PlaceHeaderItem(ExtraPOI poi) {
			this.poi = poi;
		}
		
		@Override
		public View bindView(View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = ViewUtils.inflateScaled(EventListActivity.this, R.layout.eventlist_place_header);
			
			applyPlaceHeaderColors(convertView);
			
			((TextView)convertView.findViewById(R.id.eventlist_place_header_title)).setText(poi.getTitle());
			
			GAHGeoPoint point = poi.getCoordinate();
			// A coordinate of exactly (0, 0) counts as missing, so no distance is shown for that
			// place.
			if ((point.getLatitude() == 0) && (point.getLongitude() == 0))
			{
				convertView.findViewById(R.id.distance_container).setVisibility(View.GONE);
			}
			else
			{
				convertView.findViewById(R.id.distance_container).setVisibility(View.VISIBLE);
				int dist = distanceMeters(point);
				((TextView)convertView.findViewById(R.id.distance_text)).setText(StringUtils.formatDistance(dist, distanceUnit));
			}
			
			return convertView;
		}
		
		@Override
		public Object getItem()
		{
			return poi;
		}
	}
	
	/**
	 * Row for an event that has child events; placeId is set in mode 1 and is 0 in mode 0.
	 */
	private class GroupItem implements ListItem
	{
		private ExtraPOI poi;
		private Date date;
		private int placeId;
		
		public GroupItem(ExtraPOI poi, int placeId, Date date) {
			this.poi = poi;
			this.placeId = placeId;
			this.date = date;
		}
		
		@Override
		public View bindView(View convertView, ViewGroup parent)
		{
			// A recycled view is reused only when its tag holds this event's id; otherwise a new
			// view is inflated, tagged with the id and colored.
			if ((convertView == null) || (((Integer) convertView.getTag()).intValue() != poi.getId()))
			{
				convertView = ViewUtils.inflateScaled(EventListActivity.this, R.layout.eventlist_group_item);
				
				convertView.setTag(poi.getId());
				
				applyGroupItemColors(convertView);
			}
			
			ManagedImageView image = (ManagedImageView)convertView.findViewById(R.id.eventlist_group_item_image);
			
			// Sets the title and the open-period text; any exception here is logged and the row
			// still binds its image.
			try
			{
				((TextView)convertView.findViewById(R.id.eventlist_group_item_title)).setText(poi.getTitle());
				((TextView)convertView.findViewById(R.id.eventlist_group_item_date)).setText(poi.getOpenPeriodText());
			}
			catch(Exception e)
			{
				Log.e(GroupItem.class.getName(), "Cannot load image!", e);
			}
			
			image.setImageBitmap(PoiManager.loadPoiBitmap(poi, 57, 62));
			
			return convertView;
		}
		
		@Override
		public Object getItem()
		{
			return poi;
		}
	}
	
	/**
	 * Row for a single event. date is set in mode 0 and is null in modes 1 and 2; placeId is set
	 * in mode 1 and is 0 otherwise.
	 */
	private class PoiItem implements ListItem
	{
		private ExtraPOI poi;
		private Date date;

		private int placeId;
		
		public PoiItem(ExtraPOI poi, int placeId, Date date) {
			this.poi = poi;
			this.placeId = placeId;
			
			this.date = date;
		}
		
		@Override
		public View bindView(View convertView, ViewGroup parent)
		{
			// Same reuse rule as GroupItem, but colors are applied again on every bind further
			// down.
			if ((convertView == null) || (((Integer) convertView.getTag()).intValue() != poi.getId()))
			{
				convertView = ViewUtils.inflateScaled(EventListActivity.this, R.layout.eventlist_item);
				
				convertView.setTag(poi.getId());
			}
			
			((TextView)convertView.findViewById(R.id.eventlist_item_title)).setText(poi.getTitle());
			
			if (yellowColor != 0)
			{
				((TextView)convertView.findViewById(R.id.eventlist_item_title)).setTextColor(yellowColor);
			}
			
			// In mode 1 the distance is hidden because the place header above already shows it.
			convertView.findViewById(R.id.distance_container).setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
			
			applyItemColors(convertView);
			
			// Builds the row's time text from the next opening. For example, intervals 9:00–12:00
			// and 14:00–18:00 give "09:00 - 12:00, 14:00 - 18:00". In mode 1 the text starts with
			// the year, month name and day of that opening.
			String timePart = "";
			
			if (poi.getIntervalls().size() > 0)
			{
				// With a null date (modes 1 and 2) the manager decides which opening comes next.
				NextOpening nextOpen = eventService.getNextOpenDay(poi, date);
				if (nextOpen != null)
				{
					if (mode == 1)
					{
						Calendar openDay = Calendar.getInstance();
						openDay.setTime(nextOpen.time);
						timePart = openDay.get(Calendar.YEAR) + ". " + StringUtils.getMonthName(openDay.get(Calendar.MONTH)) + " " + openDay.get(Calendar.DATE) + ". ";
					}
					
					if (nextOpen.day != null)
					{
						boolean first = true;
						
						for(OpenDayIntervall interval : nextOpen.day.getDayIntervalls())
						{
							if (!first)
								timePart += ", ";
							
							timePart += StringUtils.twoDigits(interval.getFromHour()) + ":" + StringUtils.twoDigits(interval.getFromMinute()) + " - " + StringUtils.twoDigits(interval.getToHour()) + ":" + StringUtils.twoDigits(interval.getToMinute());
							
							first = false;
						}
						
						// The whole text must equal "00:00 - 24:00", so the full-day case clears
						// the text only when there is no date prefix, as in modes 0 and 2.
						if (isFullDay(timePart))
							timePart = null;
					}				
				}
			}		
			
			((TextView)convertView.findViewById(R.id.eventlist_item_date)).setText(timePart);
			
			CachedBitmap bmp = PoiManager.loadPoiBitmap(poi, 57, 62);
			// The image is set only when a bitmap was loaded; otherwise the view keeps whatever
			// image it already shows.
			if (bmp != null)
				((ManagedImageView)convertView.findViewById(R.id.eventlist_item_image)).setImageBitmap(bmp);	
			
			GAHGeoPoint point = findPoint(poi);
			// findPoint returns either null or a usable point, so null here means neither the
			// event nor any linked place has a coordinate.
			if (validPoint(point) == null)
				convertView.findViewById(R.id.distance_container).setVisibility(View.GONE);
			else
			{
				((TextView)convertView.findViewById(R.id.distance_text)).setText(StringUtils.formatDistance(distanceMeters(point), distanceUnit));
			}
			
			return convertView;
		}
		
		@Override
		public Object getItem()
		{
			return poi;
		}
		
		// Uses the event's own coordinate, or the first valid one of its linked places
		private GAHGeoPoint findPoint(ExtraPOI poi)
		{
			GAHGeoPoint point = validPoint(poi.getCoordinate());
			if (point == null)
			{
				for(int poiId : poi.getPois())
				{
					POI p = eventService.getExtraPoiById(poiId);
					if (p != null)
					{
						point = validPoint(p.getCoordinate());
						if (point != null)
							break;
					}
				}
			}
			
			return point;
		}
		
		/**
		 * Passes null through and turns a (0, 0) coordinate into null, so callers only need to
		 * check for null.
		 */
		private GAHGeoPoint validPoint(GAHGeoPoint point)
		{
			if ((point != null) && (point.getLatitude() == 0) && (point.getLongitude() == 0))
				return null;
			else
				return point;
		}
		
		private boolean isFullDay(String timePart)
		{
			return "00:00 - 24:00".equals(timePart);
		}
	}
}
