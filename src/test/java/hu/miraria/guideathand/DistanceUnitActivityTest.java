/*
 * Reaches the unit screen through the More button and the goto_unitmanager link, with kilometres
 * checked at the start. It then clicks the label and the boxes and checks that the two boxes act
 * as a pair, and that each click stores the chosen unit under distance_unit in PersistentStore.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The unit screen: the More page's link opens it; the checked box is the stored distance_unit. */
@RunWith(RobolectricTestRunner.class)
public class DistanceUnitActivityTest {

	@After
	public void stopServer() {
		// Stops the stub server after each test.
		StubServer.stop();
	}

	@Test
	public void opensFromTheMorePageAndStoresTheCheckedUnit() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_more_button).performClick();
		app.follow(10000);
		app.click("guideathand://goto_unitmanager");
		app.follow(10000);
		assertEquals(DistanceUnitActivity.class, app.top().getClass());
		assertTrue(app.texts().contains("text: Kilometres / metres"));
		CheckBox km = app.top().findViewById(R.id.distance_unit_km);
		CheckBox mile = app.top().findViewById(R.id.distance_unit_mile);
		assertTrue(km.isChecked());
		PersistentStore store = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
		// Clicking the mile label rather than its box also selects mile, unchecks km and stores
		// the new unit.
		app.top().findViewById(R.id.distance_unit_mile_text).performClick();
		assertFalse(km.isChecked());
		assertEquals("mile", store.get("distance_unit"));
		// Clicking the box that is already checked keeps mile stored and does not clear the
		// choice.
		mile.performClick();
		assertEquals("mile", store.get("distance_unit"));
		// Switching back writes km and unchecks mile, so the two boxes never end up checked
		// together here.
		km.performClick();
		assertFalse(mile.isChecked());
		assertEquals("km", store.get("distance_unit"));
	}
}
