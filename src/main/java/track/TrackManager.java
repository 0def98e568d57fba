package track;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.overlay.GroupOverlay;
import app.overlay.PolylineOverlay;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import localization.LocalizedStrings;
import moment.pictures.PoiPictureStore;
import trackdata.PoiRecord;

/**
 * Records tracks into content/tracks.db and owns that database, which it also hands to MomentDao.
 * A track starts with the first usable location after start-up (or after clear) and every later
 * location adds a point to it and moves its end date. Moments made meanwhile hang on its last point.
 */
public class TrackManager implements CacheClearable {

	/** The picture store of the moment being edited; the camera saves its pictures through it. */
	public static PoiPictureStore currentMoment;

	/** Set while a moment records a sound. */
	public static boolean momentPending;

	private static final String TRACK_COLUMNS = "id, tour_id, startDate, type, lastUploadDate, zipFileName, ownComment, firstPoiPicture, hidden, "
			+ "(SELECT title FROM TrackContext WHERE track_id = Track.id) AS title, "
			+ "(SELECT COUNT(*) FROM Poi WHERE trackPoint_id IN (SELECT id FROM TrackPoint WHERE track_id = Track.id)) AS poiCount, "
			+ "CAST(strftime('%s', endDate) AS INTEGER) - CAST(strftime('%s', startDate) AS INTEGER) AS duration";

	private GuideAtHandApplication app;
	private SQLiteDatabase database;
	private int currentTrackId;
	private int currentTrackPointId;
	private String trackType;
	private GroupOverlay mapLayer;
	private PolylineOverlay trackOverlay;

	public TrackManager(GuideAtHandApplication app) {
		this.app = app;
		new File(AppSettings.storageRoot + "/content").mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(AppSettings.storageRoot + "/content/tracks.db", null);
		app.getRegistrableSingleton(MomentDao.class).setDatabase(database);
	}

	/** The kind of map (goto_explore's mode) that a track started from now on keeps; null for none. */
	public void setTrackType(String type) {
		trackType = type;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	private String getLanguage() {
		return app.getRegistrableSingleton(LocalizedStrings.class).getLanguage();
	}

	/**
	 * Adds the location to the current track, starting one if none is recorded. A location less
	 * accurate than 100 m (such as the stored start location) is not recorded.
	 */
	public synchronized void onLocationUpdate(Location location) {
		if (location == null || location.getAccuracy() > 100) {
			return;
		}
		if (currentTrackId == 0) {
			database.execSQL("INSERT INTO Track (startDate, endDate, language, type) VALUES (datetime(), datetime(), ?, ?)",
					new Object[] { getLanguage(), trackType });
			currentTrackId = queryInt("SELECT MAX(id) FROM Track", null);
			database.execSQL("INSERT INTO TrackContext (track_id, language, title) VALUES (?, ?, ?)",
					new Object[] { currentTrackId, getLanguage(), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) });
			if (mapLayer != null) {
				setMapLayer(mapLayer);
			}
		}
		database.execSQL("INSERT INTO TrackPoint (track_id, latitude, longitude, createDate) VALUES (?, ?, ?, datetime())",
				new Object[] { currentTrackId, location.getLatitude(), location.getLongitude() });
		currentTrackPointId = queryInt("SELECT MAX(id) FROM TrackPoint", null);
		database.execSQL("UPDATE Track SET endDate = datetime() WHERE id = ?", new Object[] { currentTrackId });
		if (trackOverlay != null) {
			trackOverlay.addPoint(new GAHGeoPoint(location));
		}
	}

	/**
	 * Draws the current track into the given map layer, which then follows the new points.
	 */
	public synchronized void setMapLayer(GroupOverlay layer) {
		mapLayer = layer;
		trackOverlay = null;
		if (layer == null) {
			return;
		}
		layer.clear();
		trackOverlay = new PolylineOverlay(app.getSettings().purplePaint);
		for (GAHGeoPoint point : loadTrackPoints(currentTrackId)) {
			trackOverlay.addPoint(point);
		}
		layer.addChild(trackOverlay);
	}

	/**
	 * The points of a track in recording order.
	 */
	public List<GAHGeoPoint> loadTrackPoints(int trackId) {
		List<GAHGeoPoint> result = new ArrayList<GAHGeoPoint>();
		Cursor cursor = database.rawQuery("SELECT latitude, longitude FROM TrackPoint WHERE track_id = ? ORDER BY id",
				new String[] { Integer.toString(trackId) });
		while (cursor.moveToNext()) {
			result.add(new GAHGeoPoint(cursor.getDouble(0), cursor.getDouble(1)));
		}
		cursor.close();
		return result;
	}

	/**
	 * Creates a moment with the given text at the current location, on the current track point
	 * when a track is recorded, and makes it the current moment. openEditor opens it in the
	 * moment editor.
	 */
	public synchronized Moment createMoment(String description, boolean openEditor) {
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		Moment moment = new Moment();
		moment.setDescription(description);
		momentDao.saveMoment(moment, getLanguage(), null);
		if (currentTrackPointId != 0) {
			database.execSQL("UPDATE Poi SET trackPoint_id = ? WHERE id = ?", new Object[] { currentTrackPointId, moment.getId() });
			moment.setTrackPointId(currentTrackPointId);
			moment.setTrackId(currentTrackId);
		}
		currentMoment = momentDao.createPictureStore(moment.getId(), 10);
		if (openEditor) {
			Intent intent = new Intent(app, CreatePoiActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("poi_id", moment.getId());
			app.startActivity(intent);
		}
		return moment;
	}

	/**
	 * Returns the track, hidden ones included, or null when there is no such track.
	 */
	public PoiRecord loadTrack(int trackId) {
		List<PoiRecord> tracks = queryTracks("id = ?", new String[] { Integer.toString(trackId) });
		return tracks.isEmpty() ? null : tracks.get(0);
	}

	/**
	 * Returns the tracks that are not hidden, newest first.
	 */
	public List<PoiRecord> loadAllTracks() {
		return queryTracks("hidden = 0", null);
	}

	private List<PoiRecord> queryTracks(String filter, String[] filterParams) {
		List<PoiRecord> result = new ArrayList<PoiRecord>();
		Cursor cursor = database.rawQuery("SELECT " + TRACK_COLUMNS + " FROM Track WHERE " + filter + " ORDER BY startDate DESC, id DESC",
				filterParams);
		while (cursor.moveToNext()) {
			PoiRecord track = new PoiRecord();
			track.setId(cursor.getInt(0));
			track.setWalkId(cursor.getString(1));
			track.setCreateDate(cursor.getString(2));
			track.setType(cursor.getString(3));
			track.setSentAt(cursor.getString(4));
			track.setZipFileName(cursor.getString(5));
			track.setOwnComment(cursor.getString(6));
			track.setFirstPoiPicture(cursor.getString(7));
			track.setHidden(cursor.getInt(8) != 0);
			track.setTitle(cursor.getString(9));
			track.setPoiCount(cursor.getInt(10));
			track.setDuration(cursor.getLong(11));
			track.setDistance(measureDistance(track.getId()));
			result.add(track);
		}
		cursor.close();
		return result;
	}

	/**
	 * The length of the track in whole metres.
	 */
	private long measureDistance(int trackId) {
		float meters = 0;
		float[] results = new float[1];
		GAHGeoPoint last = null;
		for (GAHGeoPoint point : loadTrackPoints(trackId)) {
			if (last != null) {
				Location.distanceBetween(last.getLatitude(), last.getLongitude(), point.getLatitude(), point.getLongitude(), results);
				meters += results[0];
			}
			last = point;
		}
		return (long) meters;
	}

	private int queryInt(String sql, String[] params) {
		Cursor cursor = database.rawQuery(sql, params);
		int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return result;
	}

	/**
	 * Deletes the track with its points and title. Its moments stay, off any track.
	 */
	public synchronized void deleteTrack(int trackId) {
		String[] id = new String[] { Integer.toString(trackId) };
		database.execSQL("UPDATE Poi SET trackPoint_id = 0 WHERE trackPoint_id IN (SELECT id FROM TrackPoint WHERE track_id = ?)", id);
		database.delete("TrackPoint", "track_id = ?", id);
		database.delete("TrackMultiselect", "track_id = ?", id);
		database.delete("TrackContext", "track_id = ?", id);
		database.delete("Track", "id = ?", id);
		if (trackId == currentTrackId) {
			currentTrackId = 0;
			currentTrackPointId = 0;
		}
	}

	/**
	 * With its moments, deletes them (files too) and the track. Without, a track that has moments
	 * is only hidden from the list, so its moments keep their track until the last one is deleted.
	 */
	public void deleteTrackData(int trackId, boolean withMoments) {
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		List<Moment> moments = momentDao.getMomentsByTrack(trackId);
		if (withMoments) {
			for (Moment moment : moments) {
				momentDao.deleteMoment(moment);
			}
		} else if (!moments.isEmpty()) {
			database.execSQL("UPDATE Track SET hidden = 1 WHERE id = ?", new Object[] { trackId });
			return;
		}
		deleteTrack(trackId);
	}

	public void saveTrackTitle(int trackId, String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		if (database.update("TrackContext", cv, "track_id = ?", new String[] { Integer.toString(trackId) }) == 0) {
			database.execSQL("INSERT INTO TrackContext (track_id, language, title) VALUES (?, ?, ?)",
					new Object[] { trackId, getLanguage(), title });
		}
	}

	/**
	 * Records a finished upload: the walk id the server gave and the package (zip) name, which a
	 * later upload reuses.
	 */
	public void setTrackFiles(int trackId, String walkId, String zipFileName) {
		database.execSQL("UPDATE Track SET tour_id = ?, zipFileName = ?, lastUploadDate = datetime() WHERE id = ?",
				new Object[] { walkId, zipFileName, trackId });
	}

	public void setTrackComment(int trackId, String comment) {
		database.execSQL("UPDATE Track SET ownComment = ? WHERE id = ?", new Object[] { comment, trackId });
	}

	/**
	 * Picks the thumbnail of the track's first moment that has one (mt_&lt;moment id&gt; in the
	 * moments dir) as the track's picture, and stores the moment count.
	 */
	public void generateTrackThumb(int trackId) {
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		List<Moment> moments = momentDao.getMomentsByTrack(trackId);
		String thumb = null;
		for (Moment moment : moments) {
			if (thumb == null && new File(app.getSettings().momentsDir + "/mt_" + moment.getId()).exists()) {
				thumb = "mt_" + moment.getId();
			}
		}
		database.execSQL("UPDATE Track SET poiCount = ?, firstPoiPicture = ? WHERE id = ?",
				new Object[] { moments.size(), thumb, trackId });
	}

	/**
	 * Ends the current track; the next location starts a new one.
	 */
	@Override
	public synchronized void clear() {
		currentTrackId = 0;
		currentTrackPointId = 0;
		mapLayer = null;
		trackOverlay = null;
		currentMoment = null;
	}
}
