package pathfinder;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import app.http.HttpUtil;
import app.reflect.TypeToken;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests a walking round trip from the current GPS position through the given waypoints and
 * back, via the Directions web API.
 */
public class DirectionsFetcher {

    // the application object
    GuideAtHandApplication app;

    // HTTP client used for the Directions API
    private final HttpUtil directionsService;

    // counters reset when parsing routes
    int legCounter = 0;
    int stepCounter = 0;

    // api key to be used in the query
    String apiKey;

    /**
     * Class constructor
     *
     * @param app the application object
     */
    public DirectionsFetcher(GuideAtHandApplication app) {
        this.app = app;
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // The key comes from manifest meta-data; if the package lookup throws, apiKey stays
            // null.
            apiKey = ai.metaData.getString("com.google.android.directions.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GAHActivity", "Package Manager error!", e);
        }
        directionsService = app.getRegistrableSingleton(HttpUtil.class);
        // allow network access on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lets fetchRoutes make its blocking HTTP call on this thread; the policy applies only to
        // the thread that runs this constructor.
        StrictMode.setThreadPolicy(policy);
    }

    private void skipBounds(MapManagerListener bounds) {
        // do nothing
    }

    private ArrayList<GAHGeoPoint> parseRoutes(ArrayList<DirectionsRoute> routes) {
        ArrayList<GAHGeoPoint> result = new ArrayList<GAHGeoPoint>();
        legCounter = 0;
        stepCounter = 0;
        for (DirectionsRoute route : routes) {
            skipBounds(route.bounds);
            for (DirectionsLeg leg : route.legs) {
                for (DirectionsStep step : leg.steps) {
                    BitmapLoader loader = step.polyline;
                    // points decoded from the polyline
                    List<GAHGeoPoint> decoded = new ArrayList<GAHGeoPoint>();
                    for (LatLng point : PolyUtil.decode(loader.points)) {
                        decoded.add(new GAHGeoPoint(point.latitude, point.longitude));
                    }
                    // add to existing list
                    result.addAll(decoded);
                }
            }
        }
        return result;
    }

    /**
     * Fetches routes starting from the user's current position through a list of points to the current position.
     * May the API optimize the order of the intermediate waypoints. Result is encoded as a list of GPS points.
     *
     * @param points the list of the intermediate waypoints in any order.
     * @return the list of GPS points that represent the computed route or null on failure
     */
    public ArrayList<GAHGeoPoint> fetchRoutes(List<GAHGeoPoint> points) {
        // Null or empty input returns null, not an empty list.
        ArrayList<GAHGeoPoint> dirTours = null;
        if (points == null || points.isEmpty())
            return dirTours;
        // Obtain the location...
        GpsTracker gpsTracker = app.getRegistrableSingleton(GpsTracker.class);
        double curLatitude = gpsTracker.getLocation().getLatitude();
        double curLongitude = gpsTracker.getLocation().getLongitude();
        // descriptor of the location: latitude, longitude
        String curPosStr = curLatitude + "," + curLongitude;
        // string descriptor for the intermediate waypoints
        StringBuilder waypointStrB = new StringBuilder();
        for (GAHGeoPoint point : points) {
            // Each point is prefixed with "|", which separates it from "optimize:true" and from
            // the previous point. Example: (47.5,19.0) and (47.6,19.1) become
            // "|47.5,19.0|47.6,19.1", sent as "%7C47.5%2C19.0%7C47.6%2C19.1".
            waypointStrB.append("|").append(point.getLatitude()).append(",").append(point.getLongitude());
        }
        try {
            String url = "https://maps.googleapis.com/maps/api/directions/json?";
            url += "origin=" + curPosStr; // initial position
            // The same origin and destination make the route a loop.
            url += "&destination=" + curPosStr; // start and endpoint are the same
            url += "&mode=walking";
            url += "&waypoints=optimize:true" + URLEncoder.encode(waypointStrB.toString(), "UTF-8"); // request optimized order; URL-encoded waypoints from user
            url += "&key=" + apiKey; // our api key
            String jsonStr = directionsService.getWithHeaders(url, null);
            if (jsonStr == null) {
                Log.e("GAHActivity", "Empty response from Directions API");
            } else {
                Log.i("Directions", jsonStr);
                System.out.println(jsonStr);
                Gson gson = new Gson();
                Type listType = new TypeToken<DirectionsResponse>() {
                }.getType();
                DirectionsResponse response = gson.fromJson(jsonStr, listType);
                // Any status other than "OK", or JSON that parses to null, leaves the result null.
                if (response != null && "OK".equals(response.status)) {
                    // parse the JSON response
                    dirTours = parseRoutes(response.routes);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("GAHActivity", "URL encode error in Directions API");
        }
        return dirTours;
    }
}
