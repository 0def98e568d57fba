package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The guideathand:// router (issue 4): the sample pages' links, from the main screen and from More. */
@RunWith(RobolectricTestRunner.class)
public class WebViewUrlHandlerTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	/** Each link of the main page starts the screen the router names for it, with the link's parameters. */
	@Test
	public void mainPageLinksStartTheirScreens() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		String[][] routes = {
				{ "goto_places", "POICategoryListActivity {events=0}" },
				{ "goto_places?parent=10", "POICategoryListActivity {events=0, parent_category=10}" },
				{ "goto_places?parent=852", "EventListActivity {}" },
				{ "goto_favorites", "POICategoryListActivity {parent_category=5}" },
				{ "goto_walks", "TourListActivity {}" },
				{ "goto_walks?category=1", "TourListActivity {category=1}" },
				{ "goto_walk?id=1", "TourListActivity {tourId=1}" },
				{ "goto_explore", "GAHMapActivity {mode=explore}" },
				{ "goto_explore?mode=walk", "GAHMapActivity {mode=explore, trackType=walk}" },
				{ "goto_track_map?id=1", "GAHMapActivity {mode=track, track_id=1}" },
				{ "goto_events", "EventListActivity {parent_category=0}" },
				{ "goto_events?root=852", "EventListActivity {parent_category=852}" },
				{ "goto_events?chooseGroup", "EventListActivity {non_grouped=1, parent_category=0}" },
				{ "goto_timeline", "EventCalendarActivity {}" },
				{ "goto_howto", "HowToUseActivity {}" },
				{ "goto_taster", "ForetasteActivity {}" },
				{ "goto_moments", "TracksActivity {}" },
				{ "goto_elmenylista", "MomentsActivity {}" },
				{ "goto_cards", "CardsWebActivity {}" },
				{ "goto_mycollections", "CollectionsActivity {}" },
				{ "goto_more", "MoreActivity {}" },
				{ "goto_web_external?page=https%3A%2F%2Fm.cityapp.example%2F", "VIEW https://m.cityapp.example/ {}" } };
		for (String[] route : routes) {
			assertTrue(route[0], app.click("guideathand://" + route[0]));
			assertEquals(route[0], route[1], app.nextStarted());
		}
		app.click("guideathand://goto_poi?id=101");
		Intent poi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(POIViewActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals("National Museum", ((POI) poi.getSerializableExtra("poi")).getTitle());
		String[] pages = { "goto_1", "megkozelites", "goto_2", "nyitvatartas", "goto_3", "jegyarak", "goto_4", "kapcsolat",
				"goto_orokbefogadas", "orokbefogadas" };
		for (int i = 0; i < pages.length; i += 2) {
			app.click("guideathand://" + pages[i]);
			assertTrue(pages[i], app.nextStarted().matches("BrowserActivity \\{url=file:///\\S+/content/screens/" + pages[i + 1] + "_en.html\\}"));
		}
	}
}
