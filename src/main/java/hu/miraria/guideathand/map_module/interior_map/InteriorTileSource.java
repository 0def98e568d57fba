/*
 * Reads an interior map from a read-only SQLite file. The constructor loads the ordered layers and
 * their translated names, and tiles are then served from im_tiles for the selected layer. Tile
 * blobs are cached by x, y and zoom only, so every layer change clears the cache to keep another
 * layer's tiles from being returned. getTile returns a 256×256 bitmap, white where no tile is
 * stored, or null if reading fails; the max and zoom queries span all layers.
 */
package hu.miraria.guideathand.map_module.interior_map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.ui.BitmapUtil;

import map.tiles.TileSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteriorTileSource extends TileSource {

	/**
	 * One im_layers row: nameId keys the translations, names maps a language code to text, and
	 * layerId is the row id used in tile queries and POI keys.
	 */
	public class InteriorLayerInfo {

		public int nameId;
		public Map<String, String> names = new HashMap<>();
		public int layerId;

		public InteriorLayerInfo(int nameId, int id) {
			this.nameId = nameId;
			this.layerId = id;
		}

	}

	/**
	 * Index into layers, not a layer id.
	 */
	private int currentLayer = 0;


	private List<InteriorLayerInfo> layers = new ArrayList<>();

	public InteriorTileSource(String filePath) {
		super(filePath);

		database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);

		// Layers come in orderNumber order; currentLayer becomes the index of the last row flagged
		// default, and stays 0 (the first layer) if none is.
		Cursor c = database.rawQuery("select name_id, defaultLayer, id from im_layers order by orderNumber", new String[0]);
		int i = 0;
		while (c.moveToNext()) {
			layers.add(new InteriorLayerInfo(c.getInt(0), c.getInt(2)));
			if (c.getInt(1) == 1) {
				currentLayer = i;
			}
			i++;
		}

		c.close();

		// Translations are grouped by id into one language-to-text map each; a repeated id and
		// language keeps the last value.
		c = database.rawQuery("select id, lang, value from im_translations", new String[0]);
		Map<Integer, Map<String, String>> strings = new HashMap<>();
		while (c.moveToNext()) {
			int id = c.getInt(0);
			Map<String, String> map = strings.get(id);
			if (map == null) {
				map = new HashMap<>();
				strings.put(id, map);
			}
			map.put(c.getString(1), c.getString(2));
		}

		c.close();

		for (InteriorLayerInfo layerInfo : layers) {
			// A layer whose nameId has no translations keeps its empty names.
			if (strings.containsKey(layerInfo.nameId)) {
				layerInfo.names = strings.get(layerInfo.nameId);
			}
		}

	}

	private Bitmap readTileBitmap(long x, long y, int zoom) {
		// The key has no layer, e.g. 3_5_2, which is why each layer change clears the cache.
		String key = x + "_" + y + "_" + zoom;
		byte[] bytes = cache.get(key);
		if (bytes != null) {
			// Only the raw blob is cached; each hit decodes a new bitmap.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		String[] selectionArgs = new String[]{
				Long.toString(x),
				Long.toString(y),
				Long.toString(zoom),
				Long.toString(getActLayer().layerId)
		};
		Cursor cursor = database.rawQuery(SQL_SELECT_TILE, selectionArgs);

		byte[] data = null;
		if (cursor.moveToFirst()) {
			data = cursor.getBlob(0);
			// Only found tiles are cached; a miss is queried again next time.
			cache.put(key, data);
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		if (data == null) {
			return null;
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private SQLiteDatabase database;

	private static final String SQL_SELECT_TILE = "SELECT data FROM im_tiles " +
			"WHERE x=? AND y=? AND zoom=? AND layer_id=?";

	@Override
	public void close() {
		if (database != null) {
			database.close();
		}
	}

	@Override
	public int getMaxX(int zoom) {
		int result = super.getMaxX(zoom);

		// Highest x stored at this zoom across all layers.
		Cursor c = database.rawQuery("select max(x) from im_tiles where zoom=?",
				new String[]{Integer.toString(zoom)});

		if (c.moveToFirst()) {
			result = c.getInt(0);
		}

		if (!c.isClosed()) {
			c.close();
		}
		return result;
	}

	@Override
	public int getMaxY(int zoom) {
		int result = super.getMaxY(zoom);
		Cursor c = database.rawQuery("select max(y) from im_tiles where zoom=?",
				new String[]{Integer.toString(zoom)});

		if (c.moveToFirst()) {
			result = c.getInt(0);
		}

		if (!c.isClosed()) {
			c.close();
		}
		return result;
	}

	@Override
	public int getZoomDepth() {
		int result = super.getZoomDepth();
		Cursor c = database.rawQuery("select max(zoom) from im_tiles", new String[0]);

		if (c.moveToFirst()) {
			result = c.getInt(0);
		}

		if (!c.isClosed()) {
			c.close();
		}
		return result;
	}

	@Override
	public Bitmap getTile(long x, long y, int zoom) {
		try {
			// Always a new RGB_565 image; the decoded tile is drawn into it and then recycled.
			Bitmap bitmap = Bitmap.createBitmap(256, 256,
					Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bitmap);

			Bitmap tile = readTileBitmap(x, y, zoom);

			if (tile == null) {
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.WHITE);
				c.drawRect(0, 0, 256, 256, p);
			} else {
				c.drawBitmap(tile, 0, 0, paint);
				BitmapUtil.recycleBitmap(tile);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void previousLayer() {
		currentLayer--;
		// Clamped at the first layer; the cache is cleared even when the layer did not change.
		if (currentLayer < 0) {
			currentLayer = 0;
		}
		cache.clear();
	}

	public InteriorLayerInfo getActLayer() {
		return layers.get(currentLayer);
	}

	public void nextLayer() {
		currentLayer++;
		// Clamped at the last layer.
		if (currentLayer > layers.size() - 1) {
			currentLayer = layers.size() - 1;
		}
		cache.clear();
	}

	public void selectLayerById(int layerId) {
		// Scans the whole list, so with repeated ids the last match wins; an unknown id keeps the
		// current layer.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).layerId == layerId) {
				currentLayer = i;
			}
		}
		cache.clear();
	}
}
