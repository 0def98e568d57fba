/*
 * Downloads a collection from its page in the browser, first a missing one whose download fails
 * with a dialog and then a real zip. After the success dialog closes the browser, it opens My
 * collections, checks the item's texts and the index page its Pages button starts. It taps the
 * painting wall in the panorama, which opens the first page. Once the images folder is deleted,
 * the wall opens with no pictures.
 */
package hu.miraria.guideathand.bidl;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppSettings;
import app.ui.FileUtil;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.panorama_module.PanoramaActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** A collection downloaded from its page in the browser (and one that fails), then My collections: its pages, and its painting wall in the panorama. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsActivityTest {

	/**
	 * Collection zip link; replace swaps every bidl1 for none, so the failing case asks for
	 * .../collections/none.zip?id=none.
	 */
	private static final String ZIP = "https://download.tourist-app.example/files/collections/bidl1.zip?id=bidl1";

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aDownloadedCollectionListsItsPagesAndItsPaintingWall() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		launcher.click("guideathand://goto_web?page=screens/collections_en.html");
		BrowserActivity browser = next(BrowserActivity.class);
		WebView web = browser.findViewById(R.id.browser_webview);
		// Drops the query string, leaving a file URL that Paths can read from disk.
		String page = shadowOf(web).getLastLoadedUrl().replaceFirst("\\?.*", "");
		// The collections page must link to the zip with exactly this URL.
		assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("href=\"" + ZIP + "\""));
		// A collection that the server doesn't have: the download fails and says so.
		shadowOf(web).getDownloadListener().onDownloadStart(ZIP.replace("bidl1", "none"), "", "attachment", "application/zip", 0);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The content can't be downloaded now. Please connect to the internet.", shadowOf(failed).getMessage().toString());
		// Cancelling it means that the next wait only passes on the new dialog, not on this one
		// still showing.
		failed.cancel();
		// The browser loads the link; the server answers with a file, which the WebView hands to its download listener.
		tapLink(web, ZIP);
		// The URL handed to the listener is the one tapLink loaded.
		shadowOf(web).getDownloadListener().onDownloadStart(shadowOf(web).getLastLoadedUrl(), "", "attachment", "application/zip", 0);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The collection is on your phone: open My collections to see it.", shadowOf(done).getMessage().toString());
		// The neutral button closes the browser; idle lets that finishing run before it is
		// checked.
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(browser.isFinishing());

		launcher.click("guideathand://goto_mycollections");
		CollectionsActivity collections = next(CollectionsActivity.class);
		assertEquals("text: Hungarian paintings / text: Pages / text: Wall", texts(collections.findViewById(R.id.collections_content)));
		String collection = AppSettings.getContentDir() + "collections/bidl1";
		collections.findViewById(R.id.collections_item_btn_list).performClick();
		// The Pages button starts a screen whose url extra is the collection's index.html.
		assertEquals("file://" + collection + "/index.html", nextStarted().getStringExtra("url"));

		collections.findViewById(R.id.collections_item_btn_pano).performClick();
		PanoramaActivity wall = next(PanoramaActivity.class);
		assertTrue(new File(collection + "/images/wall_1-view.jpg").isFile());
		// The touch is sent only after the panorama's latest dialog has closed.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time act as a tap at (10,10) on the wall, which
		// opens the first page.
		wall.findViewById(R.id.panorama_activity_panoramaView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wall.findViewById(R.id.panorama_activity_panoramaView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("file://" + collection + "/page_1.html", nextStarted().getStringExtra("url"));

		// Without its images folder the collection's wall is empty.
		FileUtil.deleteRecursively(new File(collection + "/images"));
		// With the images folder deleted, the panorama receives a POI whose pictures list is
		// empty.
		collections.findViewById(R.id.collections_item_btn_pano).performClick();
		assertTrue(((POI) next(PanoramaActivity.class).getIntent().getSerializableExtra("poi")).getPictures().isEmpty());
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so each call reads the
	 * next started screen once.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
