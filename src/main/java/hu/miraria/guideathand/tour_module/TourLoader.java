/*
 * Reads tour content from encrypted JSON files and prepares it for the tour list: tours,
 * categories, per-tour route data, and prices fetched from a server. loadTours builds Tour objects
 * from a localized file and passes them to sortByDistance, which orders them by the GPS position.
 * loadPrices returns a tour-id-to-price map that the adapter and openTour read, where a missing
 * entry means free. loadTourData parses one tour's paths and placemarks and keeps only the most
 * recent result, which getTourDir reports. openTour and onItemClick pick the screen to start
 * depending on whether a tour already carries its data.
 */
package hu.miraria.guideathand.tour_module;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import app.geo.TileMath;
import app.http.HttpUtil;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;
import app.tours.DistanceComparator;
import app.ui.AppLogger;
import app.ui.ResourceDecryptor;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourCategory;
import hu.miraria.guideathand.tour_module.model.TourData;
import hu.miraria.guideathand.tour_module.model.TourPath;
import hu.miraria.guideathand.tour_module.model.TourPicture;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import localization.LocalizedStrings;

public class TourLoader implements CacheClearable {

    private AppLogger logger = new AppLogger(TourLoader.class.getName());
    /**
     * Source of the registered singletons (localized strings, GPS tracker, HTTP client, persistent
     * store), which are looked up on each call.
     */
    private GuideAtHandApplication application;

    public TourLoader(GuideAtHandApplication application) {
        this.application = application;
    }

    @Override
    public void clear() {

    }

    /**
     * Reads the tour at the clicked position from the list view's adapter, which for
     * TourListAdapter means the filtered list, and opens it with the given prices.
     */
    public void onItemClick(ListView listView, TourListActivity tourListActivity, int i, Map<String, String> prices) {
        Tour tour = (Tour) listView.getItemAtPosition(i);
        openTour(tour, tourListActivity, prices);
    }

    /**
     * Projects the current GPS fix to map pixel coordinates for DistanceComparator. The list is
     * sorted in place, and the same list object is returned.
     */
    public List<Tour> sortByDistance(List<Tour> tours) {
        GpsTracker gpsTracker = this.application.getRegistrableSingleton(GpsTracker.class);
        Location location = gpsTracker.getLocation();
        long pixelX = TileMath.longitudeToPixelX(location.getLongitude());
        long pixelY = TileMath.latitudeToPixelY(location.getLatitude());
        Collections.sort(tours, new DistanceComparator(pixelX, pixelY));
        return tours;
    }

    /*
    The server answers with tourID,price pairs,
    separated by "<br/>\n".
    */
    Map<String, String> loadPrices() {
        // Any failure, such as an unreachable network or a response line without a comma
        // (ArrayIndexOutOfBoundsException), drops the partial map. The method then falls back to
        // the last stored prices, or returns null if none exist, in which case every tour counts
        // as free in the adapter and in openTour.
        PersistentStore persistentStore = this.application.getRegistrableSingleton(PersistentStore.class);
        try {
            HashMap<String, String> prices = new HashMap<>();
            HttpUtil http = this.application.getRegistrableSingleton(HttpUtil.class);
            if (!http.isReachable()) {
                throw new IOException("Not reachable!");
            }

            Map<String, String> map = new HashMap<>();
            map.put("set", AppSettings.setId);
            String s = http.postFormData("https://tours.example/" + "get_prices.php", map);

            // Example: "12,3 EUR<br/>\n15,5 EUR" yields {"12":"3 EUR","15":"5 EUR"}. A repeated id
            // overwrites the earlier price, and any text after a second comma on a line is
            // dropped.
            for (String i : s.split("<br/>\n")) {
                String[] split = i.split(",");
                prices.put(split[0], split[1]);
            }
            // Stored only after the whole response parses, so the fallback always holds the last
            // complete map.
            persistentStore.put("last_prices", prices);
            return prices;
        } catch (Exception e) {
            logger.error("Cannot get prices!", null);
            if (persistentStore.contains("last_prices")) {
                logger.info("Using last prices!");
                return (Map<String, String>) persistentStore.get("last_prices");
            }
            return null;
        }
    }

    /**
     * Single-entry cache holding the absolute path of the last parsed tour file and its result.
     * Parsing another file replaces both.
     */
    private String cachedFilePath;
    private TourData cachedTourData;

    /**
     * Returns the base directory of the most recently parsed tour file, or null before any file
     * has been parsed. Tours returned early through tour.getData() do not change it.
     */
    public String getTourDir() {
        if (this.cachedTourData == null) {
            return null;
        }
        return this.cachedTourData.getBasePath();
    }

    public TourData loadTourData(Tour tour) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A tour that already carries data skips the file lookup and parsing, and the cache is
        // left untouched.
        if (tour.getData() != null) {
            return tour.getData();
        }

        LocalizedStrings i18n = this.application.getRegistrableSingleton(LocalizedStrings.class);
        // Prefers the localized file for this tour. Otherwise it falls back to
        // walksDir/<id>/tour_<id>_default_<language>.gh; for example, id 7 in language en gives
        // walksDir/7/tour_7_default_en.gh.
        File file = new File(i18n.getLocalizedPath("tour_" + tour.getId()));
        if (!file.exists()) {
            file = new File(AppSettings.walksDir + "/" + tour.getId() + "/tour_" + tour.getId() + "_default_" + i18n.getLanguage() + ".gh");
        }

        // The comparison is by absolute path, so the same tour in another language resolves to a
        // different file and is parsed again.
        if (file.getAbsolutePath().equals(this.cachedFilePath)) {
            return this.cachedTourData;
        }
        TourData data = new TourData();
        data.setBasePath(AppSettings.walksDir + "/" + tour.getId());

        // The file is decrypted to a string before JSON parsing. A missing "name" or "paths"
        // throws JSONException and aborts the whole load, leaving the cache unchanged.
        JSONObject root = new JSONObject(ResourceDecryptor.decryptToString(new FileInputStream(file)));
        data.setName(root.getString("name"));

        // "maps" is optional, and when absent the map id list stays empty.
        JSONArray maps = root.optJSONArray("maps");
        if (maps != null) {
            for (int i = 0; i < maps.length(); i++) {
                data.getMapIds().add(maps.getString(i));
            }
        }

        JSONArray paths = root.getJSONArray("paths");
        for (int i = 0; i < paths.length(); i++) {
            JSONObject pathObj = paths.getJSONObject(i);
            TourPath path = new TourPath();
            path.setName(pathObj.getString("name"));

            JSONArray placemarks = pathObj.getJSONArray("placemarks");
            for (int j = 0; j < placemarks.length(); j++) {
                JSONObject placemarkObj = placemarks.getJSONObject(j);
                // Each placemark is parsed in its own try, so a bad one is logged and skipped
                // while the rest of the path still loads.
                try {
                    TourPlacemark placemark = new TourPlacemark();
                    placemark.setName(placemarkObj.getString("name"));
                    // Coordinates are set only when both latitude and longitude exist, and
                    // altitude defaults to 0.
                    if (placemarkObj.has("latitude") && placemarkObj.has("longitude")) {
                        double longitude = placemarkObj.getDouble("longitude");
                        double latitude = placemarkObj.getDouble("latitude");
                        double altitude = placemarkObj.optDouble("altitude", 0.0);
                        placemark.setCoordinate(new GAHGeoPoint(latitude, longitude, altitude));
                    }
                    // A type string matching none of these names leaves the placemark's default
                    // type.
                    if (placemarkObj.has("type")) {
                        if ("Show POI".equals(placemarkObj.getString("type"))) {
                            placemark.setType(TourPlacemark.NAVI_SHOW_POI);
                        }
                        if ("Wait position".equals(placemarkObj.getString("type"))) {
                            placemark.setType(TourPlacemark.NAVI_WAIT_POS);
                        }
                        if ("Play voice".equals(placemarkObj.getString("type"))) {
                            placemark.setType(TourPlacemark.NAVI_PLAY_VOICE);
                        }
                        if ("Multi select".equals(placemarkObj.getString("type"))) {
                            placemark.setType(TourPlacemark.NAVI_MULTI_SELECT);
                        }
                        if ("Pause".equals(placemarkObj.getString("type"))) {
                            placemark.setType(TourPlacemark.NAVI_PAUSE);
                        }
                    }
                    // The mere presence of these keys sets the flags; the value is ignored, so
                    // even false sets them to true.
                    if (placemarkObj.has("background")) {
                        placemark.setBackground(true);
                    }
                    if (placemarkObj.has("stationary")) {
                        placemark.setStationary(true);
                    }
                    if (placemarkObj.has("media ID")) {
                        placemark.setMediaId(placemarkObj.getInt("media ID"));
                    }
                    if (placemarkObj.has("radius")) {
                        placemark.setRadius(placemarkObj.getInt("radius"));
                    }
                    if (placemarkObj.has("db key")) {
                        placemark.setDbKey(placemarkObj.getInt("db key"));
                    }
                    // Unlike background and stationary, this flag needs a positive number, so 0
                    // leaves it unset.
                    if (placemarkObj.has("only for route")) {
                        if (placemarkObj.getInt("only for route") > 0) {
                            placemark.setOnlyForRoute(true);
                        }
                    }
                    if (placemarkObj.has("extended data")) {
                        JSONArray extended = placemarkObj.getJSONArray("extended data");
                        Map<String, String> ext = new HashMap<>();
                        for (int k = 0; k < extended.length(); k++) {
                            JSONObject cat = extended.getJSONObject(k);
                            String name = cat.getString("name");
                            String value = cat.getString("value");
                            ext.put(name, value);
                        }
                        placemark.setExtended(ext);
                    }
                    // "auto open" defaults to 0 when missing, so the flag is false unless a
                    // positive value is given.
                    boolean autoOpen = placemarkObj.optInt("auto open", 0) > 0;
                    placemark.setAutoOpen(autoOpen);
                    path.getPlacemarks().add(placemark);
                    continue;
                } catch (Exception e) {
                    String key = placemarkObj.has("db key") ? placemarkObj.getString("db key") : "";
                    logger.error("Invalid navi in tour: " + tour.getId() + " navi db_key: " + key, e);

                }
            }
            // Each path is added even if some or all of its placemarks were skipped.
            data.getPaths().add(path);
        }

        // The cache is updated only after every path has parsed.
        this.cachedFilePath = file.getAbsolutePath();
        this.cachedTourData = data;
        return data;
    }

    /**
     * A missing localized file gives an empty list rather than an error. An entry lacking id or
     * title has its stack trace printed and is skipped, and titles are trimmed.
     */
    List<TourCategory> loadCategories(String file) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        LocalizedStrings i18n = this.application.getRegistrableSingleton(LocalizedStrings.class);
        File categories = new File(i18n.getLocalizedPath(file));
        List<TourCategory> result = new ArrayList<>();
        if (categories.exists()) {
            JSONObject root = new JSONObject(ResourceDecryptor.decryptToString(new FileInputStream(categories)));
            JSONArray cats = root.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                try {
                    JSONObject catObj = cats.getJSONObject(i);
                    TourCategory category = new TourCategory();
                    category.setId(catObj.getString("id"));
                    category.setTitle(catObj.getString("title").trim());
                    result.add(category);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Unlike loadCategories, this file must exist, because FileInputStream throws
     * FileNotFoundException otherwise.
     */
    public List<Tour> loadTours(String file) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        LocalizedStrings i18n = this.application.getRegistrableSingleton(LocalizedStrings.class);
        File toursJson = new File(i18n.getLocalizedPath(file));
        List<Tour> tours = new ArrayList<>();

        JSONObject root = new JSONObject(ResourceDecryptor.decryptToString(new FileInputStream(toursJson)));
        JSONArray tourJsons = root.getJSONArray("tours");
        for (int i = 0; i < tourJsons.length(); i++) {
            // Each tour is parsed in its own try. A missing id, title, avgTime, length, either
            // description, latitude, longitude or pictures skips only that tour.
            try {
                JSONObject tourObj = tourJsons.getJSONObject(i);
                Tour tour = new Tour();

                tour.setId(tourObj.getString("id"));
                tour.setTitle(tourObj.getString("title").trim());
                tour.setAvgTime(tourObj.getString("avgTime"));
                tour.setLength(tourObj.getString("length"));
                tour.setShortDescription(tourObj.getString("short description"));
                tour.setLongDescription(tourObj.getString("long description"));
                // optString yields an empty string for missing optional text such as logo and the
                // route colours below.
                tour.setLogo(tourObj.optString("logo"));
                tour.setLatitude(tourObj.getDouble("latitude"));
                tour.setLongitude(tourObj.getDouble("longitude"));
                tour.setContentPackage(tourObj.optInt("content package", 0));

                JSONArray pics = tourObj.getJSONArray("pictures");

                for (int k = 0; k < pics.length(); k++) {
                    JSONObject picture = pics.getJSONObject(k);
                    TourPicture pic = new TourPicture();
                    pic.setId(picture.getString("id"));
                    pic.setCaption(picture.getString("caption"));
                    tour.getPictures().add(pic);
                }

                JSONArray maps = tourObj.optJSONArray("maps");
                if (maps != null) {
                    for (int j = 0; j < maps.length(); j++) {
                        String map = maps.getString(j);
                        tour.getMaps().add(map);
                    }
                }

                JSONArray categories = tourObj.optJSONArray("categories");
                if (categories != null) {
                    for (int j = 0; j < categories.length(); j++) {
                        String category = categories.getString(j);
                        tour.getCategories().add(category);
                    }
                }

                // "prefered map" defaults to null rather than empty, while "route invisible", "max
                // zoom" and "content package" default to 0.
                tour.setPreferedMap(tourObj.optString("prefered map", null));
                tour.setRouteInvisible(tourObj.optInt("route invisible", 0));

                tour.setRouteColor(tourObj.optString("route color"));
                tour.setHighlightedRouteColor(tourObj.optString("highlighted route color"));
                tour.setFinishedRouteColor(tourObj.optString("finished route color"));
                tour.setTrackColor(tourObj.optString("track color"));
                tour.setNextPointColor(tourObj.optString("next point color"));
                tour.setNextPointLineColor(tourObj.optString("next point line color"));
                tour.setMaxZoom(tourObj.optInt("max zoom", 0));

                tours.add(tour);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is sorted by distance from the current GPS fix before it is returned.
        return sortByDistance(tours);
    }

    /**
     * A null tour does nothing. A tour that already holds data opens PlannedTourViewActivity
     * without a free flag. Any other tour opens TourViewActivity with the tour and a free flag
     * derived from prices.
     */
    public void openTour(Tour tour, TourListActivity activity, Map<String, String> prices) {
        if (tour != null) {
            if (tour.getData() != null) {
                final Intent intent = new Intent(activity, PlannedTourViewActivity.class);
                intent.putExtra("tour", tour);
                activity.startActivity(intent);
                return;
            }

            final Intent intent = new Intent(activity, TourViewActivity.class);
            intent.putExtra("tour", tour);
            // Tours without a listed price are free
            boolean isFree;
            if (prices == null || !prices.containsKey(tour.getId())) isFree = true;
            else isFree = false;

            intent.putExtra("free", isFree);
            activity.startActivity(intent);
        }
    }
}
