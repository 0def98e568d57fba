/*
 * Keeps the catalogue of offline maps in the SQLite file maps.db (tables maps, map_names and
 * bounds), builds the map panel rows from it and runs downloads on a single background worker.
 * Each maps row has a state: 3 offered, 0 downloading, 1 paused, 2 downloaded; the panel, the
 * delete path and startup all branch on it. startDownload, resumeDownload and createCustomMap each
 * write the row, queue a task in downloadTasks, record it in downloadsByMapId and start the
 * worker; the task callbacks then write the final state. The download and delete paths reset the
 * cached list maps to null, so getMaps reloads from the database.
 */
package app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.geo.MapController;
import app.geo.TileMath;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.ui.BitmapCache;
import app.ui.ResourceDecryptor;
import app.ui.ViewUtils;
import localization.LocalizedStrings;

public class MapManager implements CacheClearable
{
	private GuideAtHandApplication app;

	private SQLiteDatabase db;

	/**
	 * Queue of OfflineTask objects for the worker, first in first out, because the worker always
	 * removes index 0. Tasks are added without the manager lock and removed under it.
	 */
	private List downloadTasks = Collections.synchronizedList(new ArrayList());
	/**
	 * Non-null while a worker runs. startWorker and the worker set and clear it under the
	 * manager's lock, so at most one worker exists at a time.
	 */
	private Thread workerThread = null;

	/**
	 * Map id to panel row view. The same Map object is handed to each downloader, so
	 * clearPanelViews empties what they were given.
	 */
	private Map panelViews = new HashMap();

	/**
	 * Screen to notify. It may be null and is checked before each call; when it is also a Context,
	 * failure dialogs are shown on it.
	 */
	private MapEventListener listener = null;

	/**
	 * Map id to its running download task. pauseMap reads progress from it and stops the task; the
	 * task callbacks remove entries.
	 */
	private Map downloadsByMapId = new HashMap();

	/**
	 * Cached result of getMaps; null means it must be rebuilt.
	 */
	private List<DownloadItem> maps;

	public MapManager(GuideAtHandApplication app)
	{
		super();

		this.app = app;

		db = SQLiteDatabase.openDatabase(AppSettings.resolveFile("/maps.db"),
				null, SQLiteDatabase.OPEN_READWRITE);

		try
		{
			// ADD COLUMN appends after the existing columns, so the positional indices 0 to 7 read
			// in getMaps and removeStaleMaps still mean id, name, state, icon, size, url, tile_set
			// and progress.
			db.execSQL("ALTER TABLE maps ADD COLUMN file VARCHAR(255) NULL");
		}
		catch (Exception e)
		{
			// column already exists
		}

		try
		{
			// syncMapIndex runs here only when this ALTER succeeds, on the first start after
			// map_date is added. If the column already exists, the exception skips the sync.
			db.execSQL("alter table maps add column map_date int default 0;");
			syncMapIndex();
		} catch (Exception e) {
			// column already exists
		}

		// Rows still in state 0 are downloads from an earlier run, and downloadTasks starts empty,
		// so they are marked paused (1) and the panel offers resume.
		ContentValues values = new ContentValues();
		values.put("state", 1);
		db.update("maps", values, "state = ?",
				new String[]
				{ String.valueOf(0) });
	}

	static MapEventListener getListener(MapManager manager)
	{
		return manager.listener;
	}

	private void applyHeaderStyle(View view)
	{
		// A parsed color of 0 leaves the view's color unchanged.
		Map colors = GuideAtHandApplication.getInstance().getSettings().values;
		int color;
		color = ViewUtils.parseColorOrZero(colors, "assetsPoiListCategoryBackgroundColor");
		if (color != 0)
			view.findViewById(R.id.maps_panel_list_header).setBackgroundColor(color);
		color = ViewUtils.parseColorOrZero(colors, "assetsPoiListCategoryTextColor");
		if (color != 0)
			((TextView) view.findViewById(R.id.maps_panel_list_header_title)).setTextColor(color);
	}

	private void applyItemStyle(View view)
	{
		Map colors = GuideAtHandApplication.getInstance().getSettings().values;
		int color;
		// For set id 252 the two keys swap roles: the row background uses customBackgroundColor
		// and the text customTitleColor. For every other set it is the reverse.
		color = ViewUtils.parseColorOrZero(colors, "252".equals(AppSettings.setId) ? "customBackgroundColor" : "customTitleColor");
		if (color != 0)
			view.findViewById(R.id.maps_panel_list_item).setBackgroundColor(color);
		color = ViewUtils.parseColorOrZero(colors, "252".equals(AppSettings.setId) ? "customTitleColor" : "customBackgroundColor");
		if (color != 0)
		{
			((TextView) view.findViewById(R.id.maps_panel_list_item_title)).setTextColor(color);
			((TextView) view.findViewById(R.id.maps_panel_list_item_size)).setTextColor(color);
			// The row's buttons and icon are tinted with the same color as the text.
			ViewUtils.tintBackground(view.findViewById(R.id.map_download_view), color);
			ViewUtils.tintBackground(view.findViewById(R.id.map_download_del), color);
			ViewUtils.tintBackground(view.findViewById(R.id.map_pause_del), color);
			ViewUtils.tintBackground(view.findViewById(R.id.map_pause_start), color);
			ViewUtils.tintBackground(view.findViewById(R.id.maps_progress_del), color);
			ViewUtils.tintBackground(view.findViewById(R.id.maps_progress_pause), color);
			ViewUtils.tintBackground(view.findViewById(R.id.maps_panel_list_item_icon), color);
		}
	}

	private synchronized void startWorker()
	{
		// While a worker exists, newly queued tasks are picked up by it.
		if (workerThread != null)
			return;

		workerThread = new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					OfflineTask task;
					// The empty check and clearing workerThread share the lock with startWorker.
					// So a task added just after the worker decided to exit still gets a new
					// worker from the following startWorker call.
					synchronized (MapManager.this)
					{
						if (downloadTasks.isEmpty())
						{
							workerThread = null;
							return;
						}
						task = (OfflineTask) downloadTasks.remove(0);
					}
					// Tasks run outside the lock, one after another, so one long download delays
					// all the tasks queued behind it.
					task.run();
				}
			}
		});
		workerThread.start();
	}

	/**
	 * True when a map not in state 3 has a bounds rectangle at this zoom that contains (x, y),
	 * edges included. Example: bounds at zoom 12 with x 100..103 and y 40..41 cover (12, 103, 41)
	 * but not (13, 103, 41). Maps that are downloading or paused also count.
	 */
	private boolean isTileCovered(int zoom, int x, int y)
	{
		for (DownloadItem item : getMaps())
		{
			if (item.getState() == 3)
				continue;

			for (TileBounds bounds : item.getBoundsList())
			{
				if (bounds.getZoom() == zoom
						&& bounds.getMinX() <= x && x <= bounds.getMaxX()
						&& bounds.getMinY() <= y && y <= bounds.getMaxY())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rows whose id is no longer in the index are removed from maps, map_names and bounds.
	 * Downloaded ones (state 2) have their files deleted first. An index entry without an id is
	 * logged and skipped.
	 */
	private void removeStaleMaps(JSONArray jsonMaps)
	{
		Cursor cursor = db.query("maps", null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			String id = cursor.getString(0);
			boolean found = false;
			// Each row scans the whole index, so the cost grows with rows times index entries.
			for (int i = 0; i < jsonMaps.length(); i++)
				try
				{
					if (id.equals(jsonMaps.getJSONObject(i).getString("id")))
					{
						found = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			if (!found)
			{
				if (2 == cursor.getInt(2))
				{
					DownloadItem item = new DownloadItem(cursor.getString(0), getLocalizedMapName(cursor.getString(0), cursor.getString(1)), cursor.getInt(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getInt(7));
					deleteMap(item);
				}
				try
				{
					// The three deletes share one try, so a failure skips the remaining tables for
					// that id and is only logged.
					db.delete("maps", "id = ?", new String[] { id });
					db.delete("map_names", "id = ?", new String[] { id });
					db.delete("bounds", "id = ?", new String[] { id });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();
	}

	private void addCustomSizeItems(Activity activity, LinearLayout container, MapController mapController)
	{
		// sizes and texts are paired by index, and each size is passed as the side argument of
		// createCustomMap.
		int[] sizes = new int[] { 500, 1000, 1500, 2000, 2500 };
		String[] texts = new String[] { "1 x 1 km", "2 x 2 km", "3 x 3 km", "4 x 4 km", "5 x 5 km" };
		View view = null;
		for (int i = 0; i < sizes.length; i++)
		{
			view = activity.getLayoutInflater().inflate(R.layout.maps_panel_list_item, null);
			applyItemStyle(view);
			container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			view.findViewById(R.id.maps_panel_list_item_download).setVisibility(View.VISIBLE);
			view.findViewById(R.id.maps_panel_list_item_progressbar).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.maps_panel_list_item_title)).setText(texts[i]);
			view.findViewById(R.id.maps_panel_list_item_size).setVisibility(View.GONE);

			int size = sizes[i];
			view.findViewById(R.id.maps_panel_list_item_download).setOnClickListener(new CustomMapPopupOpener(this, activity, mapController, size));
		}

		// Hides only the separator of the last custom row. The arrays are not empty, so view is
		// set by the time this runs.
		view.findViewById(R.id.maps_panel_list_item_gray_line).setVisibility(View.GONE);
	}

	/**
	 * Looks up map_names for this id and the current language of LocalizedStrings; with no such
	 * row, the name stored in maps is returned.
	 */
	private String getLocalizedMapName(String id, String fallbackName)
	{
		String name = fallbackName;

		final LocalizedStrings strings = GuideAtHandApplication.getInstance()
				.getRegistrableSingleton(LocalizedStrings.class);

		Cursor cursor = db.query("map_names", new String[]
				{ "name" }, "id = ? and lang = ?",
				new String[]
					{ id, strings.getLanguage() }, null, null, null);
		if (cursor.moveToNext())
			name = cursor.getString(0);
		cursor.close();

		return name;
	}

	/**
	 * Marks the row paused (state 1). If a task is running for the id, its progress is saved and
	 * the task is stopped; without one only the state changes and the stored progress stays.
	 */
	private void pauseMap(String id)
	{
		ContentValues values = new ContentValues();
		values.put("state", 1);

		OfflineTask task = (OfflineTask) downloadsByMapId.get(id);

		if (task != null)
		{
			values.put("progress", task.getProgress());
			task.stop();
		}

		db.update("maps", values, "id = ?",
				new String[]
				{ id });

		maps = null;
	}

	/**
	 * Returns the ids of maps.gh entries whose objectsets list contains the current set id. An id
	 * is added once per matching set entry, and on any error the ids found so far are returned.
	 */
	private List<String> loadMapIdsForObjectSet()
	{
		List<String> ids = new ArrayList<String>();
		try
		{
			JSONObject json = new JSONObject(
					ResourceDecryptor.decryptToString(new FileInputStream(AppSettings
							.resolveFile("maps.gh"))));
			JSONArray array = json.getJSONArray("maps");
			for (int i = 0; i < array.length(); i++) {
				JSONObject map = array.getJSONObject(i);
				JSONArray sets = map.getJSONArray("objectsets");
				for (int j = 0; j < sets.length(); j++)
					if (sets.optString(j, "").equals(AppSettings.setId))
						ids.add(map.getString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	public void startDownload(final DownloadItem item)
	{
		// State 0 is written before the task is queued, so a panel built now shows the row as
		// downloading.
		ContentValues values = new ContentValues();
		values.put("state", 0);
		db.update("maps", values, "id = ?",
				new String[]
				{ item.getId() });

		SourceDownloader downloadTask = new SourceDownloader(item, app, panelViews,
				new TileDownloader.TileDownloadListener()
				{
					public void onComplete()
					{
						ContentValues values = new ContentValues();
						values.put("state", 2);
						// Only URLs ending in db record a file, and findTileDbPath serves tiles
						// from that downloaded database.
						if (item.getUrl().endsWith("db"))
						{
							values.put("file", AppSettings.mapsDir + "/" + item.getId() + ".db");
						}

						db.update("maps", values, "id = ?",
								new String[]
								{ item.getId() });
						maps = null;
						downloadsByMapId.remove(item.getId());

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}
					}

					public void onFailure()
					{
						// A failed source download is rolled back through deleteMap, whereas
						// failed tile downloads are paused.
						deleteMap(item);

						maps = null;
						downloadsByMapId.remove(item.getId());

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}

						// The dialog shows on the listening screen; with none, nothing is shown.
						if (listener instanceof Context)
						new AlertDialog.Builder((Context) listener)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage("Download error ...")
								.setPositiveButton("OK", null).show();
					}
				});

		// The task joins the queue before startWorker runs, and the worker exits only on an empty
		// queue. So either the running worker or the one started below runs it.
		downloadTasks.add(downloadTask);

		downloadsByMapId.put(item.getId(), downloadTask);

		maps = null;

		startWorker();

		if (listener != null)
			listener.onFinish();
	}

	/**
	 * Starts every listed map with this id; nothing happens when no map matches.
	 */
	public void startDownloadById(String mapId)
	{
		for (DownloadItem item : getMaps())
		{
			if (item.getId().equals(mapId))
			{
				startDownload(item);
			}
		}
	}

	public void createCustomMap(final String title, final GAHGeoPoint center, final int side)
	{
		ContentValues values = new ContentValues();
		// Custom maps get a random UUID as id, so they do not clash with index ids. tile_set 1
		// makes them resume through resumeDownload and lose their row when deleted.
		final String mapId = UUID.randomUUID().toString();
		values.put("id", mapId);
		values.put("name", title);
		values.put("icon", "map");
		values.put("size", 0);
		values.put("state", 0);
		values.put("tile_set", 1);
		db.insert("maps", "", values);

		TileDownloader downloadTask = new TileDownloader(mapId, center,
				side, app, panelViews, db,
				new TileDownloader.TileDownloadListener()
				{
					public void onComplete()
					{
						ContentValues values = new ContentValues();
						values.put("state", 2);
						db.update("maps", values, "id = ?",
								new String[]
								{ mapId });
						maps = null;
						downloadsByMapId.remove(mapId);

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}
					}

					public void onFailure()
					{
						pauseMap(mapId);

						maps = null;
						downloadsByMapId.remove(mapId);

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}

						if (listener instanceof Context)
						new AlertDialog.Builder((Context) listener)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage("Hiba történt a térkép darabok letöltése közben!")
								.setPositiveButton("OK", null).show();
					}
				});
		// The tiles are queued on the calling thread before the task enters the worker queue.
		downloadTask.enqueueTiles();
		downloadsByMapId.put(mapId, downloadTask);
		downloadTasks.add(downloadTask);
		maps = null;
		startWorker();

		if (listener != null)
			listener.onFinish();
	}

	/**
	 * Returns the file of a map whose bounds at this zoom contain tile (x, y), preferring the
	 * largest map_date and ignoring maps without a file. Example: if maps with map_date 5 and 7
	 * both cover the tile, the file of the one with 7 is returned. Returns null when no map
	 * matches or the query throws.
	 */
	public String findTileDbPath(long x, long y, int zoom)
	{
		try
		{
			Cursor cursor = db.rawQuery(
				 "select file from maps m, bounds b" +
				 " where m.id=b.id and zoom = ? and minx <= ? and maxx >= ? and miny <= ? and maxy >= ?" +
				 " and file IS NOT NULL order by map_date DESC LIMIT 1",
						new String[]
				{ Integer.toString(zoom), Long.toString(x), Long.toString(x), Long.toString(y), Long.toString(y) });

			String path = null;
			if (cursor.moveToFirst())
				path = cursor.getString(0);

			cursor.close();

			Log.i(MapManager.class.getSimpleName(), "TileDB path for " + x + " - " + y + " - " + zoom + ": " + path);

			return path;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one DownloadItem per maps row, ordered by state (0 first, 3 last), each with its
	 * bounds rows attached. During the build maps holds an empty list; at the end it is replaced
	 * by the built list unless it was reset to null meanwhile, in which case the list is returned
	 * but not cached.
	 */
	public List<DownloadItem> getMaps()
	{
		if (maps != null)
			return maps;

		maps = new ArrayList();
		List items = new ArrayList();

		Cursor cursor = db.query("maps", null, null, null, null, null, "state ASC");

		while (cursor.moveToNext())
		{
			DownloadItem item = new DownloadItem();

			item.setId(cursor.getString(0));
			item.setName(getLocalizedMapName(cursor.getString(0), cursor.getString(1)));
			item.setState(cursor.getInt(2));
			item.setIcon(cursor.getString(3));
			item.setSize(cursor.getInt(4));
			item.setUrl(cursor.getString(5));
			item.setTileSet(cursor.getInt(6) == 1);
			item.setProgress(cursor.getInt(7));

			// One extra query per map. Bounds columns are read by position: 1 zoom, 2 minx, 3
			// maxx, 4 miny, 5 maxy.
			Cursor boundsCursor = db.query("bounds", null, "id = ?",
					new String[]
					{ item.getId() }, null, null, null);
			while (boundsCursor.moveToNext())
			{
				TileBounds bounds = new TileBounds();
				bounds.setZoom(boundsCursor.getInt(1));
				bounds.setMinX(boundsCursor.getInt(2));
				bounds.setMaxX(boundsCursor.getInt(3));
				bounds.setMinY(boundsCursor.getInt(4));
				bounds.setMaxY(boundsCursor.getInt(5));
				item.getBoundsList().add(bounds);
			}
			boundsCursor.close();
			items.add(item);
		}
		cursor.close();
		if (maps != null)
			maps = items;
		return items;
	}

	/**
	 * A later registration for the same id replaces the earlier view.
	 */
	public void registerPanelView(String mapId, View view)
	{
		panelViews.put(mapId, view);
	}

	public void clearPanelViews()
	{
		panelViews.clear();
	}

	public void setListener(MapEventListener listener)
	{
		this.listener = listener;
	}

	protected void pauseDownload(DownloadItem item)
	{
		pauseMap(item.getId());
	}

	/**
	 * Items that are not tile sets start over through startDownload; tile sets resume the tile
	 * download.
	 */
	protected void startOrResume(DownloadItem item)
	{
		if (!item.isTileSet())
			startDownload(item);
		else
			resumeDownload(item);
	}

	/**
	 * Replaces the base bounds from bounds.json, looked for first in the maps directory and then
	 * in the content directory. Old rows under base and base_<set id> are removed and the new ones
	 * are stored under base_<set id>. The file is deleted afterwards, so later calls return at the
	 * missing-file check, which also skips resetting maps.
	 */
	public void loadBaseBounds()
	{
		try
		{
			File boundsMaps = new File(AppSettings.mapsDir + "/bounds.json");
			if (!boundsMaps.exists())
			{
				boundsMaps = new File(AppSettings.getContentDir() + "maps/bounds.json");
			}
			if (!boundsMaps.exists())
			{
				return;
			}

			db.delete("bounds", "id = ?",
					new String[]
					{ "base" });
			db.delete("bounds", "id = ?",
					new String[]
					{ "base_" + AppSettings.setId });
			byte[] bytes = ResourceDecryptor.readAllBytes(new FileInputStream(boundsMaps));
			JSONObject json = new JSONObject(new String(bytes));

			JSONArray bounds = json.getJSONArray("bounds");
			for (int i = 0; i < bounds.length(); i++)
			{
				JSONObject bound = bounds.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("id", "base_" + AppSettings.setId);
				values.put("zoom", Integer.valueOf(bound.getInt("zoom")));
				values.put("minx", Integer.valueOf(bound.getInt("minx")));
				values.put("maxx", Integer.valueOf(bound.getInt("maxx")));
				values.put("miny", Integer.valueOf(bound.getInt("miny")));
				values.put("maxy", Integer.valueOf(bound.getInt("maxy")));
				db.insert("bounds", "", values);
			}
			boundsMaps.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		maps = null;
	}

	/**
	 * Merges maps.gh into the database. For ids already present only map_date is refreshed; new
	 * ids get their names, a maps row in state 3 and their bounds. Rows missing from the index are
	 * then removed, and any exception stops the rest of the merge and is only logged.
	 */
	public void syncMapIndex()
	{
		try
		{
			loadBaseBounds();

			String mapsFile = AppSettings.resolveFile("maps.gh");
			JSONObject json = new JSONObject(ResourceDecryptor.decryptToString(new FileInputStream(mapsFile)));
			// This local maps shadows the cached field until the try block ends; the maps = null
			// after the catch refers to the field again.
			JSONArray maps = json.getJSONArray("maps");
			for (int i = 0; i < maps.length(); i++)
			{
				JSONObject map = maps.getJSONObject(i);
				String id = map.getString("id");
				Cursor cursor = db.query("maps", new String[]
						{ "map_date" }, "id = ?",
						new String[]
						{ id }, null, null, null);
				if (cursor.moveToNext()) {
					if (cursor.getInt(0) != map.optInt("date", 0)) {
						ContentValues values = new ContentValues();
						values.put("map_date", Integer.valueOf(map.getInt("date")));
						db.update("maps", values, "id = ?",
								new String[]
								{ id });
					}
					cursor.close();
					continue;
				}

				cursor.close();

				ContentValues values = new ContentValues();
				values.put("id", map.getString("id"));

				JSONArray nameArray = map.getJSONArray("name");
				// The English name goes into maps.name as the fallback for getLocalizedMapName;
				// with no en entry it stays empty.
				String name = "";
				for (int j = 0; j < nameArray.length(); j++)
				{
					JSONObject nameObject = nameArray.getJSONObject(j);
					ContentValues nameValues = new ContentValues();
					nameValues.put("id", map.getString("id"));
					nameValues.put("lang", nameObject.getString("lang"));
					nameValues.put("name", nameObject.getString("value"));
					db.insert("map_names", "", nameValues);
					if ("en".equals(nameObject.getString("lang"))) {
						name = nameObject.getString("value");
					}
				}

				values.put("name", name);
				values.put("icon", map.getString("icon"));
				values.put("size", map.getString("size"));
				values.put("url", map.getString("url"));
				values.put("map_date", Integer.valueOf(map.optInt("date", 0)));
				values.put("state", 3);
				db.insert("maps", "", values);

				JSONArray boundsArray = map.getJSONArray("bounds");
				for (int j = 0; j < boundsArray.length(); j++)
				{
					JSONObject boundsObject = boundsArray.getJSONObject(j);
					ContentValues boundsValues = new ContentValues();
					boundsValues.put("id", map.getString("id"));
					boundsValues.put("zoom", Integer.valueOf(boundsObject.getInt("zoom")));
					boundsValues.put("minx", Integer.valueOf(boundsObject.getInt("minx")));
					boundsValues.put("maxx", Integer.valueOf(boundsObject.getInt("maxx")));
					boundsValues.put("miny", Integer.valueOf(boundsObject.getInt("miny")));
					boundsValues.put("maxy", Integer.valueOf(boundsObject.getInt("maxy")));
					db.insert("bounds", "", boundsValues);
				}
			}

			removeStaleMaps(maps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		maps = null;
	}

	/**
	 * Registers a tile database file as the base map of the current set. It clears old base rows,
	 * reads the zoom range and the per-zoom row and col extents from the tiles table, then inserts
	 * one bounds row per zoom plus a maps row in state 1 holding the file path.
	 */
	public void importBaseMap(String file)
	{
		try
		{
			db.delete("bounds", "id = ?",
					new String[]
					{ "base" });
			db.delete("maps", "id = ?",
					new String[]
					{ "base" });
			db.delete("bounds", "id = ?",
					new String[]
					{ "base_" + AppSettings.setId });
			db.delete("maps", "id = ?",
					new String[]
					{ "base_" + AppSettings.setId });

			SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(file, null,
					SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = sqliteDb.rawQuery("select min(zoom) as minz, max(zoom) as maxz from tiles", new String[0]);

			int minz = 0;
			int maxz = 0;

			if (cursor.moveToNext())
			{
				minz = cursor.getInt(0);
				maxz = cursor.getInt(1);
			}

			cursor.close();

			// One bounds row per zoom from minz to maxz, with row stored as y and col as x.
			// Example: tiles at zoom 12 with rows 40..41 and cols 100..103 give miny 40, maxy 41,
			// minx 100, maxx 103.
			for (int z = minz; z <= maxz; z++)
			{
				ContentValues values = new ContentValues();
				values.put("id", "base_" + AppSettings.setId);
				values.put("zoom", z);

				cursor = sqliteDb.rawQuery("select min(row) as miny, max(row) as maxy, min(col) as minx, max(col) as maxx from tiles where zoom=?",
						new String[]
						{ Integer.toString(z) });

				if (cursor.moveToNext())
				{
					values.put("miny", Long.valueOf(cursor.getLong(0)));
					values.put("maxy", Long.valueOf(cursor.getLong(1)));
					values.put("minx", Long.valueOf(cursor.getLong(2)));
					values.put("maxx", Long.valueOf(cursor.getLong(3)));
				}

				cursor.close();
				db.insert("bounds", "", values);
			}
			sqliteDb.close();
			ContentValues values = new ContentValues();
			values.put("id", "base_" + AppSettings.setId);
			values.put("name", "Base Map " + AppSettings.setId);
			values.put("state", "1");
			values.put("file", file);
			// The file column lets findTileDbPath use this base map. map_date is not set here, so
			// the column default applies and a covering map with a larger map_date is preferred.
			db.insert("maps", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enabled items lose their row. Others go back to state 3 and lose their file and their cached
	 * zip, which is named by the URL hash. A map stored as one .db file is removed whole; otherwise its tiles
	 * are deleted one by one.
	 */
	public void deleteMap(DownloadItem item)
	{
		if (item.isTileSet())
		{
			db.delete("maps", "id = ?",
					new String[]
					{ item.getId() });
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("state", 3);
			// The deleted file no longer draws tiles (findTileDbPath).
			values.putNull("file");
			db.update("maps", values, "id = ?",
					new String[]
					{ item.getId() });

			try
			{
				String mapZipFileName = String.valueOf(item.getUrl().hashCode());
				File mapZipFile = new File(app.getSettings().downloadDir + "/" + mapZipFileName);
				if (mapZipFile.exists())
					mapZipFile.delete();
			} catch (Exception e) {
				Log.e(MapManager.class.getName(), "Cannot delete downloaded map zip!");
			}
		}

		// Reset before the tile loop so that isTileCovered reloads and no longer sees this map,
		// whose row is now gone or in state 3. Without the reset, every one of its tiles would
		// still count as covered.
		maps = null;

		File file = new File(AppSettings.mapsDir + "/" + item.getId() + ".db");
		if (file.exists())
		{
			file.delete();
			return;
		}

		// remove tile files that no other downloaded map still uses
		for (TileBounds bounds : item.getBoundsList())
			for (int x = bounds.getMinX(); x <= bounds.getMaxX(); x++)
				for (int y = bounds.getMinY(); y <= bounds.getMaxY(); y++)
				{

					// Each tile checks every map's bounds, so the cost is tiles times bounds rows.
					if (isTileCovered(bounds.getZoom(), x, y))
						continue;

					File tileFile = new File(AppSettings.mapsDir + "/" + bounds.getZoom()
							+ "/" + x + "/" + y + ".png");
					try
					{
						// File.delete returns false for a missing file instead of throwing, so
						// tiles that were never downloaded are passed over; the log line is
						// written either way.
						tileFile.delete();
						Log.i(MapManager.class.getName(), "delete tile: " + tileFile.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	}

	/**
	 * Follows the same path as createCustomMap, but builds the TileDownloader from the existing
	 * item and calls resume instead of enqueueTiles. A failure pauses the map again.
	 */
	private void resumeDownload(final DownloadItem item)
	{
		ContentValues values = new ContentValues();
		values.put("state", 0);
		db.update("maps", values, "id = ?",
				new String[]
				{ item.getId() });

		TileDownloader downloadTask = new TileDownloader(item, app, panelViews, db,
				new TileDownloader.TileDownloadListener()
				{
					public void onComplete()
					{
						ContentValues values = new ContentValues();
						values.put("state", 2);
						db.update("maps", values, "id = ?",
								new String[]
								{ item.getId() });
						maps = null;

						downloadsByMapId.remove(item.getId());

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}
					}

					public void onFailure()
					{
						pauseMap(item.getId());
						maps = null;

						downloadsByMapId.remove(item.getId());

						if (listener != null)
						{
							listener.onDownloadEnded();

							listener.onFinish();
						}

						if (listener instanceof Context)
						new AlertDialog.Builder((Context) listener)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage("Hiba történt a térkép darabok letöltése közben!")
								.setPositiveButton("OK", null).show();
					}
				});
		downloadTask.resume();

		downloadsByMapId.put(item.getId(), downloadTask);

		downloadTasks.add(downloadTask);

		maps = null;

		startWorker();

		if (listener != null)
		listener.onFinish();
	}

	/**
	 * Fills maps_panel_container. Without a license, a header and the five custom-size rows come
	 * first; then a header for other maps and one row per listed map, skipping ids that start with
	 * base. Returns the number of map rows added, not counting headers or custom rows.
	 */
	public int addMapPanelItems(Activity activity, BitmapCache bitmapCache,
			View.OnClickListener downloadListener,
			boolean onlySmallCheck, MapController mapController, boolean hasLicense)
	{
		LinearLayout container = (LinearLayout) activity
				.findViewById(R.id.maps_panel_container);

		if (!hasLicense)
		{
			View header = activity.getLayoutInflater().inflate(R.layout.maps_panel_list_header, null);
			applyHeaderStyle(header);
			container.addView(header, LinearLayout.LayoutParams.MATCH_PARENT);

			addCustomSizeItems(activity, container, mapController);
		}

		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);

		View header = activity.getLayoutInflater().inflate(R.layout.maps_panel_list_header, null);
		applyHeaderStyle(header);
		((TextView) header.findViewById(R.id.maps_panel_list_header_title)).setText(strings.getString("MapListOtherMaps2"));
		container.addView(header, LinearLayout.LayoutParams.MATCH_PARENT);

		List<String> mapIndexIds = null;
		// With the map index enabled, only maps listed for the current set are shown.
		// onlySmallCheck also lets through maps in state 2 that the set does not list. With the
		// index disabled, every map is shown.
		if (AppSettings.mapIndexEnabled)
			mapIndexIds = loadMapIdsForObjectSet();

		int count = 0;

		for (final DownloadItem item : getMaps())
		{
			if (item.getId().startsWith("base"))
				continue;

			if (mapIndexIds != null)
			{
				if (onlySmallCheck && item.getState() == 2)
					mapIndexIds.add(item.getId());

				if (!mapIndexIds.contains(item.getId()))
					continue;
			}

			View view = activity.getLayoutInflater().inflate(R.layout.maps_panel_list_item, null);
			applyItemStyle(view);

			((TextView) view.findViewById(R.id.maps_panel_list_item_title)).setText(item.getName());

			// Icons are cached by icon name and read from <icon>.gh. A file that fails to decode is
			// cached as null.
			if (!bitmapCache.contains(item.getIcon()))
			{
				Bitmap bitmap = BitmapFactory.decodeFile(AppSettings.resolveFile(item
						.getIcon() + ".gh"));
				bitmapCache.put(item.getIcon(), bitmap);
			}
			ImageView iconView = (ImageView) view.findViewById(R.id.maps_panel_list_item_icon);
			iconView.setImageBitmap(bitmapCache.get(item.getIcon()));

			// Each state shows its own controls: 3 download, 1 resume and delete, 0 pause and
			// delete, 2 show and delete.
			if (item.getState() == 3)
			{
				view.findViewById(R.id.maps_panel_list_item_download).setVisibility(View.VISIBLE);
			}

			MapDeleteClickListener deleteClickListener = new MapDeleteClickListener(this, activity, strings, item);

			// Paused rows show the progress saved in getProgress() and offer resume and delete.
			if (item.getState() == 1)
			{
				view.findViewById(R.id.maps_panel_list_item_paused)
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.maps_panel_list_item_progressbar)
						.setVisibility(View.VISIBLE);
				((ProgressBar) view.findViewById(R.id.maps_panel_list_item_progressbar))
						.setProgress(item.getProgress());
				TextView textView = (TextView) view.findViewById(R.id.maps_panel_list_item_size);
				textView.setVisibility(View.GONE);
				view.findViewById(R.id.maps_panel_list_item_download_resume)
						.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								startOrResume(item);
								if (listener != null)
								listener.onFinish();
							}
						});
				view.findViewById(R.id.maps_panel_list_item_download_resume_delete)
						.setOnClickListener(deleteClickListener);
			}

			if (item.getState() == 0)
			{
				view.findViewById(R.id.maps_panel_list_item_download_progress)
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.maps_panel_list_item_size).setVisibility(
						View.GONE);
				view.findViewById(R.id.maps_panel_list_item_progressbar)
						.setVisibility(View.VISIBLE);
				((ProgressBar) view.findViewById(R.id.maps_panel_list_item_progressbar))
						.setProgress(item.getProgress());
				view.findViewById(R.id.maps_panel_list_item_download_pause)
						.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								pauseDownload(item);
								if (listener != null)
								listener.onFinish();
							}
						});
				view.findViewById(R.id.maps_panel_list_item_download_delete)
						.setOnClickListener(deleteClickListener);
			}

			if (item.getState() == 2)
			{
				view.findViewById(R.id.maps_panel_list_item_downloaded)
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.maps_panel_list_item_downloaded_delete)
						.setOnClickListener(deleteClickListener);
				view.findViewById(R.id.maps_panel_list_item_downloaded_show)
						.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								// center the map on the most detailed zoom level of this map
								TileBounds zoomBounds = null;
								// zoom starts at 0 and the test is strict, so the first bounds at
								// the highest zoom wins; bounds only at zoom 0 leave zoomBounds
								// null and the tap does nothing.
								int zoom = 0;
								for (TileBounds bounds : item.getBoundsList())
								{
									if (bounds.getZoom() > zoom)
									{
										zoom = bounds.getZoom();
										zoomBounds = bounds;
									}
								}
								if (zoomBounds != null && listener != null)
								{
									listener.onZoomChanged(zoom);
									// Center of the bounds in tile indices, halved with integer
									// division, then times 256. Example: minX 100 and maxX 103
									// give 101 * 256 = 25856.
									int x = ((zoomBounds.getMaxX() + zoomBounds.getMinX()) / 2) * 256;
									int y = ((zoomBounds.getMaxY() + zoomBounds.getMinY()) / 2) * 256;
									double lng = TileMath.tileXToLongitude(x, zoom);
									double lat = TileMath.tileYToLatitude(y, zoom);
									listener.onLocation(lat, lng);
								}
							}
						});
			}

			TextView textView = (TextView) view.findViewById(R.id.maps_panel_list_item_size);
			double size = item.getSize();
			// size is shown as megabytes rounded to one decimal, e.g. 1,572,864 gives 1.5.
			// Anything below 52,429 gives 0.0 and hides the label.
			double mbSize = Math.round(size * 1.0D / 1024.0D / 1024.0D * 10.0D) * 0.1D;
			// The * 0.1 step can give values such as 0.30000000000000004, which DecimalFormat
			// shows as 0.3.
			textView.setText("(" + new DecimalFormat("#.#").format(mbSize) + " Mb)");

			// Math.round gives 0 for small sizes and 0 * 0.1 is exactly 0.0, so the exact
			// comparison holds.
			if (mbSize == 0.0D)
			textView.setVisibility(View.GONE);

			container.addView(view);
			// The download button is made visible only for state 3, but every row gets this
			// listener; downloadListener, if given, is called after startDownload.
			view.findViewById(R.id.maps_panel_list_item_download).setOnClickListener(
					new View.OnClickListener()
					{
						public void onClick(View v)
						{
							startDownload(item);
							if (downloadListener != null)
							downloadListener.onClick(v);
						}
					});

			// Stored under the map id in panelViews, the map handed to each downloader.
			registerPanelView(item.getId(), view);
			count++;
		}
		return count;
	}

	/**
	 * Closing db leaves this manager unusable: later queries and updates on it fail.
	 */
	@Override
	public void clear()
	{
		db.close();
	}
}
