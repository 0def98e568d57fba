/*
 * Switches ketosz mode on, has the ketosz page save one moment through save_poi, and opens it with
 * goto_moment. When the page reports init_complete, the test checks that KetoszActivity calls
 * initKetosz with the phone id, the moment id and the saved moment.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.LicenseManager;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The ketosz moment page: a moment the ketosz page saved opens in it with its description. */
@RunWith(RobolectricTestRunner.class)
public class KetoszActivityTest {

	@After
	public void stopServer() {
		// Stops the stub server after each test.
		StubServer.stop();
	}

	@Test
	public void opensASavedMomentAndHandsItToThePage() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// Without ketosz mode, goto_moments would not open the ketosz page this test relies on.
		app.navigate("guideathand://set_data?key=ketoszModeEnabled&value=1");
		app.click("guideathand://goto_moments");
		app.follow(10000);
		String moment = "{\"title\":\"Morning run\",\"images\":[]}";
		// the page's Save, then its list's link to the moment
		app.navigate("guideathand://save_poi?desc=" + URLEncoder.encode(moment, "UTF-8"));
		// Id 1 names the moment just saved above.
		app.navigate("guideathand://goto_moment?id=1");
		app.follow(10000);
		assertEquals(KetoszActivity.class, app.top().getClass());
		WebView web = app.top().findViewById(R.id.browser_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/content/screens/ketosz/index_en.html?device=android"));
		// Plays the page's signal that it has loaded; the activity answers it by calling
		// initKetosz.
		app.navigate("guideathand://init_complete");
		String phoneId = GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class).getPhoneId();
		// The moment's JSON is inserted into the call as it is, unquoted, while the phone id is
		// quoted. For example: initKetosz("<id>", 1, {"title":"Morning run","images":[]}).
		assertEquals("javascript: initKetosz(\"" + phoneId + "\", 1, " + moment + ")", shadowOf(web).getLastLoadedUrl());
	}
}
