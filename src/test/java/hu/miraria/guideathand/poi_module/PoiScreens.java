package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hu.miraria.guideathand.AppLauncher;

/**
 * Test helper for the screens after the app's start (AppLauncher.toMainScreen): each screen opened with
 * the Intent the app started it with, its lists and pages tapped.
 */
public final class PoiScreens {

	private PoiScreens() {
	}

	/** A link of a page followed the way the app's WebViewClient follows it. */
	public static void tapLink(WebView view, String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Starts the screen the app started last (of the given class) and lets its deferred set-up run. */
	public static <T extends Activity> T next(Class<T> type) {
		return open(type).get();
	}

	/** As next(), with the screen's controller (to end it). */
	public static <T extends Activity> ActivityController<T> open(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** A tap on the row of a list that shows the text. */
	public static void tapRow(Activity activity, int listId, String text) {
		ListView list = activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Lets the main looper run what is due (the screens build their content 100 ms after resume). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Lets the main looper run until the app's threads have posted what makes the condition true (or 60 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The texts a view shows, joined by " / ". */
	public static String texts(View view) {
		List<String> lines = new ArrayList<String>();
		AppLauncher.texts(view, lines);
		return String.join(" / ", lines);
	}
}
