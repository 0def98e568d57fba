package hu.miraria.guideathand.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import events.MapPoiItem;
import images.CachedBitmap;

/** The calendar's timetable: events packed in rows by overlap, taps on places and events, the scroll limits. */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

	private final DayView view = new DayView(RuntimeEnvironment.getApplication(), null);
	private final float dp = view.getResources().getDisplayMetrics().density;
	private final List<String> tapped = new ArrayList<String>();

	@Test
	public void anEventTakesTheFirstRowOfItsPlaceWhereItOverlapsNothing() {
		view.addPlace(1, "Hall", "0", v -> tapped.add("Hall"));
		view.addPlace(2, "Garden", "0", v -> tapped.add("Garden"));
		view.addEvent(1, event("A", 10, 0, 11, 0));
		view.addEvent(1, event("B", 10, 30, 12, 0));
		view.addEvent(1, event("C", 11, 0, 12, 0));
		view.addEvent(2, event("D", 10, 0, 11, 0));
		showScrolledToTheEarliest();

		// Rows: Hall A and C (C starts as A ends), Hall B (it overlaps A), Garden D.
		tapAt(0, 10 * 60 + 15);
		tapAt(0, 11 * 60 + 15);
		tapAt(1, 10 * 60 + 15);
		tapAt(1, 10 * 60 + 45);
		tapAt(2, 10 * 60 + 15);
		tap(10 * dp, row(1));
		tap(10 * dp, row(2));
		assertEquals(Arrays.asList("A", "C", "B", "D", "Hall", "Garden"), tapped);
	}

	@Test
	public void aNewScaleKeepsTheEarliestEventAtThePlaceColumnWhenScrolledToIt() {
		view.addPlace(1, "Hall", "0", null);
		view.addEvent(1, event("A", 9, 0, 9, 30));
		view.setScale(2);
		showScrolledToTheEarliest();

		tap(75 * dp + 2 * 200 * dp / 60 * 20, row(0));
		assertEquals(Arrays.asList("A"), tapped);
	}

	private MapPoiItem event(String name, int startHour, int startMinute, int endHour, int endMinute) {
		CachedBitmap icon = new CachedBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		return new MapPoiItem(name, startHour, startMinute, endHour, endMinute, icon, v -> tapped.add(name));
	}

	/** Laid out and drawn (its first draw sets its scroll limits), then dragged as far right as it goes. */
	private void showScrolledToTheEarliest() {
		view.layout(0, 0, (int) (320 * dp), (int) (400 * dp));
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(100, 100, 100000, 100);
	}

	/** A tap in a row at a time of day: the earliest event (10:00) is at the place column's edge (75 dp), 200 dp an hour. */
	private void tapAt(int row, int minuteOfDay) {
		tap(75 * dp + (minuteOfDay - 10 * 60) * 200 * dp / 60, row(row));
	}

	/** The middle of a row below the 30 dp timeline; rows are 50 dp high. */
	private float row(int row) {
		return (30 + 50 * row + 25) * dp;
	}

	private void tap(float x, float y) {
		touch(x, y, x, y);
	}

	private void touch(float x, float y, float toX, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
