/*
 * Builds a day-by-day event calendar: a horizontal strip of date cells on top and a DayView below,
 * with one row per place and event blocks at their times. The intent sets the scope. A "poi" extra
 * limits it to that event and its child events, a "secondary" extra uses the favourite event POIs,
 * and otherwise every top-level POI and its child events are shown. The "date" extra picks the day
 * whose events are drawn. Tapping a date cell restarts the activity for that day with the same
 * scope and finishes the current one. Everything is built once in onCreatedDeferred, with colours
 * read from the application settings.
 */
package hu.miraria.guideathand.poi_module;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.StringUtils;
import app.ui.ViewUtils;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.views.DayView;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import events.MapPoiItem;

public class EventCalendarActivity extends GAHActivity {
	/**
	 * Scales dp by densityDpi over the 160 dpi baseline and truncates; for example 150 dp at 320
	 * dpi gives 150 × 2.0 = 300 px, and at 240 dpi gives 225 px.
	 */
	@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.DONUT)
		private int dpToPx(int dp) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int px = (int) (dp * (displayMetrics.densityDpi / 160f));
			return px;
		}

		/**
		 * Walks the event tree depth-first and appends each place id referenced by the event or
		 * any descendant once, in first-seen order; the contains check drops ids already collected
		 * at any level.
		 */
		private void collectPoiIds(List<Integer> poiIds, ExtraPOI poi) {
			for (Integer id : poi.getPois()) {
				if (!poiIds.contains(id)) {
					poiIds.add(id);
				}
			}

			for (ExtraPOI childPoi : poi.getChildEvents()) {
				collectPoiIds(poiIds, childPoi);
			}
		}

		/**
		 * Unlike the other two collectors, this adds each POI's own id, with no duplicate check.
		 */
		private void addPoiIds(List<ExtraPOI> pois, List<Integer> poiIds) {
			for (ExtraPOI poi : pois) {
				poiIds.add(poi.getId());
			}
		}

		/**
		 * Adds the place ids referenced by each POI, keeping first-seen order and dropping
		 * repeats, but does not descend into child events.
		 */
		private void addSecondaryPoiIds(List<ExtraPOI> pois, List<Integer> poiIds) {
			for (ExtraPOI poi : pois) {
				for (Integer id : poi.getPois()) {
					if (!poiIds.contains(id)) {
						poiIds.add(id);
					}
				}
			}
		}

		/**
		 * Highlights the selected date's cell. It uses the configured colour, or gray when
		 * parseColorOrZero yields 0, so a value that parses to 0 counts as unset. Text colours
		 * change only when a non-zero text colour is configured.
		 */
		private void styleTodayCell(View dayView) {
			Map<String, String> settings = GuideAtHandApplication.getInstance().getSettings().values;
			
			int cellColor = ViewUtils.parseColorOrZero(settings, "eventMatrixActualDayBackgroundColor");
			dayView.setBackgroundColor(cellColor == 0 ? Color.GRAY : cellColor);
			
			int textColor = ViewUtils.parseColorOrZero(settings, "eventMatrixActualDayTextColor");
			if (textColor != 0) {
				((TextView) dayView.findViewById(R.id.day_item_day)).setTextColor(textColor);
				((TextView) dayView.findViewById(R.id.day_item_month)).setTextColor(textColor);
				((TextView) dayView.findViewById(R.id.day_item_year)).setTextColor(textColor);
			}
		}
		
		/**
		 * Background colours for the date strip and the DayView area; each is applied only when
		 * its setting parses to non-zero, and the layout defaults stay otherwise.
		 */
		private void applyCalendarColors() {
			Map<String, String> settings = GuideAtHandApplication.getInstance().getSettings().values;

			int general = ViewUtils.parseColorOrZero(settings, "eventMatrixDateGeneralBackgroundColor");
			
			if (general != 0) {
				findViewById(R.id.event_calendar_day_scroller).setBackgroundColor(general);
			}

			int poiview = ViewUtils.parseColorOrZero(settings, "eventMatrixPoiAreaGeneralBackgroundColor");
			
			if (poiview != 0) {
				findViewById(R.id.event_calendar_dayview).setBackgroundColor(poiview);
			}
		}

		/**
		 * Applies the date-strip colour setting to the given view. onCreatedDeferred calls it on
		 * the DayView after applyCalendarColors, so whenever the date colour is set it replaces
		 * the POI-area colour there.
		 */
		private void styleDateBackground(View view) {
			int cellColor = ViewUtils.parseColorOrZero(GuideAtHandApplication.getInstance().getSettings().values, "eventMatrixDateGeneralBackgroundColor");
			if (cellColor != 0) {
				view.setBackgroundColor(cellColor);
			}
		}

		/**
		 * Styling for each date cell other than the selected one; unlike styleTodayCell it has no
		 * fallback background.
		 */
		private void styleMoreDay(View dayView) {
			Map<String, String> settings = GuideAtHandApplication.getInstance().getSettings().values;
			
			int backgroundColor = ViewUtils.parseColorOrZero(settings, "eventMatrixMoreDayBackgroundColor");
			if (backgroundColor != 0) {
				dayView.setBackgroundColor(backgroundColor);
			}

			int textColor = ViewUtils.parseColorOrZero(settings, "eventMatrixMoreDayTextColor");
			if (textColor != 0) {
				((TextView) dayView.findViewById(R.id.day_item_day)).setTextColor(textColor);
				((TextView) dayView.findViewById(R.id.day_item_month)).setTextColor(textColor);
				((TextView) dayView.findViewById(R.id.day_item_year)).setTextColor(textColor);
			}
		}

		@Override
		protected void onCreatedDeferred() {
			// The layout must be set before applyCalendarColors, because that method looks its
			// views up by id.
			setContentView(R.layout.event_calendar);

			applyCalendarColors();
			
			// Only this setId shows the footer, the header logo and the menu; other sets keep the
			// layout's own visibility.
			if ("102".equals(AppSettings.setId)) {
				findViewById(R.id.event_calendar_footer).setVisibility(View.VISIBLE);
				findViewById(R.id.header_logo).setVisibility(View.VISIBLE);
				MenuHelper.setupMenu(this, 4);
			}
			GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
			
			HeaderButtons.showBackHeader(this);
			
			Intent intent = getIntent();
			ExtraPOI poi = null;
			if (intent.hasExtra("poi")){
				poi = (ExtraPOI) intent.getExtras().get("poi");
			}
			
			// Defaults to now. A passed date keeps its time of day, and the interval checks
			// further down compare against that exact moment.
			Date actDate = new Date();
			if (intent.hasExtra("date")){
				actDate = (Date) intent.getExtras().get("date");
			}
			TextView headerTitle = (TextView) findViewById(R.id.header_title);
			if (poi != null) {
				headerTitle.setText(poi.getTitle());
			}
			else {
				headerTitle.setText("");
			}
			DayView dv = (DayView)findViewById(R.id.event_calendar_dayview);
			styleDateBackground(dv);
			// A timeline scale is set only when a single event is shown.
			if (poi != null){
				dv.setScale(poi.getTimelineScale());
			}
			
			final PoiManager poiMng = app.getRegistrableSingleton(PoiManager.class);
			
			List<ExtraPOI> pois = null;
			List<Integer> poiIds = new ArrayList<Integer>();
			
			// Row ids: for a single event, the places of it and its descendants; for "secondary",
			// the places of the favourite events; otherwise the top-level POIs themselves. pois
			// stays null in the first case and is only read in the other two.
			if (poi != null) {
				collectPoiIds(poiIds, poi);
			}
			else if (intent.hasExtra("secondary")) {
				pois = poiMng.getFavoriteEventPois();
				addSecondaryPoiIds(pois, poiIds);
			}
			else {
				pois = poiMng.getTopLevelPoisSorted();
				addPoiIds(pois, poiIds);
			}

			for (Integer id : poiIds) {
				final ExtraPOI extra = poiMng.getExtraPoiById(id);
				
				// Ids that resolve to no ExtraPOI, or whose main category is hidden, get no row.
				if (extra != null && !poiMng.getCategoryById(extra.getMainCategory()).isHidden()) {
					String name = extra.getTitle();
					
					// Titles starting with "[" lose their first four characters before display.
					if (name.startsWith("[")) {
						name = name.substring(4);
					}
					
					// Tapping a row opens that place's detail view in list mode, without
					// navigation.
					dv.addPlace(id, name, "0", new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			              Intent intent = new Intent(EventCalendarActivity.this, POIViewActivity.class);
							intent.putExtra("poi", extra);
							intent.putExtra("from_poi_list", true);
							intent.putExtra("without_navigation", true);
							intent.putExtra("showExtraVoices", true);
							startActivity(intent);
			            }});
				}
			}

			Calendar selectedDate = Calendar.getInstance();
			selectedDate.setTime(actDate);
			
			{
				Calendar activeDate = Calendar.getInstance();
				
				// The current-time marker appears only when the selected date is today, compared
				// on year, month and day alone.
				if (activeDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) &&
					activeDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
					activeDate.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH)) {
					dv.setShowCurrentTime(true);
				}
			}
			
			// Date-strip ranges: the event's own intervals or, with no event, a window from today
			// to 30 days ahead; for example, starting on 15 March, adding 30 days gives 14 April.
			List<OpenIntervall> openIntervals = null;
			if (poi != null) {
				openIntervals = poi.getIntervalls();
			}
	        else {
	        	Date now = new Date();
				Calendar actCal = Calendar.getInstance();
		        actCal.setTime(now);
		        OpenIntervall oi = new OpenIntervall();
		        oi.setFromYear(actCal.get(Calendar.YEAR));
		        oi.setFromMonth(actCal.get(Calendar.MONTH));
		        oi.setFromDay(actCal.get(Calendar.DAY_OF_MONTH));
		        
		        actCal.add(Calendar.DAY_OF_YEAR, 30);
		        oi.setToYear(actCal.get(Calendar.YEAR));
		        oi.setToMonth(actCal.get(Calendar.MONTH));
		        oi.setToDay(actCal.get(Calendar.DAY_OF_MONTH));
	        	openIntervals = new ArrayList<OpenIntervall>();
	        	openIntervals.add(oi);
	        }
			
			// listázzuk az eseményeket
			int scrollPosition = 0;
			int targetScrollPosition = 0;
			// Each interval adds one cell per day from its start, for as long as the end is still
			// after the current moment. When the end has the same time of day as the start, the
			// end day gets no cell. Cells from several intervals are appended in list order, so
			// overlapping intervals repeat days.
			for(OpenIntervall interval : openIntervals){
				
				Calendar actC = Calendar.getInstance();
				Date periodStart = interval.getFromDate();
				Date periodEnd = interval.getToDate();
				actC.setTime(periodStart);
				
				while(periodEnd.after(actC.getTime())){
					LayoutInflater inflater = this.getLayoutInflater();
					View cView = inflater.inflate(R.layout.day_item, null);
					
					// The selected day's cell is highlighted, and its scroll target is the pixel
					// total of all cells before it.
					if (actC.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) &&
							actC.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
							actC.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH)){
						styleTodayCell(cView.findViewById(R.id.day_item_container));
						targetScrollPosition = scrollPosition;
					}
					else{
						styleMoreDay(cView.findViewById(R.id.day_item_container));
					}
					
					TextView dv_y = (TextView) cView.findViewById(R.id.day_item_year);
					dv_y.setText(actC.get(Calendar.YEAR) + "");
					TextView dv_m = (TextView) cView.findViewById(R.id.day_item_month);
					dv_m.setText(StringUtils.getMonthName(actC.get(Calendar.MONTH)));
					TextView dv_d = (TextView) cView.findViewById(R.id.day_item_day);
					dv_d.setText(StringUtils.twoDigits(actC.get(Calendar.DAY_OF_MONTH)));
							
					LinearLayout dayContainer = (LinearLayout) findViewById(R.id.event_calendar_day_container);
					dayContainer.addView(cView);
					
					// The tapped date keeps actDate's time of day but takes this cell's calendar
					// day, so the next screen checks intervals at the same clock time.
					Calendar actDateCal = Calendar.getInstance();
					actDateCal.setTime(actDate);
					actDateCal.set(Calendar.YEAR, actC.get(Calendar.YEAR));
					actDateCal.set(Calendar.MONTH, actC.get(Calendar.MONTH));
					actDateCal.set(Calendar.DAY_OF_MONTH, actC.get(Calendar.DAY_OF_MONTH));
					final Date dateValue = actDateCal.getTime();
					final ExtraPOI poiValue = poi;
					
					// A tap restarts this activity with the same scope and the new date; finish
					// keeps the back stack from growing with each tap.
					cView.setOnClickListener(new View.OnClickListener() {	
						public void onClick(View arg0) {
							Intent intent = new Intent(EventCalendarActivity.this, EventCalendarActivity.class);
							intent.putExtra("poi", poiValue);
							intent.putExtra("date", dateValue);
							
							if (getIntent().hasExtra("secondary")) {
								intent.putExtra("secondary", true);
							}
							
							startActivity(intent);
							finish();
						}
					});
					
					try{
						// The offset advances 150 dp per cell; at 320 dpi, the fourth cell (three
						// before it) gives a target of 3 × 300 = 900 px.
						scrollPosition += dpToPx(150);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					actC.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			

			Handler handler = new Handler();
			final int tgt = targetScrollPosition;
			
			final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.event_calendar_day_scroller);
			// Scrolls now and again after 100 ms; the delayed repeat covers the case where the
			// strip is not yet laid out and the first scroll has no effect.
			scroller.scrollTo(tgt, 0);
			
			handler.postDelayed(new Runnable(){
		    		public void run() {
		    			scroller.scrollTo(tgt, 0);
		    		}
		    	}, 100);
			
			// Events to place: the child events of the given event; for "secondary", the favourite
			// POIs themselves; otherwise every child of each top-level POI.
			List<ExtraPOI> eventsToHandle = null;
			
			if (poi != null) {
				eventsToHandle = poi.getChildEvents();
			}
			else if (intent.hasExtra("secondary")) {
				eventsToHandle = pois;
			}
			else {
				eventsToHandle = new ArrayList<ExtraPOI>();
				
				for (ExtraPOI topEvent : pois) {
					for (ExtraPOI event : topEvent.getChildEvents()) {
						eventsToHandle.add(event);
					}
				}
			}
			
	        for(final ExtraPOI eventPoi : eventsToHandle){
	        	  if (eventPoi.getIntervalls().size() == 0)
	        	  {
	        		  continue;
	        	  }
	              for(OpenIntervall oi : eventPoi.getIntervalls()){
	            	  // Only intervals that strictly contain actDate apply: an interval starting
	            	  // exactly at actDate, or ending exactly at it, is skipped.
	            	  if (!oi.getFromDate().before(actDate) ||
	            		  !oi.getToDate().after(actDate)){
	            		  continue; // ennek a napnak nincs itt programja
	            	  }
	                    // ennek a napnak van itt programja;
	            	  if (oi.getOpenDays().size() == 0)
	            	  {
	            		  continue;
	            	  }
					// The weekday and slot dates are taken from actDate with its seconds zeroed.
					Calendar selectedDay = Calendar.getInstance();
					selectedDay.setTime(actDate);

					// Calendar numbers days 1 (Sunday) to 7 (Saturday); getDayNum is compared
					// against that numbering.
					int iday = selectedDay.get(Calendar.DAY_OF_WEEK);

					selectedDay.set(Calendar.SECOND, 0);
					for (OpenDay od : oi.getOpenDays()) {
						// Only the first OpenDay whose number matches the weekday is used; the
						// break below skips any later match in the same interval.
						if (od.getDayNum() == iday) {
							if (od.getDayIntervalls().size() > 0) {
								for (OpenDayIntervall odi : od.getDayIntervalls()) {

									// Start and end Dates of this slot on the selected day, passed
									// on to the detail view as the occurrence's time range.
									Pair<Date, Date> dates = poiMng
											.getIntervalDates(odi, selectedDay);
									// By default the event is drawn once on each place it
									// references.
									List<Integer> rowIds = eventPoi.getPois();
									if (poi == null
											&& !intent
													.hasExtra("secondary")) {
										// In the all-POI view the rows are top-level POIs, so
										// the event goes once to its parent event's row instead.
										rowIds = Collections.singletonList(eventPoi.getParentEvent());
									}
									for (Integer poiId : rowIds) {
										final Date startDate = dates.first;
										
										// Each block carries the event's title, its from and to
										// hour and minute, and a 40 by 40 icon.
										dv.addEvent(poiId, new MapPoiItem(eventPoi.getTitle(), odi
												.getFromHour(), odi.getFromMinute(), odi.getToHour(), odi
												.getToMinute(), PoiManager.loadPoiBitmap(eventPoi, 40, 40), new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
				                                // The detail view receives this occurrence's start
				                                // and end moments along with the event.
				                                Intent intent = new Intent(EventCalendarActivity.this, POIViewActivity.class);
				                                intent.putExtra("poi", eventPoi);
												intent.putExtra("from_poi_list", true);
						    					intent.putExtra("event", true);
												intent.putExtra("without_navigation", true);
												intent.putExtra("showExtraVoices", true);
												intent.putExtra("actDateTime", startDate);
	                                            intent.putExtra("actDateTimeEnd", dates.second);
							    				startActivity(intent);												
											}
										}));
									}
								}
							}
							// Ends the weekday search once the matching day has been handled, even
							// if it had no slots.
							break;
						}
					}
	            	  
	              }
	          }
	}
}
