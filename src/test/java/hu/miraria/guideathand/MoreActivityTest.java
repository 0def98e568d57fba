/*
 * Opens the More screen from the main menu's tab and checks the URL its WebView loads. After the
 * page's own offline-map link and a reload through goto_mmore, the map query parameter has
 * switched from online to offline.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** More: the menu's fifth tab shows the more page with the map flag, which the page's links set. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void opensFromItsTabWithTheMapFlagThePageSets() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_more_button).performClick();
		// Lets the started screen come up before its class and URL are read.
		app.follow(10000);
		assertEquals(MoreActivity.class, app.top().getClass());
		assertTrue(url(app), url(app).endsWith("/content/screens/more_en.html?device=android&map=online"));
		// The offline-map link must be handled, with click returning true, before goto_mmore
		// reopens the page.
		assertTrue(app.click("guideathand://goto_offline_map"));
		app.click("guideathand://goto_mmore");
		app.follow(10000);
		assertTrue(url(app), url(app).endsWith("/content/screens/more_en.html?device=android&map=offline"));
	}

	/**
	 * Reads the last URL loaded by the More screen's WebView through Robolectric's shadow; the
	 * tests also pass it as the failure message.
	 */
	private static String url(AppLauncher app) {
		return shadowOf((WebView) app.top().findViewById(R.id.more_wv_panel)).getLastLoadedUrl();
	}
}
