/*
 * Follows the main page's partner link and checks the screen that opens, the English partner page
 * its WebView loads, and its Back label.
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

/** The partner page: the main page's link opens partner_<PartnerCode>.html. */
@RunWith(RobolectricTestRunner.class)
public class VodafoneAjanlatokActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void opensThePartnerPage() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.click("guideathand://goto_partner");
		app.follow(10000);
		assertEquals(VodafoneAjanlatokActivity.class, app.top().getClass());
		String url = shadowOf((WebView) app.top().findViewById(R.id.more_wv_panel)).getLastLoadedUrl();
		// Only the end of the URL is compared, so the storage path in front of /content does not
		// matter; the URL is the failure message.
		assertTrue(url, url.endsWith("/content/screens/partner_en.html"));
		assertTrue(app.texts().contains("text: Back"));
	}
}
