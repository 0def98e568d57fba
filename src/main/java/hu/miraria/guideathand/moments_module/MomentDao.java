/*
 * Data access for moments, stored as Poi rows with their text and sound in PoiContext, their
 * picture names in PoiPictures and their track link through TrackPoint. setDatabase must be called
 * before any query, because the database field stays null until then. toMoment assembles a Moment
 * from a Poi row plus follow-up queries. The save, update and delete methods keep these tables and
 * the files in the moments directory in step. Deleting the last moment of a hidden track also
 * deletes that track through TrackManager.
 */
package hu.miraria.guideathand.moments_module;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import moment.pictures.PoiPictureStore;

import app.settings.CacheClearable;

import track.TrackManager;
import trackdata.PoiRecord;

public class MomentDao implements CacheClearable {

	/**
	 * Supplies the moments directory and the registered singletons.
	 */
	private GuideAtHandApplication app;

	public MomentDao(GuideAtHandApplication app) {
		this.app = app;
	}

	/**
	 * Fields of one PoiContext row; they stay null and 0 when the moment has none.
	 */
	public class MomentContext {
		public String description;
		public String sound;
		public float soundLength;
	}

	private SQLiteDatabase database;

	/**
	 * The cursor must sit on a row with the five Poi columns. Each row costs up to three more
	 * queries: track id, picture count and context. The title is always empty.
	 */
	private Moment toMoment(Cursor cursor) {
		Moment moment = new Moment();
		moment.setId(cursor.getInt(cursor.getColumnIndex("id")));
		moment.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
		moment.setCoordinate(new GAHGeoPoint(cursor.getDouble(cursor.getColumnIndex("latitude")),
				cursor.getDouble(cursor.getColumnIndex("longitude"))));
		moment.setTitle("");
		moment.setTrackPointId(cursor.getInt(cursor.getColumnIndex("trackPoint_id")));
		// A trackPoint_id of 0 means no track link, and saveMoment inserts 0; trackId then keeps
		// the Moment default.
		if (moment.getTrackPointId() != 0) {
			Cursor tpc = database.query("TrackPoint", new String[] { "track_id" }, "id = ?",
					new String[] { Integer.toString(moment.getTrackPointId()) }, null, null, null);
			if (tpc.moveToFirst()) {
				moment.setTrackId(tpc.getInt(0));
			}
			tpc.close();
		}
		Cursor pc = database.rawQuery("SELECT COUNT(*) FROM PoiPictures WHERE poi_id = ?", new String[] { Integer
				.toString(moment.getId()) });
		if (pc.moveToFirst()) {
			moment.setPictureNum(pc.getInt(0));
		}
		pc.close();

		// Only description and sound are copied; soundLength is not.
		MomentContext mc = getMomentContext(moment);
		moment.setDescription(mc.description);
		moment.setSoundFileName(mc.sound);

		return moment;
	}

	@Override
	public void clear() {
		// nem kell cache-elni.
	}

	/**
	 * Loads every moment, and isEmpty queries its pictures again.
	 */
	public void deleteEmptyMoments() {
		for (Moment m : getAllMoments()) {
			if (isEmpty(m)) {
				deleteMoment(m);
			}
		}
	}

	public PoiPictureStore createPictureStore(int poiId, int photosLeft) {
		// The store shares this DAO's database handle.
		return new PoiPictureStore(app, poiId, database, photosLeft);
	}

	public Moment getLastMoment() {
		// The aggregate always returns one row; on an empty table MAX is NULL.
		Cursor cursor = this.database.rawQuery("SELECT MAX(id) FROM Poi", null);

		Moment poi = null;

		if (cursor.moveToFirst())
			poi = getMoment(cursor.getInt(0));

		cursor.close();
		return poi;
	}

	/**
	 * Finds the Moment with the provided id. Returns null, when not found.
	 */
	public Moment getMoment(int id) {
		Cursor cursor = this.database.query("Poi", new String[] { "id", "createDate", "latitude", "longitude",
				"trackPoint_id" }, "id = ?", new String[] { Integer.toString(id) }, null, null, "createDate");
		if (cursor.moveToFirst()) {
			Moment m = toMoment(cursor);
			cursor.close();

			m.setDescription(getMomentContext(m).description);
			return m;
		}

		cursor.close();
		return null;
	}

	/**
	 * Only the first matching row is read, even if several exist for the moment.
	 */
	public MomentContext getMomentContext(Moment m) {

		MomentContext result = new MomentContext();
		Cursor cursor = this.database.query("PoiContext", new String[] { "description", "sound", "soundLength" },
				"poi_id = ?", new String[] { Integer.toString(m.getId()) }, null, null, null);
		if (cursor.moveToFirst()) {
			result.description = cursor.getString(0);
			result.sound = cursor.getString(1);
			result.soundLength = cursor.getFloat(2);
		}
		cursor.close();
		return result;
	}

	public List<MomentPicture> getPictures(Moment m) {
		System.out.println("Moment ID:" + m.getId());
		List<MomentPicture> result = new ArrayList<MomentPicture>();
		Cursor cursor = this.database.query("PoiPictures", new String[] { "filename", "id", "landscape" }, "poi_id = ?",
				new String[] { Integer.toString(m.getId()) }, null, null, "id");
		while (cursor.moveToNext()) {
			MomentPicture picture = new MomentPicture();
			picture.setId(cursor.getInt(1));
			// The stored name is given a ".jpg" extension here.
			picture.setFileName(cursor.getString(0) + ".jpg");
			picture.setLandscape(cursor.getInt(2) != 0);
			result.add(picture);
		}
		cursor.close();

		return result;
	}

	public List<Moment> getAllMoments() {
		List<Moment> result = new ArrayList<Moment>();

		// Errors are printed and swallowed, so the list may be partial or empty.
		try {
			Cursor cursor = this.database.query("Poi", new String[] { "id", "createDate", "latitude", "longitude",
					"trackPoint_id" }, null, null, null, null, "createDate");
			while (cursor.moveToNext()) {
				result.add(toMoment(cursor));
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public List<Moment> getMomentsByTrack(int trackId) {
		List<Moment> result = new ArrayList<Moment>();
		// Matches moments through their track point's track; the result is not ordered.
		Cursor cursor = this.database
				.rawQuery(
						"SELECT id, createDate, latitude, longitude, trackPoint_id FROM Poi WHERE trackPoint_id IN (SELECT id FROM TrackPoint WHERE track_id=?)",
						new String[] { Integer.toString(trackId) });
		while (cursor.moveToNext()) {
			result.add(toMoment(cursor));
		}
		cursor.close();
		return result;
	}

	public int getMomentCount() {
		int result = 0;
		Cursor cursor = this.database.rawQuery("SELECT COUNT(*) FROM Poi", null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	public boolean isEmpty(Moment moment) {
		// A description of only spaces counts as content, so such a moment is kept; null or ""
		// with no sound and no pictures counts as empty.
		return (moment.getDescription() == null || moment.getDescription().equals(""))
				&& moment.getSoundFileName() == null && getPictures(moment).size() == 0;
	}

	public void deleteMoment(Moment moment) {
		String momentsDirPath = this.app.getSettings().momentsDir;
		// Delete pictures
		for (MomentPicture mp : getPictures(moment)) {
			deletePicture(mp.getName());
			File file = new File(momentsDirPath + "/" + mp.getFileName());
			if (file.exists()) {
				file.delete();
			}
		}
		// Delete thumbnail
		File file = new File(this.app.getSettings().momentsDir + "/mt_" + moment.getId());
		if (file.exists()) {
			file.delete();
		}
		// Delete sound file
		MomentContext mc = getMomentContext(moment);
		if (mc.sound != null) {
			// The sound file name is the stored base name plus ".3gp".
			file = new File(momentsDirPath + "/" + mc.sound + ".3gp");
			if (file.exists()) {
				file.delete();
			}
		}
		// The context row goes before the Poi row, while its sound name is still readable above.
		this.database.delete("PoiContext", "poi_id = ?", new String[] { Integer.toString(moment.getId()) });
		this.database.delete("Poi", "id = ?", new String[] { Integer.toString(moment.getId()) });
		// Ha ez volt az utolso POI, akkor torli a reszekent torolt a poit elozoleg, akkor a track adattabla elemet is.
		Cursor cursor = this.database
				.rawQuery(
						"SELECT COUNT(*) FROM Poi WHERE trackPoint_id IN (SELECT id FROM TrackPoint WHERE track_id = ?)",
						new String[] { Integer.toString(moment.getTrackId()) });
		// Runs after the Poi row is gone. When the moment's track was deleted without its moments
		// (hidden) and has no moments left, the track itself is deleted.
		cursor.moveToFirst();
		int poiCount = cursor.getInt(0);
		cursor.close();
		if (poiCount == 0) {
			TrackManager trackManager = app.getRegistrableSingleton(TrackManager.class);
			PoiRecord track = trackManager.loadTrack(moment.getTrackId());
			if (track != null && track.isHidden())
				trackManager.deleteTrack(moment.getTrackId());
		}
	}

	public void deletePicture(String id) {
		this.database.delete("PoiPictures", "id = ?", new String[] { id });
	}

	public void saveMoment(Moment moment, String language, List<MomentPicture> pictures) {
		// An id of 0 marks an unsaved moment; it is inserted at the current GPS position with
		// radius 40, category 1, the SQLite UTC time, no track point, and the language stored as
		// the type.
		if (moment.getId() == 0) {
			GpsTracker locationService = GuideAtHandApplication.getInstance().getRegistrableSingleton(
					GpsTracker.class);
			Location location = locationService.getLocation();

			this.database.execSQL(
					"INSERT INTO Poi (`latitude`, `longitude`, `radius`, `category`, `createDate`, `trackPoint_id`, `navi_id`, `type`) VALUES (?, ?, ?, ?, datetime(), ?, ?, ?);",
					new Object[] { location.getLatitude(), location.getLongitude(), 40, 1, 0, 0, language });

			// The largest id is taken as the new row's id.
			Cursor cursor = this.database.rawQuery("SELECT MAX(id) FROM Poi", null);
			cursor.moveToFirst();
			moment.setId(cursor.getInt(0));
			cursor.close();
		}

		// Inserts the context row when it is missing and updates it otherwise.
		updateDescription(moment, moment.getDescription());

		// remove all pictures
		this.database.execSQL("DELETE FROM PoiPictures WHERE poi_id=?", new Object[] { moment.getId() });

		if (pictures != null) {
			for (MomentPicture mp : pictures) {
				this.database.execSQL("INSERT INTO PoiPictures (`filename`, `poi_id`) VALUES (?,?)", new Object[] {
						mp.getFileName(), moment.getId() });
			}
		}
	}

	public void updateDescription(Moment moment, String newDescription) {
		ContentValues cv = new ContentValues(1);
		cv.put("description", newDescription);

		// update returns the number of rows changed; 0 means there is no context row yet, so one
		// is inserted with an empty language and the current local time as its title.
		if (this.database.update("PoiContext", cv, "poi_id = ?", new String[] { String.valueOf(moment.getId()) }) == 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.database.execSQL(
					"INSERT INTO PoiContext (poi_id, language, title, description) VALUES (?, '', ?, ?)",
					new Object[] { moment.getId(), df.format(new Date()), newDescription });
		}
	}

	public void updateSound(Moment moment, String fileNameBase, float durationSec) {
		ContentValues cv = new ContentValues(2);
		cv.put("sound", fileNameBase);
		cv.put("soundLength", durationSec);

		// Same update-or-insert as updateDescription; durationSec goes into soundLength.
		if (this.database.update("PoiContext", cv, "poi_id = ?", new String[] { String.valueOf(moment.getId()) }) == 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.database.execSQL("INSERT INTO PoiContext (poi_id, language, title, sound, soundLength) VALUES " +
					"(?, '', ?, ?, ?)",
					new Object[] { moment.getId(), df.format(new Date()), fileNameBase, durationSec });
		}
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}
}
