/*
 * Exercises the map manager, opened from the More page, with the stub server: listing the sample
 * map, a full download, a pause that leaves a partial file and a resume that completes it,
 * deletion after a confirmation, a custom-area map built from tiles, and the error dialogs when no
 * server answers. Every test reaches the manager through MapScreens.openMapManager, taps row
 * buttons found by their title, and uses MapScreens.await. That call lets the main looper run in
 * 50 ms steps, for up to 60 s, until the app's background threads have changed the row.
 */
package hu.miraria.guideathand;

import static hu.miraria.guideathand.MapScreens.await;
import static hu.miraria.guideathand.MapScreens.row;
import static hu.miraria.guideathand.MapScreens.shows;
import static hu.miraria.guideathand.MapScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.maps.DownloadItem;
import app.maps.MapManager;
import app.maps.TileBounds;
import app.settings.AppSettings;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;
import map.tiles.SqliteTileSource;
import map.tiles.TileSource;
import stubs.server.StubServer;

/** The map manager, opened from the More page: list, download, pause/resume, delete, custom area. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	/**
	 * Title of the sample map's row; MapScreens.row finds rows by exact text, so this must match
	 * the list's text exactly.
	 */
	private static final String MAP = "Budapest centre";
	/**
	 * Tile requests can go to any of these hosts; the custom-area test gathers the posted paths of
	 * all three before comparing them with the tiles.
	 */
	private static final String[] TILE_HOSTS = { "a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org" };

	@After
	public void stopServer() {
		// Also stops servers that a test started itself, so the next test begins without one.
		StubServer.stop();
	}

	@Test
	public void listsTheSampleMapsToDownload() throws Exception {
		AppLauncher app = MapScreens.openMapManager();
		Activity maps = app.top();

		// Confirms the launcher ended on the map manager and not on a screen it passed on the way
		// there.
		assertEquals(MapsActivity.class, maps.getClass());
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("text: Maps to download", "text: " + MAP)));
		assertTrue(shows(maps, MAP, R.id.maps_panel_list_item_download));
		// The row's icon must have a drawable set, which is more than the view merely existing.
		assertNotNull(((ImageView) row(maps, MAP).findViewById(R.id.maps_panel_list_item_icon)).getDrawable());
	}

	@Test
	public void downloadsTheMapFromTheServerWithProgressForTheMapScreen() throws Exception {
		Activity maps = MapScreens.openMapManager().top();

		tap(maps, MAP, R.id.maps_panel_list_item_download);
		// The bar is fetched before the wait, so the check for 100 at the end reads the bar of
		// this same row.
		ProgressBar running = row(maps, MAP).findViewById(R.id.maps_panel_list_item_progressbar);
		// Checked straight after the tap, without waiting: the row must switch to its pause button
		// at once.
		assertTrue(shows(maps, MAP, R.id.maps_panel_list_item_download_pause));
		assertTrue(await(() -> shows(maps, MAP, R.id.maps_panel_list_item_downloaded_show)));

		assertEquals(100, running.getProgress());
		// 32768 is the length these tests expect for the complete budapest.db; the resume test
		// checks the same length.
		assertEquals(32768, new File(AppSettings.mapsDir, "budapest.db").length());
		// Reading one tile through SqliteTileSource shows that the stored database can serve
		// tiles, not just that the file exists.
		assertNotNull(new SqliteTileSource().getTile(2264, 1431, 12));
	}

	@Test
	public void pausedDownloadResumesWhereItStopped() throws Exception {
		StubServer server = StubServer.start();
		Activity maps = MapScreens.openMapManager().top();
		// The partial file sits in the settings' downloadDir, named by the decimal String.hashCode
		// of the map's URL. This path must follow any change to that URL or to the naming.
		File partial = new File(GuideAtHandApplication.getInstance().getSettings().downloadDir,
				String.valueOf("https://download.tourist-app.example/files/1/maps/budapest.db".hashCode()));

		// The pause tap is placed between awaitHeld and release, so it lands while the server
		// holds the map's request; the wait on partial.length() then needs the released bytes to
		// have been written.
		server.hold("download.tourist-app.example");
		tap(maps, MAP, R.id.maps_panel_list_item_download);
		server.awaitHeld();
		tap(maps, MAP, R.id.maps_panel_list_item_download_pause);
		server.release();
		assertTrue(await(() -> partial.length() > 0));

		assertTrue(shows(maps, MAP, R.id.maps_panel_list_item_download_resume));
		// Less than the full 32768 bytes proves the pause stopped mid-file, so the resume still
		// has bytes to fetch.
		assertTrue(partial.length() < 32768);
		tap(maps, MAP, R.id.maps_panel_list_item_download_resume);
		assertTrue(await(() -> shows(maps, MAP, R.id.maps_panel_list_item_downloaded_show)));
		assertEquals(32768, new File(AppSettings.mapsDir, "budapest.db").length());
	}

	@Test
	public void deletesADownloadedMapAfterAsking() throws Exception {
		Activity maps = MapScreens.openMapManager().top();
		tap(maps, MAP, R.id.maps_panel_list_item_download);
		// The delete button only appears once the download has finished, so this wait also stands
		// for completion.
		assertTrue(await(() -> shows(maps, MAP, R.id.maps_panel_list_item_downloaded_delete)));

		tap(maps, MAP, R.id.maps_panel_list_item_downloaded_delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the map Budapest centre?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> shows(maps, MAP, R.id.maps_panel_list_item_download)));

		assertFalse(new File(AppSettings.mapsDir, "budapest.db").exists());
		// A null path for the tile read in the download test shows that the manager also dropped
		// the database, not only the file on disk.
		assertNull(GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class).findTileDbPath(2264, 1431, 12));
	}

	/** The map manager passes a licence, so only the map screen offers custom maps: made here as its popup's Save makes them. */
	@Test
	public void customAreaMapFetchesItsTilesFromTheTileServerAcrossAPause() throws Exception {
		// Started here so the test keeps the handle whose posted() lists the tile requests.
		StubServer server = StubServer.start();
		Activity maps = MapScreens.openMapManager().top();
		MapManager manager = GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class);

		// Called directly on the registered MapManager with a centre point and 500, which bypasses
		// the map screen's popup.
		manager.createCustomMap("Castle district", new GAHGeoPoint(47.4979, 19.0402), 500);
		ProgressBar bar = row(maps, "Castle district").findViewById(R.id.maps_panel_list_item_progressbar);
		// Waiting for progress above 0 makes sure some tiles were fetched before the pause, so the
		// pause really splits the fetch.
		assertTrue(await(() -> bar.getProgress() > 0));
		tap(maps, "Castle district", R.id.maps_panel_list_item_download_pause);
		assertTrue(shows(maps, "Castle district", R.id.maps_panel_list_item_download_resume));
		tap(maps, "Castle district", R.id.maps_panel_list_item_download_resume);
		assertTrue(await(() -> shows(maps, "Castle district", R.id.maps_panel_list_item_downloaded_show)));

		// The loop keeps the last map named "Castle district"; if there is none, custom stays null
		// and the size check throws NullPointerException.
		DownloadItem custom = null;
		for (DownloadItem map : manager.getMaps()) {
			custom = "Castle district".equals(map.getName()) ? map : custom;
		}
		assertEquals(18, custom.getBoundsList().size());
		Set<String> tiles = new HashSet<String>();
		// Each bound is inclusive on both axes. For example, minX=maxX=5 and minY=7, maxY=8 at
		// zoom 15 gives the paths /15/5/7.png and /15/5/8.png, and each of these tiles must also
		// be readable from the maps folder.
		for (TileBounds b : custom.getBoundsList()) {
			for (int x = b.getMinX(); x <= b.getMaxX(); x++) {
				for (int y = b.getMinY(); y <= b.getMaxY(); y++) {
					tiles.add("/" + b.getZoom() + "/" + x + "/" + y + ".png");
					assertNotNull(new TileSource(AppSettings.mapsDir).getTile(x, y, b.getZoom()));
				}
			}
		}
		List<String> asked = new ArrayList<String>();
		for (String host : TILE_HOSTS) {
			for (String line : server.posted(host)) {
				// Posted lines carry a trailing " {}"; removing it leaves the bare path so it can
				// match the tile set.
				asked.add(line.replace(" {}", ""));
			}
		}
		// Equal sizes plus equal sets mean each tile was asked for exactly once, even across the
		// pause; a repeated request would make the list longer than the set.
		assertEquals(tiles.size(), asked.size());
		assertEquals(tiles, new HashSet<String>(asked));
	}

	@Test
	public void failedDownloadsGoBackToTheListOrPauseWithTheAppsMessage() throws Exception {
		Activity maps = MapScreens.openMapManager().top();
		// The server is stopped only after the manager has opened, so that the downloads alone
		// fail.
		StubServer.stop();

		tap(maps, MAP, R.id.maps_panel_list_item_download);
		// A failed sample-map download puts the row back to its download button.
		assertTrue(await(() -> shows(maps, MAP, R.id.maps_panel_list_item_download)));
		assertEquals("Download error ...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class).createCustomMap("Castle district", new GAHGeoPoint(47.4979, 19.0402), 500);
		// A failed custom map instead waits paused, with its resume button, and shows a different
		// message from the app.
		assertTrue(await(() -> shows(maps, "Castle district", R.id.maps_panel_list_item_download_resume)));
		assertEquals("Hiba t\u00f6rt\u00e9nt a t\u00e9rk\u00e9p darabok let\u00f6lt\u00e9se k\u00f6zben!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
