/*
 * Keeps the app's points of interest in memory and answers queries over them: it reads encrypted
 * JSON content files into ExtraPOI and POI objects, builds the category list with per-category
 * enabled flags, and filters, groups and sorts POIs by distance or by event day. loadAllPois fills
 * the master extraPois list from the extra_pois file, registered content packages, stored moments
 * and tour sight files, then calls loadCategories; loadPoiFiles fills the separate poiById map
 * from tour files. Several results are cached and keyed by file path, location or category, and
 * mutators such as favourite or category changes reset lastLocation so the next getFilteredPois
 * call rebuilds its list. Favourites, reminders, unlock codes and category flags live in
 * PersistentStore, while view counters and review ids live in the SQLite file pois.db, which is
 * opened on first use.
 */
package hu.miraria.guideathand.poi_module;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import app.geo.TileMath;
import app.poi.ContentPackageStore;
import app.poi.DistanceComparator;
import app.reminder.ReminderScheduler;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.poi_module.model.ContentPackage;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.guideathand.poi_module.model.POIVoice;
import hu.miraria.guideathand.reminder_module.model.Reminder;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import category.PoiCategory;
import com.google.gson.stream.JsonReader;
import localization.LocalizedStrings;
import images.CachedBitmap;

import app.ui.AppLogger;
import app.ui.BitmapUtils;
import app.ui.DateUtil;
import app.ui.JsonArrayWrapper;
import app.ui.JsonObjectWrapper;
import app.ui.ResourceDecryptor;

/**
 * Implements CacheClearable through clear(), which drops the tour POI map and writes the category
 * enable map to the store.
 */
public class PoiManager implements CacheClearable {

    private GuideAtHandApplication app;
    private AppLogger logger = new AppLogger(PoiManager.class.getName());

    /**
     * Tour POIs read by loadPoisFromFile, keyed by id; a later file with the same id replaces the
     * earlier entry. This map is separate from extraPois, which is what getExtraPoiById searches.
     */
    private Map<Integer, POI> poiById = new HashMap<>();
    /**
     * Content packages keyed by package id, replaced on each loadContentPackages run that finds
     * the contentpackages file.
     */
    private SparseArray<ContentPackage> contentPackages = new SparseArray<>();

    /**
     * Absolute path of the last tour file loadPoisFromFile read; a repeat call with that same file
     * returns early. clearPoiCache resets it.
     */
    private String poiFilePath;
    /**
     * Cache keys for loadAllPois and loadCategories: each compares the current file against the
     * stored one and skips work on a match; clearCache nulls both.
     */
    private String extraPoisFilePath;
    private String categoriesFileName;

    private List<PoiCategory> categories = new ArrayList<>();
    /**
     * Category id to enabled flag, restored from and saved to the store under
     * poiCategoryEnabledMap.
     */
    private HashMap<Integer, Boolean> categoryEnabled = new HashMap<>();
    /**
     * Location for which visiblePois was last built. Setting it to null forces the next
     * getFilteredPois call to filter and sort again.
     */
    private Location lastLocation = null;
    /**
     * Plays the same role for nearbyPoiGroups in getNearbyPois.
     */
    private Location lastNearbyLocation = null;
    private List<ExtraPOI> visiblePois;
    /**
     * Per-day event lists from getEventDays, cached for eventCategoryId until that changes or
     * clearCache runs.
     */
    private List<DayEvents> eventDays;
    private List<PoiGroup> nearbyPoiGroups;

    /**
     * Favourite POI ids persisted under POIFavorites; only the keys are consulted, and this class
     * always stores true as the value.
     */
    private HashMap<Integer, Boolean> favoritePoiIds = new HashMap<>();
    /**
     * Favourite moment ids persisted under MomentFavorites, kept apart from POI favourites because
     * isFavoriteExtraPoi picks the map by main category.
     */
    private HashMap<Integer, Boolean> favoriteMomentIds = new HashMap<>();

    /**
     * Reminder settings per POI id, loaded from ReminderMap; reminderPoiIds separately lists the
     * POIs that have a reminder.
     */
    private HashMap<Integer, Reminder> reminderMap = new HashMap<>();

    /**
     * Event categories other than the main event category, filled by loadCategories and read by
     * isEventCategory.
     */
    private HashMap<Integer, PoiCategory> eventCategories = new HashMap<>();

    /**
     * Master list holding extra POIs, moments and tour sights as ExtraPOI objects; most queries
     * walk it linearly.
     */
    private List<ExtraPOI> extraPois = new ArrayList<>();
    private ArrayList<Integer> reminderPoiIds = new ArrayList<>();
    private Reminder defaultReminder;
    /**
     * Unlock code to POI id; a code seen on two POIs maps to 0.
     */
    private Map<String, Integer> poiIdByUnlockCode = new HashMap<>();

    /**
     * POIs placed on an interior map layer, keyed by layer_map_id and layer_id joined with '#', so
     * layer map 4 and layer 2 give the key 4#2.
     */
    private Map<String, List<ExtraPOI>> poisByLayer = new HashMap<>();

    /**
     * Number of POIs per category id, counted while loading extra POIs and tour sights.
     */
    private HashMap<Integer, Integer> categoryCounts = new HashMap<>();

    /**
     * Mode read by filterPoisByMode: 0 enabled main category, 1 selected categories, 2 non-event
     * POIs, 3 enabled category or priority below 3.
     */
    private int filterMode = 0;
    private int selectedCategoryId = -1;
    /**
     * Ids set by setSelectedCategory; filter mode 1 reads this list, so setSelectedCategory has to
     * run before mode 1 is used.
     */
    private ArrayList<Integer> selectedCategoryIds;
    private boolean includeSubcategories = false;

    /**
     * QR code to POI; a code listed on several POIs maps to the one loaded last.
     */
    public Map<String, ExtraPOI> poiByQrCode = new HashMap<>();

    /**
     * Category for which nearbyPoiGroups was built; 0 means all categories.
     */
    private int nearbyCategoryId = 0;

    /**
     * Opened by getDatabase on first use and kept open for the lifetime of this object.
     */
    private SQLiteDatabase database;

    /**
     * Category for which eventDays was built.
     */
    private int eventCategoryId = 0;

    /**
     * Restores favourite ids from the store and then the reminder data; no POI content is read
     * here, so extraPois stays empty until loadAllPois runs.
     */
    public PoiManager(GuideAtHandApplication app) {

        this.app = app;
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);

        if (store.contains("POIFavorites")) {
            favoritePoiIds = (HashMap<Integer, Boolean>) store.get("POIFavorites");
        }

        if (store.contains("MomentFavorites")) {
            favoriteMomentIds = (HashMap<Integer, Boolean>) store.get("MomentFavorites");
        }

        loadFavoritesAndReminders();
    }

    /**
     * Returns today's counters for a POI from the PoiStatistics table, reading columns 2 to 6 in
     * the order quick view, detail view, e-mail, web, phone. When no row exists for the id and
     * formatted date it inserts one with only those two keys and returns zero counters, so the
     * update in saveStatistics always finds a row to change.
     */
    private PoiStatistics getOrCreateStatistics(int poiId, Date date) {
        PoiStatistics statistics = null;

        Cursor cursor = getDatabase().query("PoiStatistics", null, "id = ? and date = ?",
                new String[]{String.valueOf(poiId), DateUtil.formatDate(date)}, null, null, null);

        if (cursor.moveToNext()) {
            statistics = new PoiStatistics();

            statistics.quickViewCount = cursor.getInt(2);
            statistics.detailViewCount = cursor.getInt(3);
            statistics.openEmailCount = cursor.getInt(4);
            statistics.openWebCount = cursor.getInt(5);
            statistics.openPhoneCount = cursor.getInt(6);
        }

        cursor.close();

        if (statistics == null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", poiId);
            contentValues.put("date", DateUtil.formatDate(date));
            getDatabase().insert("PoiStatistics", null, contentValues);

            statistics = new PoiStatistics();
        }

        return statistics;
    }

    /**
     * Loads a list or header image for a POI. A set first picture is decoded from its .gh file at
     * full size; otherwise the first gallery picture is decoded and cropped to fill width by
     * height. If neither exists or decoding throws, the category's big icon is scaled to the
     * requested height. Null means every one of these attempts failed.
     */
    public static CachedBitmap loadPoiBitmap(ExtraPOI poi, int width, int height) {
        try {
            if (poi.getFirstPicture() != null) {
                String fileName = AppSettings.resolveFile(poi.getFirstPicture() + ".gh");
                FileInputStream fileInputStream = new FileInputStream(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                CachedBitmap cachedBitmap = new CachedBitmap(bitmap);
                return cachedBitmap;
            } else if (poi.getPictures().size() > 0) {
                String fileName = AppSettings.resolveFile(poi.getPictures().get(0).getName() + ".gh");
                FileInputStream fileInputStream = new FileInputStream(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                bitmap = BitmapUtils.cropToFill(bitmap, width, height, true);

                CachedBitmap cachedBitmap = new CachedBitmap(bitmap);
                return cachedBitmap;
            }
        } catch (Exception ex1) {
            Log.e(PoiManager.class.getName(), "Cannot get poi bitmap!", ex1);
        }

        try {
            CachedBitmap cachedBitmap = GuideAtHandApplication.getInstance().getSettings().getCategoryBigIcon(poi.getMainCategory());
            // 1.0f forces float division: an icon 200 pixels tall with height 100 gives a factor
            // of 0.5, where integer division would give 0.
            CachedBitmap resized = cachedBitmap.scale((1.0f * height) / cachedBitmap.getHeight());
            return resized;
        } catch (Exception ex1) {
            // falls through to the error log below
        }

        Log.e(PoiManager.class.getName(), "Cannot get poi bitmap! poi: " + poi.getId());
        return null;
    }

    /**
     * True when any of the POI's main categories is among selectedCategoryIds.
     */
    private boolean hasSelectedCategory(ExtraPOI poi) {
        for (Integer categoryId : poi.getMainCategories()) {
            if (selectedCategoryIds.contains(categoryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first walk adding parentId and every category below it. The contains check stops
     * repeats, so a category reachable twice, or a parent loop, is visited once. Each level scans
     * the whole category list.
     */
    private void collectDescendantCategoryIds(List<Integer> result, int parentId) {
        if (result.contains(parentId)) {
            return;
        }
        result.add(parentId);

        for (PoiCategory category : getCategories()) {
            if (category.getParentId() == parentId) {
                collectDescendantCategoryIds(result, category.getId());
            }
        }
    }

    /**
     * Used by buildPoiGroups to keep only current events. Non-event POIs give false; an event with
     * no opening intervals counts as open; otherwise any interval that has no end date or ends
     * after now makes it true.
     */
    private boolean isOpenNow(ExtraPOI poi) {
        if (poi == null) {
            return false;
        }

        if (poi.getMainCategory() != PoiCategory.mainEventCategoryId && !isEventCategory(poi.getMainCategory())) {
            return false;
        }

        if (poi.getIntervalls().size() == 0) {
            return true;
        }

        for (OpenIntervall intervall : poi.getIntervalls()) {
            if (intervall.getToDate() == null || intervall.getToDate().after(new Date())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Streams one encrypted extra-POI file with Gson's JsonReader, reading the extra_pois array
     * object by object and adding each parsed ExtraPOI to extraPois and poisById. An error in one
     * POI is logged and only that POI is skipped; an error outside the array loop ends reading of
     * this file. Besides the POIs it fills poiIdByUnlockCode, poisByLayer, categoryCounts and
     * poiByQrCode, which loadAllPois resets before the first call.
     */
    private void loadExtraPois(File poisFile, Map<Integer, ExtraPOI> poisById, Map<String, Boolean> unlockCodes) {
        try (JsonReader reader = ResourceDecryptor.openDecryptedReader(new FileInputStream(poisFile))) {

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("extra_pois".equals(name)) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(
                                com.google.gson.internal.Streams.parse(reader).getAsJsonObject());

                        try {
                            // Codes are recorded for every POI that has one, even when the POI
                            // itself is skipped, so getPoiIdForUnlockCode can resolve a code the
                            // user has not entered yet.
                            String unlockCode = jsonObjectWrapper.getString("unlockCode", null);

                            if (unlockCode != null) {
                                if (!poiIdByUnlockCode.containsKey(unlockCode)) {
                                    poiIdByUnlockCode.put(unlockCode, jsonObjectWrapper.getInt("id"));
                                } else {
                                    // A code shared by two POIs is stored as 0, which
                                    // getPoiIdForUnlockCode returns just as it does for an unknown
                                    // code; hasUnlockCode still reports true.
                                    poiIdByUnlockCode.put(unlockCode, 0);
                                }

                                // POIs behind a code stay out of the lists until the code is in
                                // the persisted unlock_codes map.
                                if (!unlockCodes.containsKey(unlockCode)) {
                                    continue;
                                }
                            }

                            ExtraPOI poi = new ExtraPOI();

                            double latitude = jsonObjectWrapper.getDouble("latitude");
                            double longitude = jsonObjectWrapper.getDouble("longitude");

                            poi.setId(jsonObjectWrapper.getInt("id"));
                            poi.setHiddenStatus(jsonObjectWrapper.getInt("hidden status", 0));
                            poi.setHiddenTitle(jsonObjectWrapper.getInt("title hidden", 0) == 1);
                            poi.setCoordinate(new GAHGeoPoint(latitude, longitude));
                            poi.setTitle(jsonObjectWrapper.getString("title"));
                            poi.setDescription(jsonObjectWrapper.getString("description"));
                            poi.setPriority(jsonObjectWrapper.getInt("priority"));
                            poi.setCategory(jsonObjectWrapper.getString("category", ""));
                            poi.setOpenText(jsonObjectWrapper.getString("openText", null));
                            poi.setFirstPicture(jsonObjectWrapper.getString("first picture", null));
                            poi.setAngleOffset(jsonObjectWrapper.getInt("kw_panorama", -1));
                            poi.setTimelineScale((float) jsonObjectWrapper.getDouble("timeline_scale", 1.0));

                            // Interior map data is kept only when map_id or layer_map_id is
                            // positive; missing keys default to 0.
                            if (jsonObjectWrapper.getInt("map_id", 0) > 0 ||
                                    jsonObjectWrapper.getInt("layer_map_id", 0) > 0) {
                                Map<String, Integer> mapData = new HashMap<>();
                                mapData.put("map_id", jsonObjectWrapper.getInt("map_id", 0));
                                mapData.put("layer_id", jsonObjectWrapper.getInt("layer_id", 0));
                                mapData.put("layer_map_id", jsonObjectWrapper.getInt("layer_map_id", 0));
                                mapData.put("x", jsonObjectWrapper.getInt("x", 0));
                                mapData.put("y", jsonObjectWrapper.getInt("y", 0));
                                mapData.put("scanX", jsonObjectWrapper.getInt("scanX", 0));
                                mapData.put("scanY", jsonObjectWrapper.getInt("scanY", 0));
                                poi.setInteriorMapData(mapData);

                                // Only POIs with a layer map are indexed for getPoisByLayer.
                                if (mapData.get("layer_map_id") > 0) {
                                    String mapKey = mapData.get("layer_map_id")
                                            + "#" + mapData.get("layer_id");
                                    List<ExtraPOI> pois = poisByLayer.get(mapKey);

                                    if (pois == null) {
                                        pois = new ArrayList<>();
                                        poisByLayer.put(mapKey, pois);
                                    }
                                    pois.add(poi);
                                }
                            }

                            JsonArrayWrapper jsonMainCategories = jsonObjectWrapper.getArray("main_categories");

                            // Each category listed adds one to categoryCounts, even if a later
                            // field of this POI fails and the POI is dropped.
                            for (int categoryIndex = 0; categoryIndex < jsonMainCategories.size(); categoryIndex++) {
                                int categoryId = jsonMainCategories.getInt(categoryIndex);
                                poi.getMainCategories().add(categoryId);

                                if (!categoryCounts.containsKey(categoryId)) {
                                    categoryCounts.put(categoryId, 0);
                                }
                                categoryCounts.put(categoryId, categoryCounts.get(categoryId) + 1);
                            }

                            // Priority 1 and 2 POIs also join category 3, a built-in category from
                            // loadCategories. When main_categories is empty and no such category
                            // is added, get(0) below throws and this POI is skipped by the outer
                            // catch.
                            if (poi.getPriority() == 1 || poi.getPriority() == 2) {
                                poi.getMainCategories().add(3);
                            }

                            //first category is main category
                            poi.setMainCategory(poi.getMainCategories().get(0));

                            // The first extra voice, when present, becomes the POI's sound file.
                            JsonArrayWrapper jsonVoices = jsonObjectWrapper.getArrayOrEmpty("extra voices");

                            if (jsonVoices != null) {
                                for (int voiceIndex = 0; voiceIndex < jsonVoices.size(); voiceIndex++) {
                                    JsonObjectWrapper jsonVoice = jsonVoices.getObject(voiceIndex);
                                    poi.getExtraVoices().add(new POIVoice(jsonVoice.getInt("id"), jsonVoice.getString("caption")));
                                }
                            }

                            if (poi.getExtraVoices().size() > 0) {
                                poi.setSoundFileId(poi.getExtraVoices().get(0).getId());
                            }

                            // Ids of related POIs; loadAllPois later makes each link two-way and
                            // buildPoiGroups uses them as group roots.
                            JsonArrayWrapper jsonPois = jsonObjectWrapper.getArrayOrEmpty("pois");
                            if (jsonPois != null) {
                                for (int poiIndex = 0; poiIndex < jsonPois.size(); poiIndex++) {
                                    poi.getPois().add(jsonPois.getInt(poiIndex));
                                }
                            }

                            JsonArrayWrapper jsonPictures = jsonObjectWrapper.getArrayOrEmpty("pictures");

                            if (jsonPictures != null) {
                                for (int pictureIndex = 0; pictureIndex < jsonPictures.size(); pictureIndex++) {
                                    JsonObjectWrapper jsonPicture = jsonPictures.getObject(pictureIndex);
                                    POIPicture picture = new POIPicture(
                                            jsonPicture.getString("id"),
                                            jsonPicture.getString("caption"),
                                            jsonPicture.getString("video", null));
                                    poi.getPictures().add(picture);
                                }
                            }

                            poi.setAddress(jsonObjectWrapper.getString("address", ""));
                            poi.setPhone1(jsonObjectWrapper.getString("phone1", ""));
                            poi.setPhone2(jsonObjectWrapper.getString("phone2", ""));
                            poi.setMobile(jsonObjectWrapper.getString("mobile", ""));
                            poi.setFax(jsonObjectWrapper.getString("fax", ""));
                            poi.setEmail(jsonObjectWrapper.getString("email", ""));
                            poi.setWeb(jsonObjectWrapper.getString("web", ""));
                            poi.setWebTitle(jsonObjectWrapper.getString("web_title", ""));
                            poi.setSkype(jsonObjectWrapper.getString("skype", ""));
                            poi.setHtml(jsonObjectWrapper.getString("htmlPage", ""));
                            poi.setHtmlFile(jsonObjectWrapper.getString("html file", null));
                            poi.setHtmlNavBarMode(jsonObjectWrapper.getInt("html navigation bar mode", 0));
                            poi.setHtmlSoundPlayerMode(jsonObjectWrapper.getInt("html sound player mode", 0));
                            poi.setParentEvent(jsonObjectWrapper.getInt("parent_event", 0));
                            // Radius defaults to 100 here, while tour POIs in loadPoisFromFile
                            // default to 0.
                            poi.setRadius(jsonObjectWrapper.getInt("radius", 100));

                            JsonArrayWrapper jsonQRCodes = jsonObjectWrapper.getArrayOrEmpty("qrcodes");

                            if (jsonQRCodes != null) {
                                for (int qrCodeIndex = 0; qrCodeIndex < jsonQRCodes.size(); qrCodeIndex++) {
                                    String code = jsonQRCodes.getString(qrCodeIndex);
                                    poiByQrCode.put(code, poi);
                                }
                            }

                            {
                                // Opening data is parsed in its own try, so a bad entry loses only
                                // the rest of the schedule, not the POI.
                                try {
                                    JsonArrayWrapper openArray = jsonObjectWrapper.getArrayOrEmpty("open");
                                    if (openArray != null) {
                                        for (int openIntervallIndex = 0; openIntervallIndex < openArray.size();
                                             openIntervallIndex++) {
                                            JsonObjectWrapper jsonOpenIntervall = openArray.getObject(openIntervallIndex);

                                            OpenIntervall intervall = new OpenIntervall();
                                            poi.getIntervalls().add(intervall);

                                            // Dates are split on '-': three parts are year, month
                                            // and day; two parts are month and day with no year.
                                            // Months are stored zero-based to match Calendar, so
                                            // month 05 is stored as 4.
                                            String[] fromSplit = jsonOpenIntervall.getString("from").split("-");
                                            String[] toSplit = jsonOpenIntervall.getString("to").split("-");

                                            if (fromSplit.length > 2) {
                                                intervall.setFromYear(Integer.parseInt(fromSplit[0]));
                                                intervall.setFromMonth(Integer.parseInt(fromSplit[1]) - 1);
                                                intervall.setFromDay(Integer.parseInt(fromSplit[2]));
                                            } else {
                                                intervall.setFromMonth(Integer.parseInt(fromSplit[0]) - 1);
                                                intervall.setFromDay(Integer.parseInt(fromSplit[1]));
                                            }
                                            // A missing or malformed end date makes the interval a
                                            // single day equal to its start.
                                            try {
                                                if (toSplit.length > 2) {
                                                    intervall.setToYear(Integer.parseInt(toSplit[0]));
                                                    intervall.setToMonth(Integer.parseInt(toSplit[1]) - 1);
                                                    intervall.setToDay(Integer.parseInt(toSplit[2]));
                                                } else {
                                                    intervall.setToMonth(Integer.parseInt(toSplit[0]) - 1);
                                                    intervall.setToDay(Integer.parseInt(toSplit[1]));
                                                }
                                            } catch (Exception ex) {
                                                Log.i("parse pois", "invalid to, using from");
                                                intervall.setToYear(intervall.getFromYear());
                                                intervall.setToMonth(intervall.getFromMonth());
                                                intervall.setToDay(intervall.getFromDay());
                                            }

                                            JsonArrayWrapper opendays = jsonOpenIntervall.getArray("opendays");

                                            for (int dayIndex = 0; dayIndex < opendays.size(); dayIndex++) {
                                                JsonObjectWrapper openday = opendays.getObject(dayIndex);

                                                JsonArrayWrapper days = openday.getArray("days");
                                                JsonArrayWrapper openCloseArray = openday.getArray("open-close");

                                                // An empty days list means the open-close times
                                                // apply to all seven weekdays.
                                                if (days.size() == 0) {
                                                    days.add("MONDAY");
                                                    days.add("TUESDAY");
                                                    days.add("WEDNESDAY");
                                                    days.add("THURSDAY");
                                                    days.add("FRIDAY");
                                                    days.add("SATURDAY");
                                                    days.add("SUNDAY");
                                                }

                                                for (int dowIndex = 0; dowIndex < days.size(); dowIndex++) {
                                                    String dow = days.getString(dowIndex);

                                                    // A name matching none of the seven leaves dayNum 0,
                                                    // which equals no Calendar weekday constant, since
                                                    // those run from 1 to 7.
                                                    int dayNum = 0;

                                                    if ("MONDAY".equals(dow)) {
                                                        dayNum = Calendar.MONDAY;
                                                    }

                                                    if ("TUESDAY".equals(dow)) {
                                                        dayNum = Calendar.TUESDAY;
                                                    }

                                                    if ("WEDNESDAY".equals(dow)) {
                                                        dayNum = Calendar.WEDNESDAY;
                                                    }

                                                    if ("THURSDAY".equals(dow)) {
                                                        dayNum = Calendar.THURSDAY;
                                                    }

                                                    if ("FRIDAY".equals(dow)) {
                                                        dayNum = Calendar.FRIDAY;
                                                    }

                                                    if ("SATURDAY".equals(dow)) {
                                                        dayNum = Calendar.SATURDAY;
                                                    }

                                                    if ("SUNDAY".equals(dow)) {
                                                        dayNum = Calendar.SUNDAY;
                                                    }

                                                    OpenDay openDay = new OpenDay();
                                                    intervall.getOpenDays().add(openDay);
                                                    openDay.setDayNum(dayNum);

                                                    for (int intervallIndex = 0; intervallIndex < openCloseArray
                                                            .size(); intervallIndex++) {
                                                        JsonObjectWrapper o = openCloseArray.getObject(intervallIndex);
                                                        OpenDayIntervall openDayIntervall = new OpenDayIntervall();
                                                        openDay.getDayIntervalls().add(openDayIntervall);

                                                        // Times are hour:minute strings split on ':'.
                                                        String[] openSplit = o.getString("open").split(":");
                                                        String[] closeSplit = o.getString("close").split(":");

                                                        openDayIntervall.setFromHour(Integer.parseInt(openSplit[0]));
                                                        openDayIntervall.setFromMinute(Integer.parseInt(openSplit[1]));
                                                        openDayIntervall.setToHour(Integer.parseInt(closeSplit[0]));
                                                        openDayIntervall.setToMinute(Integer.parseInt(closeSplit[1]));

                                                        // A close time of 00:00 means midnight at the end of
                                                        // the day and is stored as hour 24 so the interval
                                                        // ends after it starts; 20:00 to 00:00 becomes 20:00
                                                        // to 24:00.
                                                        if (openDayIntervall.getToHour() == 0
                                                                && openDayIntervall.getToMinute() == 0) {
                                                            openDayIntervall.setToHour(24);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex1) {
                                    Log.w(PoiManager.class.getName(), "Cannot parse open for POI: " +
                                            jsonObjectWrapper.toString(), ex1);
                                }
                            }

                            // Reached only when every required field parsed; the POI goes into
                            // both the shared list and the local id map used later to link events.
                            extraPois.add(poi);
                            poisById.put(poi.getId(), poi);
                        } catch (Exception ex1) {
                            Log.e(PoiManager.class.getName(), "Cannot load POI: " +
                                    jsonObjectWrapper.toString(), ex1);
                        }
                    }

                    reader.endArray();
                }
            }

            reader.endObject();
        } catch (Exception ex1) {
            logger.error("Cannot read extra POIs!", ex1);
        }
    }

    /**
     * Compares two calendars by day only, ignoring time: 0 for the same year and day of year, -1
     * when date1 falls on an earlier day, 1 when later. The <= in the second test acts as <
     * because equal days have already returned.
     */
    private int compareDays(Calendar date1, Calendar date2) {
        if (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) == date2.get
                (Calendar.DAY_OF_YEAR)) {
            return 0;
        }

        if (date1.get(Calendar.YEAR) < date2.get(Calendar.YEAR) || (date1.get(Calendar.YEAR) == date2.get(Calendar
                .YEAR) && date1.get(Calendar.DAY_OF_YEAR) <= date2.get(Calendar.DAY_OF_YEAR))) {
            return -1;
        }

        return 1;
    }

    /**
     * Writes all five counters back to the row for this id and date. It relies on
     * getOrCreateStatistics having inserted that row, because update changes nothing when the row
     * is absent.
     */
    private void saveStatistics(int poiId, Date date, PoiStatistics statistics) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("quickView", statistics.quickViewCount);
        contentValues.put("detailView", statistics.detailViewCount);
        contentValues.put("openEmail", statistics.openEmailCount);
        contentValues.put("openWeb", statistics.openWebCount);
        contentValues.put("openPhone", statistics.openPhoneCount);

        getDatabase().update("PoiStatistics", contentValues, "id = ? and date = ?",
                new String[]{String.valueOf(poiId), DateUtil.formatDate(date)});
    }

    /**
     * Builds a fresh list from extraPois for the current filterMode; foretaste POIs are left out
     * in every mode, and an unrecognised mode gives an empty list. getFilteredPois sorts and
     * caches the result.
     */
    private List<ExtraPOI> filterPoisByMode() {
        List<ExtraPOI> filtered = new ArrayList<>();

        if (extraPois == null) {
            return filtered;
        }

        // Mode 1 keeps POIs in any selected category; addFavorite adds category 5 to favourite
        // POIs so a favourites selection finds them here.
        if (filterMode == 1) {
            // 5 is the favourites category
            if (selectedCategoryIds.contains(5)) {
                for (ExtraPOI poi : extraPois) {
                    if (hasSelectedCategory(poi) && !poi.isForetaste()) {
                        filtered.add(poi);
                    }
                }
            } else {
                for (ExtraPOI poi : extraPois) {
                    if (hasSelectedCategory(poi) && !poi.isForetaste()) {
                        filtered.add(poi);
                    }
                }
            }
        }

        if (filterMode == 0) {
            for (POI poi : extraPois) {
                if (isCategoryEnabled(poi.getMainCategory()) && !poi.isForetaste()) {
                    filtered.add((ExtraPOI) poi);
                }
            }
        }

        // Mode 3 also admits POIs with priority below 3 whatever their category's flag.
        if (filterMode == 3) {
            for (POI poi : extraPois) {
                if ((isCategoryEnabled(poi.getMainCategory()) || poi.getPriority() < 3) &&
                        !poi.isForetaste()) {
                    filtered.add((ExtraPOI) poi);
                }
            }
        }

        // Mode 2 ignores category flags and drops every POI tied to an event category.
        if (filterMode == 2) {
            for (ExtraPOI poi : extraPois) {
                if (!poi.isForetaste() && !isInEventCategory(poi)) {
                    filtered.add(poi);
                }
            }
        }

        return filtered;
    }

    /**
     * Opens pois.db from the resolved content path on first use and returns the same handle
     * afterwards. Opening read-write requires the file to exist already; no tables are created
     * here.
     */
    private SQLiteDatabase getDatabase() {
        if (database != null) {
            return database;
        }

        String fileName = AppSettings.resolveFile("pois.db");

        database = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READWRITE);
        return database;
    }

    /**
     * Returns the POI id for an unlock code, or 0 both for unknown codes and for codes shared by
     * several POIs.
     */
    public int getPoiIdForUnlockCode(String unlockCode) {
        if (poiIdByUnlockCode.containsKey(unlockCode)) {
            return poiIdByUnlockCode.get(unlockCode);
        } else {
            return 0;
        }
    }

    /**
     * Returns the live values view of the tour POI map, so it reflects later loads and
     * clearPoiCache.
     */
    public Collection<POI> getAllPois() {
        return poiById.values();
    }

    /**
     * Top-level events of the main event category, sorted by title with String.compareTo, which
     * orders by character code and is case-sensitive.
     */
    public List<ExtraPOI> getTopLevelPoisSorted() {
        List<ExtraPOI> poiList = new ArrayList<>();
        for (ExtraPOI poi : extraPois) {
            if (poi.getParentEvent() == 0 && poi.getMainCategory() == PoiCategory.mainEventCategoryId) {
                poiList.add(poi);
            }
        }

        Collections.sort(poiList, new Comparator<ExtraPOI>() {
            @Override
            public int compare(ExtraPOI lhs, ExtraPOI rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        return poiList;
    }

    /**
     * Groups current top-level events by root for a category and its descendants, or for all
     * categories when categoryId is 0. The result is cached for the last category and location: a
     * category change drops the cache, and a different location rebuilds it.
     */
    public List<PoiGroup> getNearbyPois(int categoryId) {
        if (nearbyCategoryId != categoryId) {
            nearbyPoiGroups = null;
        }

        nearbyCategoryId = categoryId;

        Location location = app.getRegistrableSingleton(GpsTracker.class).getLocation();
        // The cached groups are reused when the tracker's location equals the one from the last
        // build.
        if (location.equals(lastNearbyLocation) && nearbyPoiGroups != null) {
            return nearbyPoiGroups;
        }

        List<Integer> categoryIds = new ArrayList<>();
        List<ExtraPOI> pois = new ArrayList<>();

        if (categoryId != 0) {
            collectDescendantCategoryIds(categoryIds, categoryId);

            for (ExtraPOI poi : extraPois) {
                if (poi.getParentEvent() != 0) {
                    continue;
                }

                boolean categoryFound = false;

                for (Integer catId : poi.getMainCategories()) {
                    if (categoryIds.contains(catId)) {
                        categoryFound = true;
                        break;
                    }
                }

                if (categoryFound) {
                    pois.add(poi);
                }
            }
        } else {
            for (ExtraPOI poi : extraPois) {
                if (poi.getParentEvent() != 0) {
                    continue;
                }

                pois.add(poi);
            }
        }

        // buildPoiGroups keeps only event POIs that are open now, so non-event POIs collected
        // above do not reach the groups.
        nearbyPoiGroups = buildPoiGroups(pois, true);
        lastNearbyLocation = location;

        return nearbyPoiGroups;
    }

    /**
     * Returns the stored reminder settings for a POI, or null when none is stored.
     */
    public Reminder getReminder(int poiId) {
        if (reminderMap == null) {
            return null;
        }

        return reminderMap.get(poiId);
    }

    @Override
    public void clear() {
        // The enable map is saved here, not in setCategoryEnabled.
        clearPoiCache();

        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("poiCategoryEnabledMap", categoryEnabled);
    }

    /**
     * Resolves each reminder id through getExtraPoiById in list order; an id not found among
     * extraPois adds a null entry.
     */
    public List<POI> getReminderPois() {
        List<POI> pois = new ArrayList<>();

        for (Integer poiId : reminderPoiIds) {
            pois.add(getExtraPoiById(poiId));
        }

        return pois;
    }

    public boolean hasUnlockCode(String unlockCode) {
        return poiIdByUnlockCode.containsKey(unlockCode);
    }

    /**
     * Records a moment as favourite, persists the set and invalidates the getFilteredPois cache.
     */
    public void addMomentFavorite(Moment moment) {
        favoriteMomentIds.put(moment.getId(), true);

        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("MomentFavorites", favoriteMomentIds);

        lastLocation = null;
    }

    /**
     * Works out when a reminder should fire: the delay for the reminder's time index, in
     * milliseconds, is subtracted from startDate, so a delay of 3,600,000 fires one hour before
     * the start. In-app reminders are scheduled at that time; otherwise a calendar event is added
     * and its id stored on the reminder. Returns null when reminder or startDate is null, or when
     * the calendar event id comes back as 0.
     */
    public Date scheduleReminder(ExtraPOI extraPOI, Date startDate, Date endDate, Reminder
            reminder) {
        Date scheduleTime = null;

        if (reminder == null || startDate == null) {
            return null;
        }

        ReminderScheduler scheduler = new ReminderScheduler(app);
        long delay = ReminderScheduler.getReminderDelay(reminder.getTimeIndex());
        scheduleTime = new Date(startDate.getTime() - delay);

        if (reminder.getInApp()) {
            scheduler.scheduleReminder(scheduleTime, extraPOI);
        } else {
            long eventId = scheduler.addCalendarEvent(startDate, endDate, extraPOI, delay);
            reminder.setEventID(eventId);

            if (eventId == 0) {
                return null;
            }
        }

        return scheduleTime;
    }

    /**
     * Each increment method reads today's row, creating it if needed, adds one to a single counter
     * and writes the row back as a separate update.
     */
    public void incrementDetailView(int poiId) {
        Date date = new Date();
        PoiStatistics statistics = getOrCreateStatistics(poiId, date);
        statistics.detailViewCount++;
        saveStatistics(poiId, date, statistics);
    }

    /**
     * Persists the favourite and tags the matching ExtraPOI with category 5 once, so category
     * filters and a favourites selection include it without a reload.
     */
    public void addFavorite(POI poi) {
        this.favoritePoiIds.put(poi.getId(), true);
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("POIFavorites", favoritePoiIds);

        lastLocation = null;

        ExtraPOI extraPOI = getExtraPoiById(poi.getId());

        if (extraPOI != null && !extraPOI.getMainCategories().contains(5)) {
            extraPOI.getMainCategories().add(5);
        }
    }

    public void incrementOpenEmail(int poiId) {
        Date date = new Date();
        PoiStatistics statistics = getOrCreateStatistics(poiId, date);
        statistics.openEmailCount++;
        saveStatistics(poiId, date, statistics);
    }

    /**
     * Forgets the tour POI map and its path key so the next loadPoisFromFile call reads again.
     */
    public void clearPoiCache() {
        poiFilePath = null;
        poiById.clear();
    }

    public void incrementOpenPhone(int poiId) {
        Date date = new Date();
        PoiStatistics statistics = getOrCreateStatistics(poiId, date);
        statistics.openPhoneCount++;
        saveStatistics(poiId, date, statistics);
    }

    /**
     * Resets every cache key so the next loadAllPois, loadCategories and getEventDays rebuild from
     * files; extraPois itself stays until loadAllPois replaces it.
     */
    public void clearCache() {
        categoriesFileName = null;
        extraPoisFilePath = null;
        lastLocation = null;
        lastNearbyLocation = null;
        eventDays = null;
        clearPoiCache();
    }

    /**
     * Loads the extra POIs and the tour POI files again, e.g. after clearCache for a new language.
     */
    public void reload() {
        loadAllPois();
        loadPoiFiles();
    }

    public void incrementOpenWeb(int poiId) {
        Date date = new Date();
        PoiStatistics statistics = getOrCreateStatistics(poiId, date);
        statistics.openWebCount++;
        saveStatistics(poiId, date, statistics);
    }

    /**
     * Deletes every statistics row for all POIs and dates.
     */
    public void clearStatistics() {
        getDatabase().delete("PoiStatistics", null, null);
    }

    public void incrementQuickView(int poiId) {
        Date date = new Date();
        PoiStatistics statistics = getOrCreateStatistics(poiId, date);
        statistics.quickViewCount++;
        saveStatistics(poiId, date, statistics);
    }

    /**
     * Exports all statistics rows ordered by date as a JSON array string. Before the first row of
     * each date it adds a marker object whose d holds that date's digits: characters 0 to 3, 5 to
     * 6 and 8 to 9 of the stored value joined into eight digits. Each row then gives the POI id
     * and the five counters under QV, DV, OE, OW and OP. On a database error the rows built so far
     * are returned.
     */
    public String getStatisticsJson() {
        JSONArray jsonArray = new JSONArray();

        try {
            Cursor cursor = getDatabase().query("PoiStatistics", null, null, null, null, null, "date");
            String previousDate = null;

            while (cursor.moveToNext()) {
                String dateStr = cursor.getString(1);
                String date = dateStr.substring(0, 4) + dateStr.substring(5, 7) + dateStr.substring(8, 10);
                if (!date.equals(previousDate)) {
                    previousDate = date;

                    JSONObject row = new JSONObject();
                    row.put("d", date);
                    jsonArray.put(row);
                }

                JSONObject row = new JSONObject();
                row.put("id", cursor.getString(0));
                row.put("QV", cursor.getInt(2));
                row.put("DV", cursor.getInt(3));
                row.put("OE", cursor.getInt(4));
                row.put("OW", cursor.getInt(5));
                row.put("OP", cursor.getInt(6));
                jsonArray.put(row);
            }

            cursor.close();
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        return jsonArray.toString();
    }

    /**
     * Removes category 5 from the given object directly, whereas removeFavoritePoi looks the
     * ExtraPOI up by id first.
     */
    public void removeFavorite(ExtraPOI extraPOI) {
        favoritePoiIds.remove(extraPOI.getId());
        extraPOI.getMainCategories().remove(Integer.valueOf(5));
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("POIFavorites", favoritePoiIds);
        lastLocation = null;
    }

    /**
     * Builds one DayEvents per day, starting now, on which at least one top-level event is open.
     * With categoryId 0 only event POIs are considered; with another id, every POI in that
     * category or its descendants is included. The walk runs up to the latest interval end among
     * the chosen POIs, and the list is cached per category until clearCache or a different
     * category.
     */
    public List<DayEvents> getEventDays(int categoryId) {
        if (eventCategoryId != categoryId) {
            eventDays = null;
        }

        if (eventDays != null) {
            return eventDays;
        }

        eventCategoryId = categoryId;
        List<Integer> categoryIds = new ArrayList<>();

        if (categoryId != 0) {
            collectDescendantCategoryIds(categoryIds, categoryId);
        }

        eventDays = new ArrayList<>();

        Date from = new Date();

        Calendar cal = Calendar.getInstance();
        Date maxDate = new Date();
        List<ExtraPOI> pois = new ArrayList<>();

        for (ExtraPOI poi : extraPois) {
            if (categoryId != 0) {
                boolean categoryFound = false;

                for (Integer catId : poi.getMainCategories()) {
                    if (categoryIds.contains(catId)) {
                        categoryFound = true;
                        break;
                    }
                }

                if (!categoryFound) {
                    continue;
                }
            }

            // Non-event POIs are dropped only in the all-categories case.
            if (poi.getMainCategory() != PoiCategory.mainEventCategoryId && !isEventCategory(poi.getMainCategory())) {
                if (categoryId == 0) {
                    continue;
                }
            }

            pois.add(poi);
            // maxDate starts at now and grows to the latest end date, so POIs without future
            // intervals add no days.
            for (OpenIntervall intervall : poi.getIntervalls()) {
                if (intervall.getToDate().after(maxDate)) {
                    maxDate = intervall.getToDate();
                }
            }
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(from);

        // Days advance from the current time of day; isOpenOnDay receives the weekday and that
        // day's timestamp.
        while (maxDate.after(cal1.getTime())) {
            DayEvents day = new DayEvents();
            day.date = cal1.getTime();

            for (ExtraPOI poi : pois) {
                if (poi.isOpenOnDay(cal1.get(Calendar.DAY_OF_WEEK), cal1.getTimeInMillis())) {
                    if (poi.getParentEvent() == 0)
                        day.pois.add(poi);
                }
            }

            try {
                // Orders a day's events by the start of their first daily interval in minutes:
                // 9:30 is 570 and 14:00 is 840, so 9:30 comes first. A POI without that data
                // compares as equal.
                Collections.sort(day.pois, new Comparator<ExtraPOI>() {
                    @Override
                    public int compare(ExtraPOI lhs, ExtraPOI rhs) {
                        int result = 0;

                        try {
                            OpenIntervall oi1 = lhs.getIntervalls().get(0);
                            OpenDay od1 = oi1.getOpenDays().get(0);
                            OpenDayIntervall odi1 = od1.getDayIntervalls().get(0);

                            OpenIntervall oi2 = rhs.getIntervalls().get(0);
                            OpenDay od2 = oi2.getOpenDays().get(0);
                            OpenDayIntervall odi2 = od2.getDayIntervalls().get(0);

                            result = (odi1.getFromHour() * 60 + odi1.getFromMinute()) - (odi2.getFromHour() *
                                    60 + odi2.getFromMinute());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return result;
                    }
                });
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }

            if (day.pois.size() > 0) {
                eventDays.add(day);
            }

            cal1.add(Calendar.DAY_OF_YEAR, 1);
        }

        return eventDays;
    }

    /**
     * Checks the persisted reminder id list, not reminderMap.
     */
    public boolean isReminder(POI poi) {
        return reminderPoiIds.contains(poi.getId());
    }

    /**
     * Returns the review id stored for a POI, or 0 when no PoiReviews row exists.
     */
    public int getReviewDbId(int poiId) {
        int res = 0;
        Cursor cursor = getDatabase().query("PoiReviews", new String[]{"dbId"}, "id = ?", new String[]{String.valueOf(poiId)},
                null, null, null);

        if (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }

        cursor.close();

        return res;
    }

    /**
     * Reads one encrypted tour file and adds its POIs from the JSON array named by type to
     * poiById. The tour id is the file name after its first eight characters up to the next
     * underscore, so poidata_12_en.gh gives 12; a non-number leaves walkId 0 but keeps the string
     * as tour id. Foretaste entries get coordinates 0,0 and the foretaste flag. JSON errors abort
     * the file and propagate to the caller.
     */
    public void loadPoisFromFile(File file, boolean clear, String type) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String fileNameRest = file.getName().substring(8);
        String walkIdStr = fileNameRest.substring(0, fileNameRest.indexOf("_"));
        int walkId = 0;
        try {
            walkId = Integer.parseInt(walkIdStr);
        } catch (NumberFormatException ex) {
            Log.e(PoiManager.class.getName(), "Invalid tour ID: " + walkIdStr);
        }

        // Skips a file identical to the last one read; only the most recent path is remembered.
        if (file.getAbsolutePath().equals(poiFilePath)) {
            return;
        }

        // With clear false, POIs accumulate across files, which is how loadPoiFiles calls this.
        if (clear || poiById == null) {
            poiById = new HashMap<>();
        }

        InputStream is = new FileInputStream(file);
        JSONObject jsonObject = new JSONObject(ResourceDecryptor.decryptToString(is));
        JSONArray jsonArray = jsonObject.getJSONArray(type);

        for (int poiIndex = 0; poiIndex < jsonArray.length(); poiIndex++) {
            JSONObject jsonPoi = jsonArray.getJSONObject(poiIndex);

            JSONArray jsonPictures = jsonPoi.getJSONArray("pictures");

            POI poi = new POI();
            poi.setTourId(walkIdStr);
            poi.setId(jsonPoi.getInt("id"));
            double latitude = jsonPoi.optDouble("latitude", 0);
            double longitude = jsonPoi.optDouble("longitude", 0);

            if ("foretastes".equals(type)) {
                latitude = 0;
                longitude = 0;
                poi.setForetaste(true);
            }

            poi.setCoordinate(new GAHGeoPoint(latitude, longitude));
            poi.setSoundFileId(jsonPoi.optInt("sound file", 0));
            poi.setTitle(jsonPoi.getString("title"));
            poi.setDescription(jsonPoi.getString("description"));
            poi.setPriority(jsonPoi.optInt("priority", 0));
            poi.setRadius(jsonPoi.optInt("radius", 0));
            poi.setHiddenStatus(jsonPoi.optInt("hidden status", 0));
            poi.setHiddenTitle(jsonPoi.optInt("title hidden", 0) == 1);
            poi.setHtmlFile(jsonPoi.optString("html file", null));
            poi.setHtmlNavBarMode(jsonPoi.optInt("html navigation bar mode", 0));
            poi.setHtmlSoundPlayerMode(jsonPoi.optInt("html sound player mode", 2));
            poi.setStopNavigation(jsonPoi.optInt("stop navigation", 0) == 1);

            poi.setWeb(jsonPoi.optString("web", ""));
            poi.setWebTitle(jsonPoi.optString("web_title", ""));

            poi.setWalkId(walkId);

            for (int pictureIndex = 0; pictureIndex < jsonPictures.length(); pictureIndex++) {
                JSONObject jsonPicture = jsonPictures.getJSONObject(pictureIndex);
                POIPicture picture = new POIPicture(
                        jsonPicture.getString("id"),
                        jsonPicture.getString("caption"),
                        jsonPicture.optString("video", null));
                poi.getPictures().add(picture);
            }

            if (jsonPoi.has("extra voices")) {
                JSONArray extraVoices = jsonPoi.getJSONArray("extra voices");
                for (int evIndex = 0; evIndex < extraVoices.length(); evIndex++) {
                    JSONObject jsonVoice = extraVoices.getJSONObject(evIndex);
                    POIVoice poiVoice = new POIVoice();
                    poiVoice.setId(jsonVoice.getInt("id"));
                    poiVoice.setCaption(jsonVoice.getString("caption"));
                    poi.getExtraVoices().add(poiVoice);
                }
            }
            // A later POI with the same id replaces the earlier one.
            poiById.put(jsonPoi.getInt("id"), poi);
        }
        // Recorded only after every POI parsed, so a file that failed is read again on the next
        // call.
        poiFilePath = file.getAbsolutePath();
    }

    /**
     * Loads every tour POI file for the current language, lower-cased, first from the content
     * directory and then from each folder under the walks directory, accumulating into poiById. A
     * failing file is logged and the rest still load.
     */
    public void loadPoiFiles() {
        LocalizedStrings ls = app.getRegistrableSingleton(LocalizedStrings.class);

        // Before the first language is chosen there are no tour POI files to load.
        if (ls.getLanguage() == null) {
            return;
        }

        String lang = ls.getLanguage().toLowerCase();
        File[] files;

        files = new File(AppSettings.getContentDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File directory, String fileName) {
                return fileName.startsWith("poidata_") && fileName.endsWith("_" + lang + ".gh");
            }
        });

        for (File file : files) {
            try {
                loadPoisFromFile(file, false, "pois");
            } catch (Exception ex1) {
                logger.error("Cannot load poi file: " + file, ex1);
            }
        }

        File folderFile = new File(AppSettings.walksDir);
        File[] folderList = folderFile.listFiles();

        for (File folder : folderList) {
            files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File directory, String fileName) {
                    return fileName.startsWith("poidata_") && fileName.endsWith("_" + lang + ".gh");
                }
            });

            // Entries that are not directories give null from listFiles and are skipped.
            if (files == null) {
                continue;
            }

            for (File file : files) {
                try {
                    loadPoisFromFile(file, false, "pois");
                } catch (Exception ex1) {
                    logger.error("Cannot load poi file: " + file, ex1);
                }
            }
        }
    }

    /**
     * Reads the contentpackages file into a new id-keyed array, then marks each package that
     * ContentPackageStore has persisted for this language as registered with its stored version.
     * If the file is missing the previous array is kept; any other error stops loading and is
     * logged.
     */
    public void loadContentPackages() {
        LocalizedStrings ls = app.getRegistrableSingleton(LocalizedStrings.class);

        try {
            File file = new File(ls.getContentFile("contentpackages"));
            if (!file.exists()) {
                return;
            }

            contentPackages = new SparseArray<>();

            JsonReader reader = ResourceDecryptor.openDecryptedReader(new FileInputStream(file));
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("contentpackages".equals(name)) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(
                                com.google.gson.internal.Streams.parse(reader).getAsJsonObject());

                        try {
                            ContentPackage contentPackage = new ContentPackage(
                                    jsonObjectWrapper.getInt("id"),
                                    jsonObjectWrapper.getString("name"));
                            // SparseArray.append is cheapest for ascending ids and still inserts
                            // correctly when they are not ascending.
                            contentPackages.append(contentPackage.getId(), contentPackage);
                        } catch (Exception ex1) {
                            Log.e(PoiManager.class.getName(), "Cannot load content package: " +
                                    jsonObjectWrapper.toString(), ex1);
                        }
                    }

                    reader.endArray();
                }
            }

            reader.endObject();
            reader.close();

            ContentPackageStore contentPackageStore = new ContentPackageStore(app, ls.getLanguage());
            List<ContentPackagePersistent> persistentList = contentPackageStore.loadPersistedPackages();

            if (persistentList != null) {
                for (ContentPackagePersistent p : persistentList) {
                    ContentPackage contentPackage = contentPackages.get(p.getContentPackageId());

                    // A stored package that the file no longer lists is skipped.
                    if (contentPackage == null) {
                        continue;
                    }
                    contentPackage.setRegistered(true);
                    contentPackage.setVersion(p.getVersion());
                }
            }
        } catch (Exception ex1) {
            logger.error("Cannot load extra POIs!", ex1);
        }
    }

    /**
     * Rebuilds extraPois and its side indexes. The extra_pois file and each registered package's
     * file, extra_pois_ followed by the package id, are parsed into the same maps; then child
     * events are attached to their parents and related-POI links are made two-way. Moments and
     * tour sights are appended after that, favourites get category 5, and loadCategories runs
     * last.
     */
    public void loadAllPois() {
        LocalizedStrings ls = app.getRegistrableSingleton(LocalizedStrings.class);

        try {
            File file = new File(ls.getContentFile("extra_pois"));
            // The path is the cache key. clearCache resets it so that the next call reloads. The
            // early return leaves all loaded state as it was, and it also skips loading moments
            // and categories.
            if (file.getAbsolutePath().equals(extraPoisFilePath)) {
                return;
            }

            // Local id map used only to attach child events below.
            Map<Integer, ExtraPOI> poisById = new HashMap<>();
            extraPois = new ArrayList<>();
            poisByLayer = new HashMap<>();
            categoryCounts = new HashMap<>();
            poiIdByUnlockCode = new HashMap<>();
            poiByQrCode.clear();

            // Codes the user has entered, or an empty map when none are stored.
            Map<String, Boolean> unlockCodes = (Map<String, Boolean>) GuideAtHandApplication.getInstance()
                    .getRegistrableSingleton(PersistentStore.class)
                    .getOrDefault("unlock_codes", new HashMap<>());

            // Without the extra_pois file, moments, tour sights and categories are still loaded.
            if (file.exists()) {
                loadExtraPois(file, poisById, unlockCodes);
            }

            // Packages are loaded first so that isRegistered reflects the stored registrations.
            loadContentPackages();
            for (int contentPackageIdx = 0; contentPackageIdx < contentPackages.size(); contentPackageIdx++) {
                ContentPackage cp = contentPackages.valueAt(contentPackageIdx);
                if (cp.isRegistered()) {
                    File packageFile = new File(ls.getContentFile("extra_pois_" + cp.getId()));
                    if (!packageFile.exists()) {
                        continue;
                    }

                    loadExtraPois(packageFile, poisById, unlockCodes);
                }
            }

            // Set only when the code above finished without throwing, so a failed load is retried
            // on the next call.
            extraPoisFilePath = file.getAbsolutePath();
            lastLocation = null;

            // Each POI with a parent_event is added to its parent's child list; a parent id that
            // was not loaded is logged.
            for (ExtraPOI poi : extraPois) {
                if (poi.getParentEvent() > 0) {
                    try {
                        poisById.get(poi.getParentEvent()).getChildEvents().add(poi);
                    } catch (Exception ex) {
                        Log.e("extra_pois", "cannot add children: " + poi.getId(), ex);
                    }
                }
            }

            // For every id in a POI's pois list, the referenced POI gets this POI's id in its own
            // list, so a link listed on one side becomes visible from both.
            for (ExtraPOI poi : extraPois) {
                for (Integer id : poi.getPois()) {
                    try {
                        ExtraPOI parent = getExtraPoiById(id);

                        List<Integer> pois;
                        if (parent != null) {
                            pois = parent.getPois();
                        } else {
                            pois = new ArrayList<>();
                        }

                        if (!pois.contains(poi.getId())) {
                            pois.add(poi.getId());
                        }
                    } catch (Exception ex) {
                        Log.e("extra_pois", "Cannot assign " + poi.getId() + " to " + id);
                    }
                }
            }
        } catch (Exception ex1) {
            logger.error("Cannot load extra POIs!", ex1);
        }

        // Moments are appended even if reading the extra POI files threw; each becomes an ExtraPOI
        // with main category 1, the id loadCategories gives the moment category.
        MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);

        for (Moment moment : momentDao.getAllMoments()) {
            ExtraPOI poi = new ExtraPOI();
            poi.setId(moment.getId());
            poi.setCoordinate(moment.getCoordinate());
            poi.setDescription(moment.getDescription());
            poi.setCategory(ls.getString("Moments"));
            poi.setMainCategory(1);
            poi.setTitle(moment.getTitle());
            extraPois.add(poi);
        }

        // Adds each POI from the tour files of the current language as a sight-category ExtraPOI,
        // with the walk id taken from the second underscore-separated part of the file name, so 12
        // from poidata_12_en.gh.
        try {
            Map<Integer, Boolean> ids = new HashMap<>();

            File folderFile = new File(AppSettings.walksDir);
            File[] folderList = folderFile.listFiles();

            for (File folder : folderList) {
                File[] files = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File directory, String fileName) {
                        return fileName.startsWith("poidata_");
                    }
                });

                if (files == null) {
                    continue;
                }

                for (File file : files) {
                    if (!file.getAbsolutePath().endsWith(ls.getLanguage() + ".gh")) {
                        continue;
                    }

                    int walkId = 0;
                    try {
                        String fileName = file.getName();
                        String[] fileNameSplit = fileName.split("_");
                        walkId = Integer.parseInt(fileNameSplit[1]);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                    InputStream is = new FileInputStream(file);
                    JSONObject jsonObject = new JSONObject(ResourceDecryptor.decryptToString(is));
                    JSONArray jsonArray = jsonObject.getJSONArray("pois");

                    for (int poiIndex = 0; poiIndex < jsonArray.length(); poiIndex++) {
                        JSONObject jsonPoi = jsonArray.getJSONObject(poiIndex);

                        // a POI shared by several tours is added only once
                        if (ids.containsKey(jsonPoi.getInt("id"))) {
                            continue;
                        }

                        ExtraPOI poi = new ExtraPOI();

                        double latitude = jsonPoi.getDouble("latitude");
                        double longitude = jsonPoi.getDouble("longitude");

                        poi.setCoordinate(new GAHGeoPoint(latitude, longitude));
                        poi.setWalkId(walkId);
                        poi.setTitle(jsonPoi.getString("title"));
                        poi.setDescription(jsonPoi.getString("description"));
                        poi.setPriority(jsonPoi.getInt("priority"));
                        // Uses whatever PoiCategory.sightCategoryId holds now; loadCategories,
                        // which can change it, runs after this loop.
                        poi.setMainCategory(PoiCategory.sightCategoryId);
                        poi.getMainCategories().add(PoiCategory.sightCategoryId);
                        poi.setCategory(ls.getString("InterestingSight"));
                        poi.setId(jsonPoi.getInt("id"));
                        poi.setHiddenStatus(jsonPoi.optInt("hidden status", 0));
                        poi.setHiddenTitle(jsonPoi.optInt("title hidden", 0) == 1);
                        poi.setAngleOffset(jsonPoi.optInt("kw_panorama", -1));

                        JSONArray jsonPictures = jsonPoi.optJSONArray("pictures");

                        if (jsonPictures != null) {
                            for (int pictureIndex = 0; pictureIndex < jsonPictures.length(); pictureIndex++) {
                                JSONObject jsonObject1 = jsonPictures.getJSONObject(pictureIndex);

                                POIPicture picture = new POIPicture(jsonObject1.getString("id"),
                                        jsonObject1.getString("caption"),
                                        jsonObject1.optString("video", null));
                                poi.getPictures().add(picture);
                            }
                        }

                        ids.put(jsonPoi.getInt("id"), true);
                        extraPois.add(poi);

                        if (!categoryCounts.containsKey(PoiCategory.sightCategoryId)) {
                            categoryCounts.put(PoiCategory.sightCategoryId, 0);
                        }

                        categoryCounts.put(PoiCategory.sightCategoryId, categoryCounts.get(PoiCategory.sightCategoryId) + 1);
                    }
                }
            }

            // Favourites are tagged only now, after all sources are in the list, so tour sights
            // and moments are covered too.
            for (ExtraPOI poi : extraPois) {
                if (isFavoriteExtraPoi(poi) && !poi.getMainCategories().contains(5)) {
                    poi.getMainCategories().add(5);
                }
            }
        } catch (Exception ex1) {
            logger.error("Cannot load standard pois as extra pois!", ex1);
        }

        loadCategories();
    }

    /**
     * Builds the category list for the current language, unless that file was already loaded.
     * Built-in categories come first: favourites (5), category 3 unless the set id is 102, and an
     * event placeholder that is not added to the list. File categories follow in file order, then
     * moments (1). Enabled flags come from the store, except that built-ins are forced on and file
     * categories new to the map start off unless they carry a default key.
     */
    public void loadCategories() {
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        LocalizedStrings ls = app.getRegistrableSingleton(LocalizedStrings.class);

        if (ls.getLanguage() == null) {
            return;
        }

        try {
            String fileName = "categories_" + ls.getLanguage() + ".gh";

            if (fileName.equals(categoriesFileName)) {
                return;
            }

            categories = new ArrayList<>();
            categoryEnabled = new HashMap<>();

            if (store.contains("poiCategoryEnabledMap")) {
                categoryEnabled = (HashMap<Integer, Boolean>) store.get("poiCategoryEnabledMap");
            }

            List<PoiCategory> defaultCategories = new ArrayList<>();

            PoiCategory category = new PoiCategory(this);
            category.setId(5);
            category.setPictureId(5);
            category.setName(ls.getString("Favourites"));
            defaultCategories.add(category);
            // Built-in categories are enabled on every load, overriding a stored false.
            categoryEnabled.put(category.getId(), true);
            categories.add(category);

            if (!"102".equals(AppSettings.setId)) {
                category = new PoiCategory(this);
                category.setId(3);
                category.setPictureId(3);
                category.setName(ls.getString("RecomendedPoi"));
                defaultCategories.add(category);
                categoryEnabled.put(category.getId(), true);
                categories.add(category);
            }

            PoiCategory eventCategory = new PoiCategory(this);
            eventCategory.setId(PoiCategory.mainEventCategoryId);
            eventCategory.setPictureId(2);
            eventCategory.setName("Események");
            defaultCategories.add(eventCategory);
            categoryEnabled.put(eventCategory.getId(), true);

            File file = new File(AppSettings.resolveFile(fileName));
            InputStream is = new FileInputStream(file);
            JSONObject jsonObject = new JSONObject(ResourceDecryptor.decryptToString(is));
            JSONArray jsonArray = jsonObject.getJSONArray("categories");

            Map<Integer, Boolean> parentIds = new HashMap<>();

            for (int catIndex = 0; catIndex < jsonArray.length(); catIndex++) {
                JSONObject object = jsonArray.getJSONObject(catIndex);
                category = new PoiCategory(this);
                category.setId(object.getInt("id"));
                category.setPictureId(object.getInt("picture_id"));
                category.setName(object.getString("name"));
                category.setParentId(object.optInt("parent_category", 0));

                // Stored flags win; a new category with a default key is only marked default here
                // and gets no enable entry.
                if (!categoryEnabled.containsKey(category.getId())) {
                    if (object.has("default")) {
                        defaultCategories.add(category);
                    } else {
                        categoryEnabled.put(category.getId(), false);
                    }
                }

                category.setHideFromTimeline(object.optInt("hide_from_timeline", 0) > 0);
                category.setShowFavoriteButton(object.optInt("show_favorite_button", 0) > 0);
                category.setOrdered(object.optInt("ordered", 0) > 0);
                category.setGroup(object.optString("group"));

                JSONArray poiArray = object.optJSONArray("pois");

                if (poiArray != null) {
                    for (int poiIdIdx = 0; poiIdIdx < poiArray.length(); poiIdIdx++) {
                        int id = poiArray.optInt(poiIdIdx);
                        category.getPoiIds().add(id);
                    }
                }

                // These static ids are shared by all PoiCategory users; the last flagged category
                // in the file wins.
                if (object.optInt("sight_category", 0) > 0) {
                    PoiCategory.sightCategoryId = object.getInt("id");
                }

                if (object.optInt("event_category", 0) > 0) {
                    if (object.optInt("news_category", 0) > 0) {
                        category.setNews(true);
                    }

                    // The main event category's id and name are copied onto the placeholder, which
                    // becomes the shared PoiCategory.mainEventCategory; other event categories go
                    // into eventCategories for isEventCategory.
                    if (object.optInt("main_event_category", 0) > 0) {
                        PoiCategory.mainEventCategoryId = object.getInt("id");
                        eventCategory.setId(category.getId());
                        eventCategory.setName(category.getName());
                        PoiCategory.mainEventCategory = eventCategory;
                    } else {
                        eventCategories.put(category.getId(), category);
                    }
                }

                categories.add(category);

                // Parent ids are gathered so categories with children can be flagged after the
                // loop.
                if (category.getParentId() > 0) {
                    parentIds.put(category.getParentId(), true);
                }
            }

            PoiCategory momentCategory = new PoiCategory(this);
            momentCategory.setId(1);
            momentCategory.setPictureId(1);
            momentCategory.setName(ls.getString("Moments"));
            categories.add(momentCategory);
            defaultCategories.add(momentCategory);

            // For set 102 the sight category is removed from the list, though its id stays in
            // PoiCategory.sightCategoryId.
            if ("102".equals(AppSettings.setId)) {
                PoiCategory sightCategory = null;

                for (PoiCategory cat : categories) {
                    if (cat.getId() == PoiCategory.sightCategoryId) {
                        sightCategory = cat;
                    }
                }

                if (sightCategory != null) {
                    categories.remove(sightCategory);
                }
            }

            for (PoiCategory cat : categories) {
                if (parentIds.containsKey(cat.getId())) {
                    cat.setHasSubcategories(true);
                }
            }

            for (PoiCategory cat : defaultCategories) {
                cat.setDefault(true);
            }

            // Set only after a full load, so a failed read is retried on the next call.
            categoriesFileName = fileName;

        } catch (Exception ex1) {
            logger.error("Cannot load POI categories!", ex1);
        }
    }

    /**
     * Replaces the reminder list, map and default reminder with stored copies when present; absent
     * keys leave the current values.
     */
    public void loadFavoritesAndReminders() {
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);

        if (store.contains("Reminders")) {
            reminderPoiIds = (ArrayList<Integer>) store.get("Reminders");
        }

        if (store.contains("ReminderMap")) {
            reminderMap = (HashMap<Integer, Reminder>) store.get("ReminderMap");
        }

        if (store.contains("defaultReminder")) {
            defaultReminder = (Reminder) store.get("defaultReminder");
        }
    }

    /**
     * Looks up the enable flag; an id with no entry unboxes null, throws, and is logged and
     * reported as disabled.
     */
    public boolean isCategoryEnabled(int id) {
        try {
            return categoryEnabled.get(id);
        } catch (Exception ex1) {
            Log.e(PoiManager.class.getName(), "isCategoryEnabled id:" + id);
            return false;
        }
    }

    /**
     * True when the main category is the main event category or any main category is another event
     * category.
     */
    public boolean isInEventCategory(ExtraPOI poi) {
        if (poi == null) {
            return false;
        }

        if (poi.getMainCategory() == PoiCategory.mainEventCategoryId) {
            return true;
        }

        for (Integer id : poi.getMainCategories()) {
            if (isEventCategory(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moments, main category 1, are checked against moment favourites; every other POI against POI
     * favourites.
     */
    public boolean isFavoriteExtraPoi(ExtraPOI poi) {
        if (poi.getMainCategory() == 1) {
            return isMomentFavorite(poi.getId());
        } else {
            return favoritePoiIds.containsKey(poi.getId());
        }
    }

    public boolean isPoiFavorite(POI poi) {
        return favoritePoiIds.containsKey(poi.getId());
    }

    public boolean isMomentFavorite(int id) {
        return favoriteMomentIds.containsKey(id);
    }

    public boolean isEventCategory(int categoryId) {
        return eventCategories.containsKey(categoryId);
    }

    public void setCategoryEnabled(int id, boolean enabled) {
        try {
            // The change is kept in memory only; clear() writes the map to
            // the store. Clearing lastLocation makes getFilteredPois rebuild its list.
            categoryEnabled.put(id, enabled);
        } catch (Exception ex1) {
            logger.error("Cannot set category enabled!", ex1);
        }
        lastLocation = null;
    }

    /**
     * Returns the favourite POIs from extraPois in list order.
     */
    public List<POI> getFavoritePois() {
        List<POI> favoritePois = new ArrayList<>();
        for (POI poi : extraPois) {
            if (isPoiFavorite(poi)) {
                favoritePois.add(poi);
            }
        }
        return favoritePois;
    }

    /**
     * Recomputes selectedCategoryIds only when the id or the subcategory flag changes; with
     * subcategories it holds the id and all descendants. Clearing lastLocation makes the next
     * filtered list use the new selection.
     */
    public void setSelectedCategory(int id, boolean includeSubcategories) {
        if (selectedCategoryId == id && this.includeSubcategories == includeSubcategories) {
            return;
        }

        selectedCategoryId = id;
        this.includeSubcategories = includeSubcategories;
        selectedCategoryIds = new ArrayList<>();

        if (includeSubcategories) {
            collectDescendantCategoryIds(selectedCategoryIds, this.selectedCategoryId);
        } else {
            selectedCategoryIds.add(this.selectedCategoryId);
        }

        lastLocation = null;
    }

    /**
     * Favourite POIs whose main category is one of eventCategories, sorted by title.
     */
    public List<ExtraPOI> getFavoriteEventPois() {
        List<ExtraPOI> favoritePois = new ArrayList<>();

        for (ExtraPOI poi : extraPois) {
            if (!isEventCategory(poi.getMainCategory())) {
                continue;
            }

            if (!isFavoriteExtraPoi(poi)) {
                continue;
            }

            favoritePois.add(poi);
        }

        Collections.sort(favoritePois, new Comparator<ExtraPOI>() {
            @Override
            public int compare(ExtraPOI lhs, ExtraPOI rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        return favoritePois;
    }

    /**
     * Returns POIs passing the current filter, sorted by distance from the current location. The
     * list is reused while the location is unchanged and lastLocation has not been cleared by a
     * mode change or a mutator. Distances use TileMath pixel coordinates of the location, passed
     * to DistanceComparator.
     */
    public List<ExtraPOI> getFilteredPois(int filterMode) {
        if (filterMode != this.filterMode) {
            lastLocation = null;
            this.filterMode = filterMode;
        }

        Location location = app.getRegistrableSingleton(GpsTracker.class).getLocation();

        if (location.equals(lastLocation)) {
            return visiblePois;
        }

        visiblePois = filterPoisByMode();

        long locX = TileMath.longitudeToPixelX(location.getLongitude());
        long locY = TileMath.latitudeToPixelY(location.getLatitude());

        DistanceComparator distanceComparator = new DistanceComparator(locX, locY);

        Collections.sort(visiblePois, distanceComparator);
        lastLocation = location;

        return visiblePois;
    }

    /**
     * Returns the live list for a layer key such as 4#2, or null when no POI is on that layer.
     */
    public List<ExtraPOI> getPoisByLayer(String key) {
        return poisByLayer.get(key);
    }

    /**
     * Finds the earliest opening start after now and returns that opening's start and end, or
     * null. Each interval ending after now is scanned from the later of its start and now for up
     * to seven days, stopping at the first day that yields a future opening. When fromDate is
     * given only one day is checked: fromDate itself if it lies in the interval. Called on a
     * Monday at 18:00 for a POI open 10:00 to 17:00 daily, Monday's 10:00 is past, so Tuesday
     * 10:00 to 17:00 is returned.
     */
    Pair<Date, Date> getNextOpenTime(ExtraPOI poi, Date fromDate) {
        Date minDate = null;
        Pair<Date, Date> p = null;
        Date fromLast = new Date();

        if (poi.getIntervalls().size() <= 0) {
            return p;
        }

        for (OpenIntervall oi : poi.getIntervalls()) {
            Date from = oi.getFromDate();
            Date to = oi.getToDate();

            if (to != null && !to.after(fromLast)) {
                continue;
            }

            Calendar from1 = Calendar.getInstance();

            if (fromDate != null && !fromDate.before(from) && !fromDate.after(to)) {
                from1.setTime(fromDate);
            } else if (from.after(fromLast)) {
                from1.setTime(from);
            } else {
                from1.setTime(fromLast);
            }

            Calendar to1 = Calendar.getInstance();
            to1.setTime(to);

            boolean exit = false;
            int dayCount = 0;

            // Seven days per interval are enough to see every weekday once.
            while (!exit && !from1.after(to1) && dayCount < 7) {
                OpenDay openDay = oi.getDowMap().get(from1.get(Calendar.DAY_OF_WEEK));

                if (openDay != null && openDay.getDayIntervalls().size() > 0) {
                    boolean dayOpen = false;

                    for (OpenDayIntervall a : openDay.getDayIntervalls()) {
                        // getIntervalDates sets from1's hour and minute; the date part, which the
                        // loop advances, is unaffected.
                        Pair<Date, Date> p1 = getIntervalDates(a, from1);

                        if (p1.first.after(fromLast)) {
                            if (minDate == null || p1.first.before(minDate)) {
                                minDate = p1.first;
                                p = p1;
                                dayOpen = true;
                            }
                        }
                    }

                    if (dayOpen) {
                        exit = true;
                    }
                }

                // Ha van dátum, elég elsõ adandóhelyen megtalálni
                if (fromDate != null) {
                    exit = true;
                } else {
                    from1.add(Calendar.DAY_OF_YEAR, 1);
                    dayCount++;
                }
            }
        }

        return p;
    }

    /**
     * Returns how many loaded POIs list a category, 0 for unknown ids.
     */
    public int getCategoryCount(int categoryId) {
        if (categoryCounts.containsKey(categoryId)) {
            return categoryCounts.get(categoryId);
        } else {
            return 0;
        }
    }

    public POI getPoi(int poiId) {
        return poiById.get(poiId);
    }

    /**
     * Returns the only ExtraPOI with this main category, or null when there is none or more than
     * one.
     */
    public ExtraPOI getUniqueExtraPoiByType(int poiType) {
        ExtraPOI poi = null;

        for (ExtraPOI p : extraPois) {
            if (p.getMainCategory() == poiType) {
                if (poi != null) {
                    return null;
                }

                poi = p;
            }
        }

        return poi;
    }

    public SparseArray<ContentPackage> getContentPackages() {
        return contentPackages;
    }

    public List<PoiCategory> getCategories() {
        return categories;
    }

    /**
     * Removes the id from the persisted reminder list, then deletes the calendar event for a
     * stored non-in-app reminder, or otherwise cancels the in-app schedule, including when no
     * reminder settings are stored.
     */
    public void removeReminder(int poiId) {
        reminderPoiIds.remove(Integer.valueOf(poiId));

        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("Reminders", reminderPoiIds);

        ReminderScheduler scheduler = new ReminderScheduler(app);
        Reminder reminder = getReminder(poiId);
        if (reminder != null && !reminder.getInApp()) {
            scheduler.deleteCalendarEvent(reminder.getEventID());
        } else {
            scheduler.cancelReminder(poiId);
        }
    }

    /**
     * The main event id is checked first so the shared placeholder object is returned; other ids
     * use a linear search of categories.
     */
    public PoiCategory getCategoryById(int id) {
        if (id == PoiCategory.mainEventCategoryId) {
            return PoiCategory.mainEventCategory;
        }

        for (PoiCategory category : categories) {
            if (category.getId() == id) {
                return category;
            }
        }
        return null;
    }

    /**
     * Returns the first interval whose day range contains fromDate, compared by calendar day, with
     * its start date and first open day; with fromDate null the first non-null interval is used.
     * Null when no interval qualifies.
     */
    public NextOpening getNextOpenDay(ExtraPOI poi, Date fromDate) {
        if (poi == null) {
            return null;
        }

        if (poi.getIntervalls() != null && poi.getIntervalls().size() > 0) {
            Calendar fromCal = Calendar.getInstance();
            Calendar toCal = Calendar.getInstance();
            Calendar fromDateCal = Calendar.getInstance();

            if (fromDate != null) {
                fromDateCal.setTime(fromDate);
            }

            for (OpenIntervall intervall : poi.getIntervalls()) {
                if (intervall == null) {
                    continue;
                }

                if (intervall.getFromDate() != null) {
                    fromCal.setTime(intervall.getFromDate());
                }

                if (intervall.getToDate() != null) {
                    toCal.setTime(intervall.getToDate());
                }

                if (fromDate != null && ((intervall.getFromDate() != null &&
                        compareDays(fromDateCal, fromCal) == -1)
                        || (intervall.getToDate() != null &&
                        compareDays(fromDateCal, toCal) == 1))) {
                    continue;
                }

                NextOpening nextOpening = new NextOpening();

                nextOpening.time = intervall.getFromDate();
                nextOpening.day = intervall.getOpenDays().get(0);

                return nextOpening;
            }
        }

        return null;
    }

    public void removeReminderForPoi(POI poi) {
        removeReminder(poi.getId());
    }

    public Reminder getDefaultReminder() {
        return defaultReminder;
    }

    /**
     * Inserts a review row when getReviewDbId finds none, otherwise updates the stored id.
     */
    public void saveReview(int poiId, int dbId) {
        if (getReviewDbId(poiId) == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", poiId);
            contentValues.put("dbId", dbId);
            getDatabase().insert("PoiReviews", null, contentValues);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("dbId", dbId);
            getDatabase().update("PoiReviews", contentValues, "id = ?", new String[]{String.valueOf(poiId)});
        }
    }

    /**
     * Linear search of extraPois returning the first match; since moments and tour sights share
     * that list, an id present in several sources returns whichever was added first.
     */
    public ExtraPOI getExtraPoiById(int poiId) {
        for (ExtraPOI poi : extraPois) {
            if (poi.getId() == poiId) {
                return poi;
            }
        }

        Log.w(PoiManager.class.getCanonicalName(), "getExtraPOIById cannot find POI: " + poiId);

        return null;
    }

    /**
     * Turns a daily opening into start and end dates on currDate's day by setting its hour and
     * minute, so the caller's calendar is left at the closing time. With a lenient Calendar an
     * hour of 24 rolls to 00:00 of the next day, so 20:00 to 24:00 ends at the following midnight.
     */
    public Pair<Date, Date> getIntervalDates(OpenDayIntervall openDayIntervall, Calendar currDate) {
        if (openDayIntervall == null || currDate == null) {
            return null;
        }

        currDate.set(Calendar.HOUR_OF_DAY, openDayIntervall.getFromHour());
        currDate.set(Calendar.MINUTE, openDayIntervall.getFromMinute());
        Date dateFrom = currDate.getTime();

        currDate.set(Calendar.HOUR_OF_DAY, openDayIntervall.getToHour());
        currDate.set(Calendar.MINUTE, openDayIntervall.getToMinute());
        Date dateTo = currDate.getTime();

        return new Pair<>(dateFrom, dateTo);
    }

    /**
     * A root POI with the POIs grouped under it, built by buildPoiGroups.
     */
    public class PoiGroup {

        public List<ExtraPOI> pois = new ArrayList<>();
        public ExtraPOI poi;

    }

    /**
     * Result of getNextOpenDay: the interval start date and its first open day.
     */
    public class NextOpening {
        public Date time;
        public OpenDay day;
    }

    /**
     * One day and the top-level events open on it, sorted by start time.
     */
    public class DayEvents {
        public Date date;
        public List<ExtraPOI> pois = new ArrayList<>();
    }

    /**
     * The five counters of one PoiStatistics row for a single POI and day.
     */
    private class PoiStatistics {
        public int quickViewCount;
        public int detailViewCount;
        public int openEmailCount;
        public int openWebCount;
        public int openPhoneCount;
    }
	
	/**
	 * Like removeFavorite, but looks the ExtraPOI up by id before dropping category 5.
	 */
	public void removeFavoritePoi(POI poi) {
        favoritePoiIds.remove(poi.getId());
        PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        store.put("POIFavorites", favoritePoiIds);

        lastLocation = null;

        ExtraPOI extraPOI = getExtraPoiById(poi.getId());

        if (extraPOI != null && extraPOI.getMainCategories().contains(5)) {
            // Removing an Integer object removes by value; an int argument would remove by index.
            extraPOI.getMainCategories().remove(new Integer(5));
        }
    }

    /**
     * Groups POIs that are open now under root ids and sorts the groups by the root's distance
     * from the current location. A POI's roots are the ids in its pois list, or its own id when
     * that list is empty and it is not a foretaste, so a POI listing 7 and 9 appears in both
     * groups. Roots not found in extraPois are dropped, and with addChildren false child events
     * are left out.
     */
    public List<PoiGroup> buildPoiGroups(List<ExtraPOI> pois, boolean addChildren) {
        Location location = app.getRegistrableSingleton(GpsTracker.class).getLocation();

        List<PoiGroup> groups = new ArrayList<>();
        Map<Integer, List<ExtraPOI>> poisForRoots = new HashMap<>();

        List<Integer> rootIds;

        for (ExtraPOI poi : pois) {
            if (!isOpenNow(poi)) {
                continue;
            }

            rootIds = new ArrayList<>();
            rootIds.addAll(poi.getPois());

            if (rootIds.isEmpty() && !poi.isForetaste()) {
                rootIds.add(poi.getId());
            }

            for (Integer rootId : rootIds) {
                if (!poisForRoots.containsKey(rootId)) {
                    poisForRoots.put(rootId, new ArrayList<ExtraPOI>());
                }
                poisForRoots.get(rootId).add(poi);
            }
        }

        // Groups come from a HashMap, so their order before sorting is unspecified.
        for (Integer rootId : poisForRoots.keySet()) {
            PoiGroup pg = new PoiGroup();

            pg.poi = getExtraPoiById(rootId);

            if (pg.poi == null) {
                continue;
            }

            for (ExtraPOI child : poisForRoots.get(rootId)) {
                if (child.getParentEvent() != 0 && !addChildren) {
                    continue;
                }

                pg.pois.add(child);
            }

            groups.add(pg);
        }

        long locX = TileMath.longitudeToPixelX(location.getLongitude());
        long locY = TileMath.latitudeToPixelY(location.getLatitude());
        final DistanceComparator comparator = new DistanceComparator(locX, locY);

        Collections.sort(groups, new Comparator<PoiGroup>() {
            @Override
            public int compare(PoiGroup lhs, PoiGroup rhs) {
                return comparator.compare(lhs.poi, rhs.poi);
            }
        });

        return groups;
    }

    /**
     * Drops a moment favourite, persists the set and invalidates the filtered list.
     */
    public void removeMomentFavorite(Moment moment) {
        favoriteMomentIds.remove(moment.getId());
        PersistentStore store =
                app.getRegistrableSingleton(PersistentStore.class);
        store.put("MomentFavorites", favoriteMomentIds);

        lastLocation = null;
    }
}
