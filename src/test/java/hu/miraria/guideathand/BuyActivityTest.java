/*
 * Taps download-and-buy on a tour page and checks that BuyActivity opens a shop URL carrying the
 * phone id and walk_id=1. Because Robolectric's WebView loads nothing, the shop page is read
 * straight from that URL. Back then returns to the tour view, where walk 1 is still unlicensed and
 * the buy menu shows.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.LicenseManager;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.TourViewActivity;
import hu.miraria.guideathand.tour_module.Tours;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

	/**
	 * Stops the stub server after each test.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void downloadAndBuyEndsOnTheShopsUnpaidPageAndTheWalkStaysLocked() throws Exception {
		AppLauncher launcher = Tours.tap(Tours.tourPage(), R.id.tourview_download_and_buy);
		assertEquals(BuyActivity.class, launcher.top().getClass());
		LicenseManager licenses = GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class);
		// BuyActivity's web view is found as the first child of the content root rather than by an
		// id.
		String url = shadowOf((WebView) ((ViewGroup) launcher.top().findViewById(android.R.id.content)).getChildAt(0))
				.getLastLoadedUrl();
		// The check uses startsWith because more parameters follow the trailing ampersand.
		assertTrue(url, url.startsWith("https://by.cityapp.example/gen.php?phone_id=" + licenses.getPhoneId() + "&walk_id=1&"));
		// Robolectric's WebView loads no page: the shop page is read as it would show it.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Not paid"));
		}

		// Calls the activity's own key handler directly, so the activity's Back handling runs
		// without going through view dispatch.
		launcher.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		launcher.follow(30000);
		assertEquals(TourViewActivity.class, launcher.top().getClass());
		// The walk id "1" is the same one sent in the shop URL, and the unpaid page leaves it
		// unlicensed.
		assertFalse(licenses.hasValidLicense("1"));
		assertTrue(launcher.top().findViewById(R.id.tourview_buy_menu).isShown());
	}
}
