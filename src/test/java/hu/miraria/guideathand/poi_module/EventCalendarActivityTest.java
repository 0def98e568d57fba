package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.views.DayView;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The event calendar: from the event list's festival row, a strip of its days and the day's sub-events by place. */
@RunWith(RobolectricTestRunner.class)
public class EventCalendarActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void festivalRowOpensItsCalendarWithTodaysSubEventsAtTheirPlaces() throws Exception {
		AppLauncher app = EventScreens.openEventList();
		EventScreens.tapRow(app, R.id.eventlist_poi_list, "City Festival");

		assertTrue(app.texts().toString(), app.top() instanceof EventCalendarActivity && app.texts().contains("text: City Festival"));
		// One cell a day of the festival's year; today's is marked.
		ViewGroup days = app.top().findViewById(R.id.event_calendar_day_container);
		Calendar today = Calendar.getInstance();
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_YEAR), days.getChildCount());
		for (int i = 0; i < days.getChildCount(); i++) {
			int color = ((ColorDrawable) days.getChildAt(i).getBackground()).getColor();
			assertEquals("day " + (i + 1), i == today.get(Calendar.DAY_OF_YEAR) - 1, color == Color.GRAY);
		}

		DayView timetable = app.top().findViewById(R.id.event_calendar_dayview);
		float dp = timetable.getResources().getDisplayMetrics().density;
		// The screen draws it (Robolectric draws nothing by itself): the first draw sets its scroll limits.
		timetable.draw(new Canvas(Bitmap.createBitmap(timetable.getWidth(), timetable.getHeight(), Bitmap.Config.ARGB_8888)));
		// The first place's row (Museum of Fine Arts: the concert), in the place column, then (scrolled to the earliest event) its event.
		touch(timetable, 10 * dp, 55 * dp, 10 * dp, 55 * dp);
		assertEquals("POIViewActivity {from_poi_list=true, poi=Museum of Fine Arts, showExtraVoices=true, without_navigation=true}", app.nextStarted());
		touch(timetable, 100, 100, 100 + 100000, 100);
		touch(timetable, 80 * dp, 55 * dp, 80 * dp, 55 * dp);
		today.set(Calendar.HOUR_OF_DAY, 18);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		String start = today.getTime().toString();
		today.set(Calendar.HOUR_OF_DAY, 20);
		assertEquals("POIViewActivity {actDateTime=" + start + ", actDateTimeEnd=" + today.getTime() + ", event=true, from_poi_list=true, "
				+ "poi=Courtyard concert, showExtraVoices=true, without_navigation=true}", app.nextStarted());
	}

	/** A finger down at one point and up at another: a tap when they are the same, else a drag. */
	static void touch(View view, float x, float y, float toX, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
