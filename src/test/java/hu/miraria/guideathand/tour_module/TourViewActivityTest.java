/*
 * Drives the app under Robolectric from the main screen to one tour's page, checks what the page
 * shows, then taps download and preview. Tours.tourPage follows the taps to the page, text reads a
 * TextView of the top screen, and the stub server's record of posts shows what the download sent.
 * stopServer shuts that server down after each test.
 */
package hu.miraria.guideathand.tour_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TourViewActivityTest {

	@After
	public void stopServer() {
		// Runs after each test, pass or fail, so a stub server left running does not carry over
		// into the next test.
		StubServer.stop();
	}

	@Test
	public void tourPageFromTheListDownloadsTheWalkThenOffersBuyAndPreviewOnTheMap() throws Exception {
		// Taps the Walks button on the main screen, then the list's first row, and follows the app
		// after each tap until it waits.
		AppLauncher launcher = Tours.tourPage();
		assertEquals(TourViewActivity.class, launcher.top().getClass());
		assertEquals("CASTLE WALK", text(launcher, R.id.tourview_title));
		assertEquals("4.99 EUR", text(launcher, R.id.tourview_price));
		assertTrue(text(launcher, R.id.tourview_content).startsWith("From the castle"));
		// The slider gallery holds exactly one image for this tour.
		assertEquals(1, ((Gallery) launcher.top().findViewById(R.id.slider_gallery)).getAdapter().getCount());
		assertTrue(launcher.top().findViewById(R.id.tourview_download_menu).isShown());

		// Tours.tap follows the app after the click, so the download's post is recorded before the
		// stub server is asked for it.
		Tours.tap(launcher, R.id.tourview_download);
		// The first body posted to the tours host must name tour 1.
		assertTrue(StubServer.start().posted("tours-portal.example").get(0).contains("tourId=1"));
		assertEquals(TourViewActivity.class, launcher.top().getClass());
		// The walk is on the phone now, without a licence: the buy menu.
		assertTrue(launcher.top().findViewById(R.id.tourview_buy_menu).isShown());
		// The click is not followed, so the started intent is read from the application's shadow
		// instead of from the top screen.
		launcher.top().findViewById(R.id.tourview_preview).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GAHMapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the Tour itself as a serializable extra, and its id must match the
		// downloaded tour.
		assertEquals("1", ((Tour) map.getSerializableExtra("tour")).getId());
	}

	/**
	 * Casts without a check, so id must name a TextView on the top screen; toString turns text
	 * that may hold spans into a plain String.
	 */
	private static String text(AppLauncher launcher, int id) {
		return ((TextView) launcher.top().findViewById(id)).getText().toString();
	}
}
