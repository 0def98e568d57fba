/*
 * Follows the places screens from the main screen with Robolectric. The first test opens a
 * category, then a place page, and checks the guide that starts playing and the rating fetched
 * from the review server, along with what was posted to it. The second turns a category off on the
 * place list's switches screen and shows that the choice survives the application's singletons
 * being freed and made again.
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import app.settings.AppSettings;
import audioplayer.AudioPlayer;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The places screens from the main screen: categories, a category's places, the place list and its switches. */
@RunWith(RobolectricTestRunner.class)
public class POICategoryListActivityTest {

	/**
	 * The application of the running test, cast so its registrable singletons can be reached.
	 */
	private final GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void placesOpenACategoryAndAPlacePageThatPlaysItsGuideAndShowsItsRating() throws Exception {
		AppLauncher.toMainScreen().click("guideathand://goto_places");
		POICategoryListActivity places = next(POICategoryListActivity.class);
		String categories = texts(places.findViewById(R.id.poi_category_list_category_list));
		// Only the adjacent Museums and Parks rows are required; other rows around them are
		// allowed.
		assertTrue(categories, categories.contains("row: Museums / row: Parks"));

		tapRow(places, R.id.poi_category_list_category_list, "Museums");
		POICategoryListActivity museums = next(POICategoryListActivity.class);
		String rows = texts(museums.findViewById(R.id.poi_category_list_category_list));
		assertTrue(rows, rows.startsWith("row: National Museum | The history of Hungary") && rows.contains("row: Museum of Fine Arts"));

		String voice = AppSettings.resolveFile("5101_en.gh");
		// The media info and the create listener are set before the place page opens, so the
		// page's player can prepare and is captured for the checks below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// A one-element array, because the lambda can only write into the contents of an
		// effectively final variable.
		MediaPlayer[] played = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		tapRow(museums, R.id.poi_category_list_category_list, "National Museum");
		POIViewActivity page = next(POIViewActivity.class);
		assertEquals("NATIONAL MUSEUM", ((TextView) page.findViewById(R.id.poiview_title)).getText().toString());
		ShadowMediaPlayer shadow = Shadow.extract(played[0]);
		assertEquals(DataSource.toDataSource(voice), shadow.getDataSource());
		// STARTED shows the guide plays as soon as the page opens, without a tap.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertTrue(app.getRegistrableSingleton(AudioPlayer.class).hasPlayer());

		// The stars appear only after the rating answer arrives, so the count is read after
		// waiting for them.
		await(() -> page.findViewById(R.id.poiview_rate_stars).getVisibility() == View.VISIBLE);
		assertEquals("(3)", ((TextView) page.findViewById(R.id.poiview_rate_num)).getText().toString());
		// Reads the first body posted to the review host, which has to name place 101 and carry a
		// statistics entry for it.
		String posted = StubServer.start().posted("poi-reviews.example").get(0);
		assertTrue(posted, posted.contains("id=101") && posted.contains("\"id\":\"101\",\"QV\":0,\"DV\":1"));
	}

	@Test
	public void categorySwitchesOfThePlaceListPersistAcrossARestart() throws Exception {
		AppLauncher main = AppLauncher.toMainScreen();
		assertTrue(placeList(main).contains("National Museum"));

		main.click("guideathand://goto_places");
		// The left switch leads from the places screen to the place list, and poilist_categories
		// leads from there to the switches.
		next(POICategoryListActivity.class).findViewById(R.id.switch_bal_text).performClick();
		next(POIListActivity.class).findViewById(R.id.poilist_categories).performClick();
		POICategoryActivity switches = next(POICategoryActivity.class);
		ViewGroup categories = switches.findViewById(R.id.poicategories_category_list);
		// Finds the Museums item by its label rather than by position and clicks its switch.
		for (int i = 0; i < categories.getChildCount(); i++) {
			View item = categories.getChildAt(i);
			if ("Museums".equals(((TextView) item.findViewById(R.id.poicategory_item_name)).getText().toString())) {
				item.findViewById(R.id.poicategory_item_switch_button).performClick();
			}
		}
		String list = placeList(main);
		assertTrue(list, list.contains("Margaret Island") && !list.contains("National Museum"));

		// Leaving the app frees it (MainActivity.goBack: free() clears each singleton, then the process
		// exits); the next start makes them again from the store.
		app.getRegistrableSingleton(PoiManager.class).clear();
		// The PoiManager is cleared while it is still the registered instance, before the reset
		// drops it.
		app.resetRegistrableSingletons();
		list = placeList(AppLauncher.toMainScreen());
		assertTrue(list, list.contains("Margaret Island") && !list.contains("National Museum"));
	}

	/** Opens the place list the way the places screen's left switch does; its rows. */
	private static String placeList(AppLauncher main) throws Exception {
		// Clicks the places link each time, so it can be called again on the same launcher.
		main.click("guideathand://goto_places");
		next(POICategoryListActivity.class).findViewById(R.id.switch_bal_text).performClick();
		POIListActivity places = next(POIListActivity.class);
		return texts(places.findViewById(R.id.poilist_poi_list));
	}
}
