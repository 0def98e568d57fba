/*
 * Opens Explore from the menu's tab, checks that its web panel loaded the discover page, and
 * checks that a Back key sent through normal dispatch returns to MainActivity.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** Explore: the menu's third tab shows the discover page; Back returns to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

	@After
	public void stopServer() {
		// Stops the stub server after each test.
		StubServer.stop();
	}

	@Test
	public void opensFromItsTabWithTheDiscoverPage() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_explore_button).performClick();
		app.follow(10000);
		assertEquals(ExploreActivity.class, app.top().getClass());
		String url = shadowOf((WebView) app.top().findViewById(R.id.explore_activity_wv_panel)).getLastLoadedUrl();
		// The check uses endsWith on the page path, so it does not depend on the host or storage
		// root in front of it.
		assertTrue(url, url.endsWith("/content/screens/discover_en.html"));
		// dispatchKeyEvent sends Back through the activity's normal key dispatch, unlike the
		// direct onKeyDown calls in the other tests.
		app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.follow(10000);
		assertEquals(MainActivity.class, app.top().getClass());
	}
}
