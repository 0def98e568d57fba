/*
 * Feeds links to the top screen's WebViewClient through AppLauncher and checks what the router
 * does with each. The result can be an Activity or outside Intent as nextStarted renders it, a
 * dialog, or a javascript: URL loaded back into the page. click first checks that the current
 * page's HTML carries the link, so each route is exercised from a page that has it; navigate skips
 * that check. Further tests cover the data pages keep through set_data and ghLocalStore, the
 * update check against StubServer's data, and the run lists built from recorded tracks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.poi_module.LocalStore;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.settings_module.UpdateActivity;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;
import track.TrackManager;
import track.Walks;

/** The guideathand:// router: the sample pages' links, from the main screen and from More. */
@RunWith(RobolectricTestRunner.class)
public class WebViewUrlHandlerTest {

	/**
	 * Holds the copied server data that updateManagerListsNewerContent serves, and is removed
	 * after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void stopServer() {
		// Stops the server toMainScreen started, so the next test starts its own.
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
			// click returns what shouldOverrideUrlLoading returned, so true means the router took
			// the link instead of letting the WebView load it.
			assertTrue(route[0], app.click("guideathand://" + route[0]));
			// nextStarted takes the Intent off the queue, so each row reads only the Intent its
			// own link started.
			assertEquals(route[0], route[1], app.nextStarted());
		}
		app.click("guideathand://goto_poi?id=101");
		// Read directly because the poi extra is a whole POI object, whose title is the part worth
		// checking.
		Intent poi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(POIViewActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals("National Museum", ((POI) poi.getSerializableExtra("poi")).getTitle());
		// Pairs of a link and the base name of the screen page it opens, hence the step of 2
		// below.
		String[] pages = { "goto_1", "megkozelites", "goto_2", "nyitvatartas", "goto_3", "jegyarak", "goto_4", "kapcsolat",
				"goto_orokbefogadas", "orokbefogadas" };
		for (int i = 0; i < pages.length; i += 2) {
			app.click("guideathand://" + pages[i]);
			// The URL extra must point at a file under content/screens named after the page with
			// _en.html, e.g. goto_3 opens jegyarak_en.html.
			assertTrue(pages[i], app.nextStarted().matches("BrowserActivity \\{url=file:///\\S+/content/screens/" + pages[i + 1] + "_en.html\\}"));
		}
	}

	@Test
	public void morePageLinksStartTheirScreens() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_more_button).performClick();
		// The More page must be on top, so that click checks these links against its HTML.
		app.follow(10000);
		String[][] routes = {
				{ "goto_languageselector", "SelectLanguageActivity {change_language=true}" },
				{ "goto_mapmanager", "MapsActivity {}" },
				{ "goto_map_manager", "MapsActivity {}" },
				{ "goto_storagemanager", "StorageSettingsActivity {}" },
				{ "goto_unlock", "UnlockActivity {}" },
				{ "goto_contentpackages", "ContentPackageActivity {}" },
				{ "goto_socialprofiles", "SocialConnectionsActivity {}" },
				{ "goto_qrreader", "CaptureActivity {}" },
				{ "goto_more_regions", "VIEW market://search?q=Sample+Travel+Apps&c=apps {}" } };
		for (String[] route : routes) {
			assertTrue(route[0], app.click("guideathand://" + route[0]));
			assertEquals(route[0], route[1], app.nextStarted());
		}
	}

	/** Unknown commands are swallowed; other links go to the app that opens them, or the WebView loads them. */
	@Test
	public void linksThatAreNoCommand() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// A null expectation means the link started nothing.
		String[][] links = {
				{ "guideathand://goto_nothing", null },
				{ "https://example.org/", "VIEW https://example.org/ {}" },
				{ "market://details?id=app.example", "VIEW market://details?id=app.example {}" },
				{ "https://example.org/guide.pdf", "BrowserActivity {url=https://example.org/guide.pdf}" },
				{ "https://example.org/film.mp4", "VIEW https://example.org/film.mp4 {}" },
				{ "guideathand://play_video?id=intro.mp4", "VIEW content://hu.miraria.infoathand_csit.provider/files/content/intro.mp4 {}" },
				{ "app://twitter_callback?oauth_token=t&oauth_verifier=v", "TwitterCallbackActivity {}" } };
		for (String[] link : links) {
			// navigate is used because click would require each link to appear on the main page.
			assertTrue(link[0], app.navigate(link[0]));
			assertEquals(link[0], link[1], app.nextStarted());
		}
		// False means the WebView loads the link itself; the null check below confirms nothing was
		// started.
		assertFalse(app.navigate("app://home"));
		assertFalse(app.navigate("file:///android_asset/page.html"));
		assertNull(app.nextStarted());

		// a web page opens in the app's browser while the server answers, else the app says it needs the internet
		app.click("guideathand://goto_web?page=https://m.cityapp.example/");
		// A page under goto_web opens in BrowserActivity with catch_urls set, so that browser also
		// routes its links.
		assertEquals("BrowserActivity {catch_urls=true, url=https://m.cityapp.example/}", app.nextStarted());
		StubServer.stop();
		app.click("guideathand://goto_web?page=https://m.cityapp.example/");
		// With the server down the same link starts nothing and shows the connection dialog
		// instead.
		assertNull(app.nextStarted());
		assertEquals("This page needs an internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The update manager link: a dialog while all content is current, the update screen once the server has newer screens. */
	@Test
	public void updateManagerListsNewerContent() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_more_button).performClick();
		app.follow(10000);
		app.click("guideathand://goto_updatemanager");
		// Against the unchanged sample data the check finds nothing newer.
		assertEquals("All content is up to date.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		StubServer.stop();
		app.click("guideathand://goto_updatemanager");
		assertEquals("This page needs an internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The sample data is read relative to the working directory; the copy goes under the
		// temporary folder.
		Path data = Paths.get("stubs/server/data"), newer = temp.getRoot().toPath().resolve("data");
		// Files.walk visits a directory before its contents, and its first entry is data itself,
		// which relativizes to an empty path and so creates newer before any file is copied into
		// it.
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Renaming that one path segment makes the copy differ from the installed content
				// only in that folder's name.
				Files.copy(file, newer.resolve(data.relativize(file).toString().replace("11/en/2024010101", "11/en/2024010102")));
			}
		}
		// From here the server answers from the copy.
		StubServer.start(newer.toFile());
		app.click("guideathand://goto_updatemanager");
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("update_screen", update.getStringExtra("event"));
		String[] lines = update.getStringArrayExtra("lines");
		// Exactly one line is offered, and its ending "#11" matches the 11 at the start of the
		// renamed path.
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].endsWith("#11"));
	}

	/** What pages keep: set_data/remove_data (read back by init_complete?cb=), the ghLocalStore, the upload of a kept file. */
	@Test
	public void pageDataStores() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		WebView main = app.top().findViewById(R.id.main_wv_panel);
		// The value is URL-decoded, so %20 comes back as a space.
		app.navigate("gameportalofflineapi://set_data?key=score&value=12%20points");
		app.navigate("guideathand://set_data?key=level&value=2");
		app.navigate("gameportalofflineapi://remove_data?key=level");
		app.navigate("gameportalofflineapi://init_complete?cb=onData");
		// init_complete calls the cb function with a JSON object of what is kept; level is gone
		// after remove_data, leaving only score.
		assertEquals("javascript: onData({\"score\":\"12 points\"})", shadowOf(main).getLastLoadedUrl());
		app.navigate("gameportalofflineapi://init_complete?cb=alert(1)");
		// A cb that is not a plain function name loads nothing, so the last URL stays the previous
		// call.
		assertEquals("javascript: onData({\"score\":\"12 points\"})", shadowOf(main).getLastLoadedUrl());
		app.navigate("gameportalofflineapi://set_data?key=score&value=MTI=");
		app.navigate("gameportalofflineapi://init_complete?cb=onData");
		// A value containing = is stored and returned exactly as sent.
		assertEquals("javascript: onData({\"score\":\"MTI=\"})", shadowOf(main).getLastLoadedUrl());

		((LocalStore) shadowOf(main).getJavascriptInterface("ghLocalStore")).setItem("visited", "yes");
		app.top().findViewById(R.id.menu_more_button).performClick();
		app.follow(10000);
		WebView more = app.top().findViewById(R.id.more_wv_panel);
		assertEquals("yes", ((LocalStore) shadowOf(more).getJavascriptInterface("ghLocalStore")).getItem("visited"));

		File note = new File(GuideAtHandApplication.getInstance().getSettings().momentsDir, "note.txt");
		Files.write(note.toPath(), "Morning run".getBytes(StandardCharsets.UTF_8));
		// The file's URI is URL-encoded so its slashes and colon travel inside the single value
		// parameter.
		app.navigate("guideathand://set_data?key=photo&value=" + URLEncoder.encode(Uri.fromFile(note).toString(), "UTF-8"));
		// upload_data looks up the key, reads the file its value points at and posts the file's
		// text under the key's name.
		app.navigate("guideathand://upload_data?url=https%3A%2F%2Fgameportal.example%2Fupload&key=photo");
		StubServer server = StubServer.start();
		// Polls up to 1200 times at 50 ms, 60 s in all, until the upload is logged.
		for (int i = 0; i < 1200 && server.posted("gameportal.example").isEmpty(); i++) {
			Thread.sleep(50);
		}
		// The whole log for the host must be that one post, so the upload went out once.
		assertEquals(Arrays.asList("/upload {photo=Morning run}"), server.posted("gameportal.example"));
	}

	/** The ketosz page's runs (the recorded tracks, here of no map's kind): listed with distance and pace, totals, a delete after a confirm. */
	@Test
	public void ketoszPageListsTotalsAndDeletesRuns() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		TrackManager tracks = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
		// Two fixes 0.01° of latitude apart, about 1.11 km, at 5 m accuracy, give the single run
		// whose distance shows as 1.11 below.
		for (double latitude : new double[] { 47.4979, 47.5079 }) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(19.0402);
			fix.setAccuracy(5);
			tracks.onLocationUpdate(fix);
		}
		// With this flag set, goto_moments opens a browser page instead of the TracksActivity it
		// starts without it.
		app.navigate("guideathand://set_data?key=ketoszModeEnabled&value=1");
		app.click("guideathand://goto_moments");
		app.follow(10000);
		WebView page = app.top().findViewById(R.id.browser_webview);
		app.navigate("guideathand://get_moments");
		String runs = shadowOf(page).getLastLoadedUrl();
		// Date and time vary with the clock, so they are matched by pattern; the time stays under
		// ten seconds, hence 0:0 and one digit.
		assertTrue(runs, runs.matches("javascript: getMoments\\(\\[\\{ id: 1, date: '\\d{4}-\\d\\d-\\d\\d', description: \\{  sent: 0,"
				+ "  futoType: 'null',  futoDistance: '1.11',  futoTime: '0:0\\d',  futoTempo: '0:0\\d' \\}\\},\\]\\);"));
		app.navigate("guideathand://init_complete?page=stats");
		String totals = shadowOf(page).getLastLoadedUrl();
		// The totals hold just the one run: 1.11 km, one activity, nothing from the community.
		assertTrue(totals, totals.matches("javascript: init\\(\\{valueCommunityKm: '0.0', valueTotalKm: '1.11', valueSumTime: '0:0\\d', "
				+ "valueSumActivities:'1', valueRank:'0'\\}\\);"));

		app.navigate("guideathand://delete_track?id=1");
		assertEquals("Delete this run?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The track is deleted only after the confirm's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted on the main looper before the page's callback is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript: onDeleteTrackComplete();", shadowOf(page).getLastLoadedUrl());
		assertTrue(tracks.loadAllTracks().isEmpty());
	}

	/** A run recorded on the map of the main page's "Walking map" link (goto_explore?mode=walk) is listed as a walk. */
	@Test
	public void aRunRecordedOnTheMapOfAModeIsListedWithThatType() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// The flag must be set before the map opens for the run to be kept with the map's mode.
		app.navigate("guideathand://set_data?key=ketoszModeEnabled&value=1");
		app.click("guideathand://goto_explore?mode=walk");
		app.follow(30000);
		// The walk goes 0.001° north, about 111 m, on the map that mode=walk opened.
		Walks.walk(app, 47.4979, 19.0402, 47.4989, 19.0402);
		app.act(() -> ((GAHMapActivity) app.top()).goBack());
		app.click("guideathand://goto_moments");
		app.follow(10000);
		app.navigate("guideathand://get_moments");
		String runs = shadowOf((WebView) app.top().findViewById(R.id.browser_webview)).getLastLoadedUrl();
		// The run carries the mode of the map it was recorded on.
		assertTrue(runs, runs.contains("futoType: 'walk'"));
	}
}
