package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/**
 * Test helper for the screens: the app's first start with the server stand-in and the sample content,
 * then each screen opened with the Intent the app started it with.
 */
final class PoiScreens {

	private PoiScreens() {
	}

	/** The first start (language, EULA, download, first run), ending on the main screen. */
	static Activity start() throws Exception {
		StubServer.start();
		return AppLauncher.run(new PrintStream(OutputStream.nullOutputStream()), 60000).top();
	}

	/** A tap on a guideathand:// link of the main screen's page. */
	static void tapLink(Activity main, String url) {
		tapLink((WebView) main.findViewById(R.id.main_wv_panel), url);
	}

	/** A link of a page followed the way the app's WebViewClient follows it. */
	static void tapLink(WebView view, String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Starts the screen the app started last (of the given class) and lets its deferred set-up run. */
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** A tap on a row of a list. */
	static void tapRow(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Lets the main looper run what is due (the screens build their content 100 ms after resume). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Lets the main looper run until the app's threads have posted what makes the condition true. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The texts a view shows, joined by " / ". */
	static String texts(View view) {
		List<String> lines = new ArrayList<String>();
		AppLauncher.texts(view, lines);
		return String.join(" / ", lines);
	}
}
