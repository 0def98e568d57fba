/*
 * Fetches map tiles for one map id into a zoom/x/y folder tree, using a FIFO queue of tile
 * references. The queue is filled in one of two ways. With the center-point constructor,
 * enqueueTiles computes each zoom level's tile rectangle, stores it and queues it. With the item
 * constructor, resume() makes run() rebuild the queue from the stored rows. run() drains the
 * queue: it skips tiles already on disk, downloads the rest with retries, posts progress to the
 * map's view and reports the outcome through a Handler. stop() only sets a flag, which run()
 * checks before each tile.
 */
package app.maps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.geo.TileMath;
import app.http.HttpUtil;
import app.settings.AppSettings;

/**
 * Stores tiles as mapsDir/z/x/y.png for zoom 1 to maxZoom, and keeps each level's bounds in the
 * bounds table so a later run can rebuild the queue.
 */
public class TileDownloader implements OfflineTask {

	/**
	 * Read once when the object is built. enqueueTiles covers every zoom from 1 up to this value.
	 */
	private final int maxZoom = AppSettings.maxZoom;
	private final String tileServers[] = new String[] {
		"https://a.tile.openstreetmap.org",
		"https://b.tile.openstreetmap.org",
		"https://c.tile.openstreetmap.org"
	};
	/**
	 * Number of queue entries taken so far, skipped existing tiles included. It is updated only
	 * after a successful download.
	 */
	private int progress;
	private String baseDir;
	private Map<String, View> views;
	private volatile boolean stopped;
	/**
	 * Chooses whether run() first reloads the queue from the bounds table.
	 */
	private boolean resuming;
	private String mapId;
	private List<TileRef> queue;
	private Handler handler;
	private TileDownloadListener listener;
	private SQLiteDatabase db;
	/**
	 * Set only by the center-point constructor. enqueueTiles dereferences it, so it needs that
	 * constructor.
	 */
	private GAHGeoPoint center;
	private double radius;
	
	private class TileRef {
		public int zoom;
		public long x;
		public long y;
		
		public TileRef(int zoom, long x, long y) {
			this.zoom = zoom;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Both callbacks are posted through the Handler, so they run on the thread that built the
	 * downloader.
	 */
	public interface TileDownloadListener {
		
		void onComplete();
		void onFailure();

	}

	// takes the map id from the item; tiles come from the stored bounds when resumed
	public TileDownloader(DownloadItem item, GuideAtHandApplication app,
			Map<String, View> views, SQLiteDatabase db, TileDownloadListener listener) {
		queue = new ArrayList<TileDownloader.TileRef>();
		mapId = item.getId();
		this.listener = listener;
		baseDir = AppSettings.mapsDir;
		this.views = views;
		this.db = db;
		handler = new Handler();
	}
	
	// covers the area around a center point
	public TileDownloader(String mapId, GAHGeoPoint center, int radiusMeters, GuideAtHandApplication app, Map<String, View> views, SQLiteDatabase db, TileDownloadListener listener) {
		queue = new ArrayList<TileDownloader.TileRef>();
		this.mapId = mapId;
		this.listener = listener;
		this.center = center;
		// E.g. 10 m gives a radius of about 22.16.
		this.radius = (double)radiusMeters * 2.21625816167022;
		baseDir = AppSettings.mapsDir;
		this.views = views;
		this.db = db;
		handler = new Handler();
	}

	// tries up to 4 times, each time on a randomly chosen tile server
	private void downloadTile(int z, long x, long y, File f) throws Exception {
		HttpUtil dl = GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);
		boolean success = false;
		for(int s = 0; s < 4; ++s) {
			// The random value is 0 to 8 and each server gets three of those values, so all three
			// servers are equally likely. Each try picks again, so the same server can repeat.
			int serverIndex = (int)(Math.random() * 9) % tileServers.length;		
			String url = tileServers[serverIndex] + "/" + z + "/" + x + "/" + y + ".png";
			Log.i("tile_download", url + " -> " + f);
			try {
				dl.download(url, f, null);
				success = true;
			} catch (Exception e) {
				Log.e(TileDownloader.class.getName(), "Cannot download tile!", e);
			} 
			if(success)
				break;
		}
		// After four failed tries this exception ends run() through its catch, which posts
		// onFailure.
		if(!success)
			throw new Exception("Cannot download tile (4 trys) to " + f.getAbsolutePath() + "!");
	}
	
	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public void stop() {
		stopped = true;		
	}

	// stores the tile bounds of every zoom level and queues their tiles
	public void enqueueTiles()  {
		// Clears a prior resume() call so that run() uses only the queue built here and does not
		// also reload the stored rows.
		resuming = false;
		for(int z = 1; z <= maxZoom; ++z) {
			long centerPixelX = TileMath.longitudeToTileX(center.getLongitude(), z);
			long centerPixelY = TileMath.latitudeToTileY(center.getLatitude(), z);
			long off = TileMath.unscaleCoordinate((long)radius, z);
			// Dividing by 256 turns pixel positions into tile indexes, e.g. centerPixelX 1000 and off 300
			// give startx 2 and endx 5.
			long startx = (centerPixelX - off) / 256;
			long endx = (centerPixelX + off) / 256;
			long starty = (centerPixelY - off) / 256;
			long endy = (centerPixelY + off) / 256;
			ContentValues values = new ContentValues();
			values.put("id", mapId);
			values.put("zoom", z);
			values.put("minx", startx);
			values.put("maxx", endx);
			values.put("miny", starty);
			values.put("maxy", endy);
			// Adds one row per zoom level on each call. Calling this twice for one id stores
			// duplicate rows, and a later resume then queues those tiles twice, though the second
			// copies are skipped once the files exist.
			db.insert("bounds", "", values);
			// The ranges are inclusive, e.g. startx 2 and endx 5 queue columns 2, 3, 4 and 5.
			for(long x = startx; x <= endx; ++x) {
				for(long y = starty; y <= endy; ++y) {
					queue.add(new TileRef(z, x, y));
				}
			}			
		}
	}
	
	/**
	 * Only sets the flag. The queue is filled from the bounds table when run() starts.
	 */
	public void resume() {
		resuming = true;
	}

	@Override
	public void run() {
		if(resuming) {
			// Reads this map's stored rows. Columns 1 to 5 must be zoom, minx, maxx, miny and maxy
			// in table order.
			Cursor cursor = db.query("bounds", null, "id = ?", new String[] { mapId }, null, null, null);
			while(cursor.moveToNext()) {
				int z = cursor.getInt(1);
				long startx = cursor.getLong(2);
				long endx = cursor.getLong(3);
				long starty = cursor.getLong(4);
				long endy = cursor.getLong(5);
				for(long x = startx; x <= endx; ++x) {
					for(long y = starty; y <= endy; ++y) {
						queue.add(new TileRef(z, x, y));
					}
				}
			}
			cursor.close();
		}
		// The total includes tiles already on disk, so those count toward the bar without a
		// download.
		final int total = queue.size();
		try {
			while(!queue.isEmpty()) {
				// Checked only between tiles, so a tile already downloading finishes first. The
				// thrown exception reaches the catch, where the stopped flag suppresses onFailure.
				if(stopped)
					throw new Exception("Manual stop!");
				// Removing from the front keeps insertion order, so enqueueTiles' tiles are
				// fetched zoom by zoom, starting at zoom 1.
				TileRef tile = queue.get(0);
				queue.remove(0);		
				File tileImage = new File(baseDir + "/" + tile.zoom + "/" + tile.x + "/" + tile.y + ".png");
				if(tileImage.exists())
					continue;
				new File(baseDir + "/" + tile.zoom + "/" + tile.x).mkdirs();
				downloadTile(tile.zoom, tile.x, tile.y, tileImage);
				
				// For example, with a total of 10 and 3 entries left, progress is 7.
				progress = total - queue.size();
				final View view = views.get(mapId);
				if(view != null) {
					handler.post(new Runnable() {
						public void run() {
							ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.maps_panel_list_item_progressbar);
							progressBar.setMax(total);
							// Reads the queue size when the runnable runs, which can be later than
							// the count computed above.
							progressBar.setProgress(total - queue.size());
							progress = total - queue.size();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			handler.post(new Runnable() {
				public void run() {
					if(!stopped && listener != null) {
						listener.onFailure();
					}
				}
			});
			return;
		}
		// Reached only once the queue is empty, including when it started empty.
		handler.post(new Runnable() {
			public void run() {
				if(listener != null)
					listener.onComplete();
			}
		});
	}

}
