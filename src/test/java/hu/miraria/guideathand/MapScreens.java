package hu.miraria.guideathand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import hu.miraria.infoathand_csit.R;

/** Test helper of the map tests: the map manager as the app opens it, its rows, the app's threads awaited. */
public final class MapScreens {

	private MapScreens() {
	}

	/** The app's first start, then the More page's map manager link: MapsActivity on top. */
	public static AppLauncher openMapManager() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.click("guideathand://goto_more");
		app.follow(60000);
		app.click("guideathand://goto_mapmanager");
		app.follow(60000);
		return app;
	}

	/** The map list's row that shows the title, or null. */
	public static View row(Activity activity, String title) {
		ViewGroup list = activity.findViewById(R.id.maps_panel_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.maps_panel_list_item_title);
			if (name != null && title.equals(name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Whether the row of that title shows the view (a button or a state's panel). */
	public static boolean shows(Activity activity, String title, int id) {
		View row = row(activity, title);
		return row != null && row.findViewById(id).isShown();
	}

	/** Taps a view of the row of that title. */
	public static void tap(Activity activity, String title, int id) {
		row(activity, title).findViewById(id).performClick();
	}

	/** A still tap of the user's finger at this point of the view (a map's). */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets the main looper run until the app's threads have posted what makes the condition true (or 60 s). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return condition.getAsBoolean();
	}
}
