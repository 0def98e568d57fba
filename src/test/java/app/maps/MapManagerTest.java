/*
 * Checks which map file the manager picks for a tile and which tile files survive a delete. A base
 * map is built by hand as a SQLite tiles table and imported. Next, budapest is downloaded, and the
 * test waits until its state reads 2. Lookups are then compared against both maps, before and
 * after budapest is deleted. Finally, two nearby custom maps are created, one is deleted, and its
 * tile files are checked against the other's.
 */
package app.maps;

import static hu.miraria.guideathand.MapScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import stubs.server.StubServer;

/** The tile bounds rules of the offline maps: which map draws a tile, which tiles a delete keeps. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

	/**
	 * Stops the stub server after each test, whatever the outcome.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void boundsPickTheNewestMapFileForATileAndKeepTheTilesAnotherMapCovers() throws Exception {
		AppLauncher.toMainScreen();
		MapManager manager = GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class);
		String budapest = AppSettings.mapsDir + "/budapest.db";
		String base = AppSettings.mapsDir + "/base.db";
		SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(base, null);
		tiles.execSQL("CREATE TABLE tiles (col INTEGER, row INTEGER, zoom INTEGER, data BLOB)");
		// These two rows span columns 2263–2264 and rows 1431–1432 at zoom 12.
		tiles.execSQL("INSERT INTO tiles VALUES (2263, 1431, 12, x'00'), (2264, 1432, 12, x'00')");
		tiles.close();

		manager.importBaseMap(base);
		manager.startDownloadById("budapest");
		assertTrue(await(() -> item(manager, "budapest").getState() == 2));

		// Bounds are inclusive and per zoom; where both cover a tile the newer map (budapest's date) wins.
		assertEquals(budapest, manager.findTileDbPath(2264, 1431, 12));
		// Column 2265 is past base's maximum of 2264, so only budapest covers it.
		assertEquals(budapest, manager.findTileDbPath(2265, 1432, 12));
		// No row in base.db holds (2263, 1432), yet it lies inside base's 2263–2264 by 1431–1432
		// rectangle, so a map's bounds come from its minimum and maximum rather than from each
		// stored tile.
		assertEquals(base, manager.findTileDbPath(2263, 1432, 12));
		// Column 2266 is outside both maps.
		assertNull(manager.findTileDbPath(2266, 1431, 12));
		// The same column and row at zoom 14 match nothing, because bounds are compared per zoom.
		assertNull(manager.findTileDbPath(2264, 1431, 14));
		manager.deleteMap(item(manager, "budapest"));
		// With budapest gone, base answers for the tile the two used to share.
		assertEquals(base, manager.findTileDbPath(2264, 1431, 12));

		// Two small custom areas 100 m apart share their coarse tiles: deleting one keeps those.
		manager.createCustomMap("West", new GAHGeoPoint(47.4979, 19.0402), 20);
		manager.createCustomMap("East", new GAHGeoPoint(47.4979, 19.0415), 20);
		assertTrue(await(() -> item(manager, "West").getState() == 2 && item(manager, "East").getState() == 2));
		Set<File> west = files(item(manager, "West"));
		Set<File> east = files(item(manager, "East"));
		manager.deleteMap(item(manager, "West"));
		// Each West tile must still exist exactly when East lists it too.
		for (File tile : west) {
			assertEquals(tile.getPath(), east.contains(tile), tile.exists());
		}
		// removeAll returns true only when the maps shared at least one tile, and what is left
		// proves West also had tiles of its own, so both the kept case and the deleted case were
		// exercised.
		assertTrue(west.removeAll(east) && !west.isEmpty());
	}

	private static DownloadItem item(MapManager manager, String name) {
		for (DownloadItem item : manager.getMaps()) {
			if (name.equals(item.getId()) || name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Expands each inclusive bounds rectangle into the mapsDir/zoom/x/y.png paths it covers.
	 */
	private static Set<File> files(DownloadItem map) {
		Set<File> files = new HashSet<File>();
		for (TileBounds b : map.getBoundsList()) {
			for (int x = b.getMinX(); x <= b.getMaxX(); x++) {
				for (int y = b.getMinY(); y <= b.getMaxY(); y++) {
					files.add(new File(AppSettings.mapsDir + "/" + b.getZoom() + "/" + x + "/" + y + ".png"));
				}
			}
		}
		return files;
	}
}
