/*
 * Builds a small SQLite interior map file in a temporary folder and checks how InteriorTileSource
 * picks, steps through and reads its layers. Each test writes its layer rows through map(), which
 * also adds two translations and two tiles per layer, then asserts the active layer's id, its
 * names and a tile pixel's colour. Layer 3's tiles are red and every other layer's are blue, so
 * the colour read back shows whose tiles were served.
 */
package hu.miraria.guideathand.map_module.interior_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interior map file's layer rules: floor order, default floor, names, one tile set per floor. */
@RunWith(RobolectricTestRunner.class)
public class InteriorTileSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void floorsGoInOrderFromTheDefaultAndStopAtTheEnds() throws Exception {
		// Floors by orderNumber: 7 (basement), 3 (ground, the default), 5 (first, no translation).
		InteriorTileSource source = new InteriorTileSource(map(new int[][] { { 3, 30, 1, 2 }, { 5, 50, 0, 3 }, { 7, 70, 0, 1 } }));

		// Of the rows {3,30,1,2}, {5,50,0,3} and {7,70,0,1}, the one flagged defaultLayer 1 (id 3)
		// is active first, not id 7, which has the lowest orderNumber.
		assertEquals(3, source.getActLayer().layerId);
		assertEquals("Ground", source.getActLayer().names.get("en"));
		assertEquals(Color.RED, source.getTile(0, 0, 1).getPixel(10, 10));
		// Stepping up follows orderNumber, 2 to 3, so layer 3 leads to layer 5.
		source.nextLayer();
		assertEquals(5, source.getActLayer().layerId);
		// Name id 50 has no translation row, so the names map is empty rather than absent.
		assertTrue(source.getActLayer().names.isEmpty());
		assertEquals(Color.BLUE, source.getTile(0, 0, 1).getPixel(10, 10));
		// Layer 5 has the highest orderNumber (3), so a further step up keeps it.
		source.nextLayer();
		assertEquals(5, source.getActLayer().layerId);
		// Three steps down go 5, then 3, then 7, and the third stays on 7, the lowest orderNumber
		// (1).
		source.previousLayer();
		source.previousLayer();
		source.previousLayer();
		assertEquals(7, source.getActLayer().layerId);
		source.selectLayerById(5);
		assertEquals(5, source.getActLayer().layerId);
		// No layer has id 99, so the selection stays on layer 5.
		source.selectLayerById(99);
		assertEquals(5, source.getActLayer().layerId);
		// Tiles exist at zoom 1 and 2, giving a depth of 2; the only zoom-2 tile sits at x 1.
		assertEquals(2, source.getZoomDepth());
		assertEquals(1, source.getMaxX(2));
	}

	@Test
	public void aFileWithOneFloorAndNoDefaultShowsThatFloor() throws Exception {
		// The single layer is active even though its defaultLayer flag is 0.
		InteriorTileSource source = new InteriorTileSource(map(new int[][] { { 3, 30, 0, 1 } }));

		assertEquals(3, source.getActLayer().layerId);
		// With one layer, neither step has anywhere to go, so layer 3's red tile is still read.
		source.nextLayer();
		source.previousLayer();
		assertEquals(Color.RED, source.getTile(0, 0, 1).getPixel(10, 10));
	}

	/** An interior map file: layers {id, name_id, defaultLayer, orderNumber}; floor 3 red, others blue, zoom 1 and 2. */
	private String map(int[][] layers) throws Exception {
		// The rule gives each test its own folder, so the fixed name "1.db" never meets another
		// test's file.
		File file = new File(folder.getRoot(), "1.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE im_layers (id INTEGER, name_id INTEGER, defaultLayer INTEGER, orderNumber INTEGER)");
		db.execSQL("CREATE TABLE im_translations (id INTEGER, lang VARCHAR, value VARCHAR)");
		db.execSQL("CREATE TABLE im_tiles (x INTEGER, y INTEGER, zoom INTEGER, layer_id INTEGER, data BLOB)");
		// Only name ids 30 and 70 get a translation, both English; 50 is left without one.
		db.execSQL("INSERT INTO im_translations VALUES (30, 'en', 'Ground'), (70, 'en', 'Basement')");
		for (int[] layer : layers) {
			db.execSQL("INSERT INTO im_layers VALUES (?, ?, ?, ?)", new Object[] { layer[0], layer[1], layer[2], layer[3] });
			// Each layer gets the tile x 0, y 0 at zoom 1 and x 1, y 1 at zoom 2.
			for (int[] tile : new int[][] { { 0, 0, 1 }, { 1, 1, 2 } }) {
				ContentValues values = new ContentValues();
				values.put("x", tile[0]);
				values.put("y", tile[1]);
				values.put("zoom", tile[2]);
				values.put("layer_id", layer[0]);
				// The colour depends on the layer id alone, not on its order or default flag.
				values.put("data", png(layer[0] == 3 ? Color.RED : Color.BLUE));
				db.insert("im_tiles", null, values);
			}
		}
		// The file is closed before its path is handed to InteriorTileSource.
		db.close();
		return file.getPath();
	}

	/**
	 * One solid colour over all 256 by 256 pixels, so any pixel read, such as 10, 10, carries it.
	 */
	private static byte[] png(int color) {
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(color);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}
}
