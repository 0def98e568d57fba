package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.settings.AppSettings;
import audioplayer.AudioPlayer;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** A place with an HTML page (Margaret Island, linked from City Park's page): the page and its guideathand:// commands. */
@RunWith(RobolectricTestRunner.class)
public class HTMLPoiViewActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void placeWithAPageShowsItAndAnswersItsCommands() throws Exception {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		AppLauncher.toMainScreen().click("guideathand://goto_places");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Parks");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "City Park");
		ViewGroup linked = next(POIViewActivity.class).findViewById(R.id.poiview_event_more_pois);
		// The container's first child is the heading; the second is the row of the linked place.
		assertEquals("text: Nearby places / text: Margaret Island", texts(linked));
		linked.getChildAt(1).performClick();
		HTMLPoiViewActivity page = next(HTMLPoiViewActivity.class);
		WebView html = page.findViewById(R.id.poiview_html_wv);
		// The page is a local file that AppSettings resolves for place 104 in English.
		assertEquals("file://" + AppSettings.resolveFile("poi_104_en.html"), shadowOf(html).getLastLoadedUrl());

		tapLink(html, "guideathand://query_distance");
		assertEquals("javascript:if(typeof queryDistance == 'function') { queryDistance('3 km'); }", shadowOf(html).getLastLoadedUrl());
		tapLink(html, "guideathand://query_ratings");
		// The ratings answer comes later, so the test waits for the queryRatings call, while the
		// distance answer is checked at once.
		await(() -> shadowOf(html).getLastLoadedUrl().contains("queryRatings("));
		assertEquals("javascript:if(typeof queryRatings == 'function') { queryRatings(5, 2); }", shadowOf(html).getLastLoadedUrl());

		// Robolectric's media player needs media info for a data source before it can prepare it;
		// 2000 is the duration in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppSettings.resolveFile("5101_en.gh")), new ShadowMediaPlayer.MediaInfo(2000, 0));
		tapLink(html, "guideathand://play_sound?id=5101");
		idle();
		AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		assertTrue(player.hasPlayer() && !player.isPaused());
		tapLink(html, "guideathand://pause_sound");
		assertTrue(player.isPaused());

		tapLink(html, "guideathand://action_call?target=phone1");
		// The call link opens the dialer with the place's number rather than placing the call.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:+3613118618", dial.getAction() + " " + dial.getDataString());
		tapLink(html, "guideathand://html_back");
		assertTrue(page.isFinishing());
	}
}
