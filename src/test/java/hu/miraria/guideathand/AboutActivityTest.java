/*
 * Goes from the main screen through More to About with AppLauncher, then checks the texts
 * AppLauncher reads off the screen. It also checks that the website button hands a VIEW Intent to
 * another app and that the header's back button returns to More.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** About: the More page's link opens it with the version, the provider picture and the website button. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void opensFromTheMorePage() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_more_button).performClick();
		app.follow(10000);
		app.click("guideathand://goto_about");
		app.follow(10000);
		assertEquals(AboutActivity.class, app.top().getClass());
		// Each text line carries a "text: " prefix; containsAll lets other texts and their order
		// vary.
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("text: Back", "text: v1.0", "text: Visit our website",
				"text: Developed by Miraria", "text: Places by")));
		// The provider picture must be visible, not only present in the layout.
		assertEquals(View.VISIBLE, app.top().findViewById(R.id.about_poi_provider_image).getVisibility());
		app.top().findViewById(R.id.about_web_button).performClick();
		// An Intent for another app renders as its action and data with empty extras.
		assertEquals("VIEW http://m.cityapp.example/ {}", app.nextStarted());
		app.top().findViewById(R.id.header_back_button).performClick();
		// Following lets the finished About be destroyed and More come back on top.
		app.follow(10000);
		assertEquals(MoreActivity.class, app.top().getClass());
	}
}
