/*
 * Packs one recorded track into a zip for upload and then hands over to TrackUploadActivity.
 * onStartedDeferred loads the track, creates a Handler and starts a worker thread. That thread
 * builds a standalone track.db through createTrackDatabase and copyTable, adds resized pictures
 * and the sound files named in that database, and zips the working directory. The outcome comes
 * back through the Handler: success starts the upload screen with the zip's uuid and the track id,
 * while a failed pack or a missing track just finishes this screen.
 */
package hu.miraria.guideathand.track_module;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import localization.LocalizedStrings;
import trackdata.PoiRecord;
import app.ui.BitmapUtils;
import app.ui.FileUtil;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import track.TrackManager;

public class TrackPackActivity extends GAHActivity {
	// Builds a standalone database at the given path holding only the rows of one track.
	private SQLiteDatabase createTrackDatabase(String path, TrackManager trackManager, int trackId) {
		// ALTER TABLE ADD COLUMN fails if the column already exists, while CREATE TABLE IF NOT
		// EXISTS does not, so this needs a path with no earlier track.db; the caller empties the
		// work directory first.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);

		db.execSQL("CREATE TABLE IF NOT EXISTS Favorites (id INTEGER)");

		db.execSQL("CREATE TABLE IF NOT EXISTS Options (name VARCHAR NOT NULL, value VARCHAR NOT NULL)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS Poi (id INTEGER PRIMARY KEY NOT NULL, latitude DOUBLE DEFAULT (0), longitude DOUBLE DEFAULT (0), radius INTEGER DEFAULT (0), category INTEGER DEFAULT (0))");
		db.execSQL("ALTER TABLE Poi ADD COLUMN navi_id VARCHAR");
		db.execSQL("ALTER TABLE Poi ADD COLUMN trackPoint_id INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE Poi ADD COLUMN createDate DATETIME");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS PoiContext (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, poi_id INTEGER NOT NULL, language VARCHAR NOT NULL, title VARCHAR, description TEXT)");
		db.execSQL("ALTER TABLE PoiContext ADD COLUMN sound VARCHAR");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS PoiPictures (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, poi_id INTEGER NOT NULL, filename VARCHAR NOT NULL, caption VARCHAR, landscape INTEGER(1) NOT NULL DEFAULT(1))");
		db.execSQL("ALTER TABLE PoiPictures ADD COLUMN width INTEGER");
		db.execSQL("ALTER TABLE PoiPictures ADD COLUMN height INTEGER");

		db.execSQL("CREATE TABLE IF NOT EXISTS Track (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tour_id INTEGER DEFAULT (0), startDate DATETIME NOT NULL, endDate DATETIME, language VARCHAR NOT NULL)");
		db.execSQL("ALTER TABLE Track ADD COLUMN lastUploadDate DATETIME");
		db.execSQL("ALTER TABLE Track ADD COLUMN zipFileName VARCHAR");
		db.execSQL("ALTER TABLE Track ADD COLUMN url VARCHAR");
		db.execSQL("ALTER TABLE Track ADD COLUMN poiCount INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE Track ADD COLUMN firstPoiPicture VARCHAR");
		db.execSQL("ALTER TABLE Track ADD COLUMN ownComment VARCHAR");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS TrackContext (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, track_id INTEGER NOT NULL, language VARCHAR NOT NULL, title VARCHAR)");

		db.execSQL("CREATE TABLE IF NOT EXISTS TrackPoint (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, track_id INTEGER NOT NULL, latitude DOUBLE DEFAULT (0), longitude DOUBLE DEFAULT (0), createDate DATETIME NOT NULL, pause INTEGER(1) DEFAULT (0))");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS TrackMultiselect (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, track_id INTEGER NOT NULL, multiselectNavi_id VARCHAR NOT NULL, nextNavi_id VARCHAR NOT NULL, createDate DATETIME NOT NULL)");
		
		db.execSQL("ALTER TABLE PoiContext ADD COLUMN soundLength DOUBLE DEFAULT (0)");
		
		// Rows come from the TrackManager database, and each filter below runs against it, so the
		// subqueries on TrackPoint and Poi search the full source tables rather than the new file.
		SQLiteDatabase trackDb = trackManager.getDatabase();

		// Track keeps only its basic columns; fields such as zipFileName, url and ownComment stay
		// at their defaults in the packed copy.
		copyTable(trackDb, db, "Track", new String[] { "id", "tour_id", "startDate", "endDate", "language" }, "id=?", new String[] { Integer.toString(trackId) });
		// TrackContext, PoiContext and PoiPictures rows are copied without id, so the new file
		// numbers them afresh while track_id and poi_id still point at the copied rows.
		copyTable(trackDb, db, "TrackContext", new String[] { "track_id", "language", "title" }, "track_id=?", new String[] { Integer.toString(trackId) });

		// TrackPoint and Poi keep their ids so Poi.trackPoint_id and the poi_id links below still
		// match inside the packed file.
		copyTable(trackDb, db, "TrackPoint", new String[] { "id", "track_id", "latitude", "longitude", "createDate", "pause" }, "track_id=?", new String[] { Integer.toString(trackId) });

		copyTable(trackDb, db, "Poi", new String[] { "id", "latitude", "longitude", "radius", "category", "navi_id", "trackPoint_id", "createDate" }, "trackPoint_id in (SELECT id FROM TrackPoint WHERE track_id=?)", new String[] { Integer.toString(trackId) });
		copyTable(trackDb, db, "PoiContext", new String[] { "poi_id", "title", "language", "description", "sound", "soundLength" }, "poi_id in (SELECT id FROM Poi WHERE trackPoint_id in (SELECT id FROM TrackPoint WHERE track_id=?))", new String[] { Integer.toString(trackId) });
		copyTable(trackDb, db, "PoiPictures", new String[] { "poi_id", "filename", "caption", "landscape" }, "poi_id in (SELECT id FROM Poi WHERE trackPoint_id in (SELECT id FROM TrackPoint WHERE track_id=?))", new String[] { Integer.toString(trackId) });
		
		return db;
	}
	
	/**
	 * Copies every row of the table in src that matches filter into dest, column by column. Each
	 * value is read with getString and inserted as text, and SQLite column affinity stores numeric
	 * text as numbers, so the string "47.5" lands in a DOUBLE column as 47.5.
	 */
	private void copyTable(SQLiteDatabase src, SQLiteDatabase dest, String table, String[] fields, String filter, String[] filterParams) {
		Cursor cursor = src.query(table, fields, filter, filterParams, null, null, null);
		while (cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			for (String field : fields) {
				values.put(field, cursor.getString(cursor.getColumnIndex(field)));
			}
			dest.insert(table, null, values);
		}
		cursor.close();
	}

	@Override
	protected void onCreatedDeferred() {
		setContentView(R.layout.track_pack);
		
		LocalizedStrings strings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
		((TextView) findViewById(R.id.track_pack_pack)).setText(strings.getString("ProcessingMakeZipFile"));
		((TextView) findViewById(R.id.track_pack_wait)).setText(strings.getString("PleaseWait"));
	}
	
	@Override
	protected void onStartedDeferred() {
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final TrackManager trackManager = app.getRegistrableSingleton(TrackManager.class);
		
		final Handler handler = new Handler();
		
		final int trackId = getIntent().getExtras().getInt("track_id");
		final PoiRecord record = trackManager.loadTrack(trackId);
		// A track that no longer loads closes the screen before any work starts.
		if (record == null) {
			finish();
			return;
		}
		
		// Packs the track database, resized pictures and sounds into a zip, then opens the upload screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reusing the track's zipFileName keeps one work directory and zip name per track
				// across repeated packs; only a track without one gets a fresh upper-case random
				// UUID.
				final String uuid = record.getZipFileName() != null ? record.getZipFileName() : UUID.randomUUID().toString().toUpperCase();
				boolean packed = false;

				try {
					String workDir = app.getSettings().tempDir + "/" + uuid;
					new File(workDir).mkdirs();
					// A previous pack of the same track is removed first, so track.db is built anew.
					for (File old : new File(workDir).listFiles()) {
						old.delete();
					}
					SQLiteDatabase trackDb = createTrackDatabase(workDir + "/track.db", trackManager, trackId);

					// Picture names are read from the packed database, so only this track's
					// pictures are taken.
					Cursor picCursor = trackDb.query("PoiPictures", new String[] { "filename" }, null, null, null, null, null);

					String srcDir = app.getSettings().momentsDir;

					while (picCursor.moveToNext()) {
						String filename = picCursor.getString(0);
						
						// Each picture has its own try: a picture that fails to resize is logged
						// and left out while the pack goes on.
						try {
							int width = 360;
							
							BitmapUtils.compressToJpeg(srcDir + "/" + filename + ".jpg", workDir + "/" + filename + ".jpg", width, false, false);
						} catch (Exception e) {
							Log.e(getClass().getName(), "Cannot resize image for upload!", e);
						}
					}

					picCursor.close();
					
					Cursor soundCursor = trackDb.query("PoiContext", new String[] { "sound" }, null, null, null, null, null);
					
					try {
						while (soundCursor.moveToNext()) {
							String filename = soundCursor.getString(0);
							if (filename == null) {
								continue;
							}
							// Sound copies have no inner catch, so one failing copy ends the whole
							// pack through the outer catch.
							FileUtil.copyFile(srcDir + "/" + filename + ".3gp", workDir + "/" + filename + ".3gp");
						}
					} finally {
					
						// Both closes run even if a copy fails, and trackDb is closed before the
						// directory is zipped.
						soundCursor.close();
					
						trackDb.close();
					}

					// Listed before the zip file is created, so the archive never contains itself;
					// entries use the bare file names with no folders.
					String[] fileList = new File(workDir).list();

					ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(workDir + "/" + uuid + ".zip"));
					
					try {
						for (String file : fileList) {
							zip.putNextEntry(new ZipEntry(file));
							FileUtil.copyStreamClosing(new FileInputStream(workDir + "/" + file), zip, false);
						}

					} finally {
						zip.close();
					}
					// Reached only when the database, the sounds and the zip all finished; any
					// exception skips it and leaves packed false.
					packed = true;
				} catch (Exception e) {
					Log.e(TrackPackActivity.class.getName(), "Cannot create package!", e);
				}
				
				// handler posts to the thread that created it in onStartedDeferred. A failed pack
				// only closes this screen.
				final boolean done = packed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!done) {
							finish();
							return;
						}
						Intent intent = new Intent(TrackPackActivity.this, TrackUploadActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("uuid", uuid);
						intent.putExtra("track_id", trackId);
						startActivity(intent);
						// Finishing after the upload screen starts takes this packing screen off
						// the back stack.
						finish();
					}
				});
			}
		}).start();
	}
}
