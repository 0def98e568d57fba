/*
 * Opens a place page with Robolectric, mostly the National Museum (id 101) through the main
 * screen's goto_poi link, and checks what its controls start and store. Started Intents are read
 * from the application's queue one at a time, and the rating fetch is awaited before checks that
 * depend on it. The review test posts the form itself through the app's HttpUtil and hands the
 * result back to the page. The last test writes an encrypted walk file and clears the PoiManager
 * cache before opening a sight from it.
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.http.HttpUtil;
import app.settings.AppSettings;
import audioplayer.AudioPlayer;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.ContentEncoder;
import stubs.server.StubServer;

/** A place's page (opened by the main screen's guideathand://goto_poi link): its buttons, pictures and review form. */
@RunWith(RobolectricTestRunner.class)
public class POIViewActivityTest {

	/**
	 * The application of the running test, cast so its registrable singletons can be reached.
	 */
	private final GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void contactsShareAndFavouriteOpenTheirAppsAndTheVisitsAreCounted() throws Exception {
		POIViewActivity page = openPlace101();
		PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		// The rating's fetch sends the visits counted so far and then clears them.
		await(() -> page.findViewById(R.id.poiview_rate_stars).getVisibility() == View.VISIBLE);

		// Tapping the content shows the contact menu; its buttons are clicked only after it is
		// visible.
		page.findViewById(R.id.poiview_content).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.extra_poiview_menu).getVisibility());
		page.findViewById(R.id.extra_poiview_phone_call).performClick();
		// Each click starts one Intent and started takes it off the queue, so the checks must
		// follow the click order.
		assertEquals("tel:+3613277700", started(Intent.ACTION_DIAL).getDataString());
		page.findViewById(R.id.extra_poiview_email).performClick();
		assertEquals("info@museum.example", started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		page.findViewById(R.id.extra_poiview_web).performClick();
		assertEquals("https://example.org/museum", started(Intent.ACTION_VIEW).getDataString());
		page.findViewById(R.id.share_panel_share_button).performClick();
		assertEquals("National Museum http://sightseeing.example/en/sight/101", started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
		// The counts in the statistics come only from the clicks above, since the awaited rating
		// fetch cleared the visits counted before it.
		String stats = poiManager.getStatisticsJson();
		assertTrue(stats, stats.contains("\"id\":\"101\"") && stats.contains("\"OE\":1,\"OW\":1,\"OP\":1"));

		// The button's content description reports the favourite state; the Favourites list,
		// reached through the launcher that openPlace101 kept in main, then has the place.
		page.findViewById(R.id.share_panel_favorite_button).performClick();
		assertEquals("Favourite: on", page.findViewById(R.id.share_panel_favorite_button).getContentDescription());
		main.click("guideathand://goto_favorites");
		POICategoryListActivity favourites = next(POICategoryListActivity.class);
		assertTrue(texts(favourites.findViewById(R.id.poi_category_list_category_list)).contains("row: National Museum"));
	}

	@Test
	public void fullSizePictureIsDownloadedFromTheImageHostAndShownInTheViewer() throws Exception {
		// A new process asks once before it downloads full-size pictures.
		AppSettings.originalImageDownloadAsked = false;
		POIViewActivity page = openPlace101();
		page.findViewById(R.id.imageZoomIcon).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Full-size pictures are downloaded from the internet. Download them?", shadowOf(ask).getMessage().toString());
		// Accepting starts the download, and the viewer starts only once it ends, so the test
		// waits for a started activity.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File full = new File(AppSettings.fullImagesDir, "9101.jpg");
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// The file on disk has the full size of the served picture, so it was written whole before
		// the viewer opened.
		assertEquals(935, full.length());
		FullScreenImageViewerActivity viewer = next(FullScreenImageViewerActivity.class);
		assertEquals(full.getPath(), viewer.getIntent().getStringExtra("img_file_path"));
		// The viewer decodes the file at img_file_path; a bitmap 128 pixels wide shows it displays
		// the downloaded picture.
		assertEquals(128, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void reviewFormOfTheRatingSavesTheReviewsRowAndTheRatingCountsIt() throws Exception {
		POIViewActivity page = openPlace101();
		await(() -> page.findViewById(R.id.poiview_rate_stars).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.poiview_rate).performClick();
		BrowserActivity form = next(BrowserActivity.class);
		WebView web = form.findViewById(R.id.browser_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The form's address carries the place id, the language, the review row id (0 before any
		// review), the app's scheme and the platform.
		assertEquals("https://tourist-app.example/write_review.html?id=101&lang=en&rowid=0&scheme=guideathand&device=android", url);

		// The user sends the form (as its page posts it); the answer refreshes the browser to the app's scheme.
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("id", "101");
		fields.put("rowid", "0");
		fields.put("scheme", "guideathand");
		fields.put("score", "1");
		// The form is posted through the app's own HttpUtil, so it reaches the same server the
		// page would post to.
		String answer = app.getRegistrableSingleton(HttpUtil.class).postFormData("https://tourist-app.example/write_review", fields);
		// The refresh tag of the answer names the address the browser goes to next, captured up to
		// the closing quote.
		Matcher refresh = Pattern.compile("url=([^\"]+)").matcher(answer);
		assertTrue(answer, refresh.find());
		// Loading that address in the web view makes BrowserActivity finish with a result.
		tapLink(web, refresh.group(1));
		assertTrue(form.isFinishing());
		// Robolectric does not deliver activity results by itself, so the page's request Intent
		// and the form's result are handed to it here.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The page stores the row id from the result: 1 after the first review.
		assertEquals(1, app.getRegistrableSingleton(PoiManager.class).getReviewDbId(101));

		Map<String, String> query = new HashMap<String, String>();
		query.put("id", "101");
		assertEquals("4,4", app.getRegistrableSingleton(HttpUtil.class).postFormData("https://poi-reviews.example/get_poi_review", query));
	}

	@Test
	public void tourSightWithoutALicenceKeepsItsGuideLocked() throws Exception {
		// main is set here directly, since this test does not open its page through openPlace101.
		main = AppLauncher.toMainScreen();
		// The walk's places as its download (which needs no licence) leaves them in the walk's folder.
		new File(AppSettings.walksDir, "1").mkdirs();
		// ContentEncoder.encrypt writes the file in the form the app reads; place 201 names sound
		// file 5101, and place 202 has none.
		Files.write(new File(AppSettings.walksDir, "1/poidata_1_en.gh").toPath(), ContentEncoder.encrypt(("{\"pois\":["
				+ "{\"id\":201,\"latitude\":47.4962,\"longitude\":19.0396,\"title\":\"Buda Castle\",\"description\":\"\",\"priority\":0,\"sound file\":5101,\"pictures\":[]},"
				+ "{\"id\":202,\"latitude\":47.502,\"longitude\":19.0348,\"title\":\"Bastion\",\"description\":\"\",\"priority\":0,\"pictures\":[]}]}")
				.getBytes(StandardCharsets.UTF_8)));
		// clearCache makes the PoiManager read its places again, now with the walk's file.
		app.getRegistrableSingleton(PoiManager.class).clearCache();
		// The guide's media info is registered, so that a player could prepare it, and the checks
		// below then show it was not played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppSettings.resolveFile("5101_en.gh")), new ShadowMediaPlayer.MediaInfo(2000, 0));

		main.click("guideathand://goto_places");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Sights");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Buda Castle");
		POIViewActivity page = next(POIViewActivity.class);
		assertEquals("BUDA CASTLE", ((TextView) page.findViewById(R.id.poiview_title)).getText().toString());
		// isShown is false when the audio controls or any of their parents are hidden.
		assertFalse(page.findViewById(R.id.audio_control_container).isShown());
		assertFalse(app.getRegistrableSingleton(AudioPlayer.class).hasPlayer());
	}

	/**
	 * Set by openPlace101 or by a test itself; the favourites step clicks through it after the
	 * page is open.
	 */
	private AppLauncher main;

	/** The National Museum's page, opened by the main screen's goto_poi link. */
	private POIViewActivity openPlace101() throws Exception {
		// Each call starts the app again from the main screen and keeps its launcher in main.
		main = AppLauncher.toMainScreen();
		main.click("guideathand://goto_poi?id=101");
		return next(POIViewActivity.class);
	}

	/** The Intent the screen started last, which must have the action. */
	private static Intent started(String action) {
		// getNextStartedActivity removes the Intent it returns, so each call checks the next start
		// in order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}
}
