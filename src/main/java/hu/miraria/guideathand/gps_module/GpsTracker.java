/*
 * Keeps the app's single current location and passes GPS, network and orientation sensor updates
 * to the registered callbacks. The constructor seeds the location from the stored "lastLocation"
 * or from AppSettings, with accuracy 1000 and the current time. It then registers the sensor,
 * network and GPS listeners in that order. Every fix replaces the location, is saved at most once
 * per five minutes and goes to the one LocationCallback. The first GPS fix removes the network
 * listener for good. Status listeners get the "gps or network or disabled" flag. The class also
 * builds a dialog of the navigation apps that are installed and opens the chosen one by URL. clear
 * forces a save and unregisters every listener.
 */
package hu.miraria.guideathand.gps_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;

import app.ui.AppLogger;

import localization.LocalizedStrings;

public class GpsTracker implements CacheClearable {
    private AppLogger logger = new AppLogger(GpsTracker.class.getName());

    private GuideAtHandApplication app;

    private Location lastLocation = null;
    /**
     * setEnabled always sets this and disabled to opposite values. Updates are applied only while
     * it is true.
     */
    private boolean enabled = true;
    /**
     * While true, availability is reported as true and isLocationFresh returns true.
     */
    private boolean disabled;
    private LocationCallback callback = null;
    private SensorCallback sensorCallback;
    private boolean networkAvailable = false;
    private boolean gpsAvailable = false;
    private AvailabilityListener statusListener;

    private LocationListener gpsListener;
    private LocationListener networkListener;
    private SensorEventListener sensorListener;

    /**
     * Filled by findNavigationApps and read by launchNavigation to match the chosen names.
     */
    String[] navigationAppNames;

    /**
     * Starts at 0, so the first location update is always saved.
     */
    private long lastSaveTime = 0;

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public interface AvailabilityListener {
        void onAvailabilityChanged(boolean available);
    }

    public interface SensorCallback {
        void onSensorValue(float value);
    }

    public GpsTracker(GuideAtHandApplication app) {
        try {
            this.app = app;
            // The seed gets the current time, so for five minutes after construction setCallback
            // reports even the stored or default position.
            lastLocation = new Location(LocationManager.GPS_PROVIDER);

            PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
            if (store.contains("lastLocation")) {
                GAHGeoPoint point = (GAHGeoPoint) store.get("lastLocation");
                lastLocation.setLatitude(point.getLatitude());
                lastLocation.setLongitude(point.getLongitude());
                lastLocation.setAccuracy(1000);
                lastLocation.setTime(System.currentTimeMillis());
            } else {
                lastLocation.setLatitude(AppSettings.latitude);
                lastLocation.setLongitude(AppSettings.longitude);
                lastLocation.setAccuracy(1000);
                lastLocation.setTime(System.currentTimeMillis());
            }
            logger.info("Initial location: " + lastLocation.getLatitude() + " - " + lastLocation.getLongitude() + " - " + lastLocation.getAccuracy());

            // All three run inside one try, so an exception in one step skips the listeners after
            // it and is only printed.
            startSensorUpdates();
            startNetworkUpdates();
            startGpsUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startGpsUpdates() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                logger.info("GPS location: " + location.getLatitude() + " - " + location.getLongitude() + " - " + location.getAccuracy());
                // Skipped while tracking is disabled, but the availability flags below still
                // change.
                if (enabled)
                    if (isBetterLocation(location, lastLocation))
                        updateLocation(location);
                gpsAvailable = true;
                // Once GPS delivers a fix, network updates are stopped and not restarted anywhere
                // in this class; clear then skips the null listener.
                if (networkListener != null)
                    locationManager.removeUpdates(networkListener);
                networkListener = null;
                networkAvailable = false;
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                logger.info("GPS location status: " + status);
                gpsAvailable = status == LocationProvider.AVAILABLE;
                if (statusListener != null)
                    statusListener.onAvailabilityChanged(gpsAvailable || networkAvailable || disabled);
            }
        };
        // Asks for updates at most every 2000 ms and every 5 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, gpsListener);
    }

    private void startNetworkUpdates() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                logger.info("Network location: " + location.getLatitude() + " - " + location.getLongitude() + " - " + location.getAccuracy());
                if (enabled)
                    if (isBetterLocation(location, lastLocation))
                        updateLocation(location);
                networkAvailable = true;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                logger.info("Network location status: " + status);
                networkAvailable = status == LocationProvider.AVAILABLE;
                if (statusListener != null)
                    statusListener.onAvailabilityChanged(gpsAvailable || networkAvailable || disabled);
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 5, networkListener);
    }

    private void startSensorUpdates() {
        SensorManager sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        // For the orientation sensor, values[0] is the azimuth in degrees, and that is what
        // reaches the sensor callback.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        SensorEventListener sensorEventListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                try {
                    if (sensorCallback != null)
                        sensorCallback.onSensorValue(sensorEvent.values[0]);
                } catch (Exception e) {
                    // Exceptions from the callback are logged so they do not escape the sensor
                    // event.
                    logger.error("Error in onSensorChanged!", e);
                }
            }
        };

        sensorListener = sensorEventListener;
        sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The first name in the resource array is always offered; names 1 to 3 are added only when the
     * matching package is installed. The array must hold at least four names.
     */
    private String[] findNavigationApps(Context context) {
        List<String> apps = new ArrayList<>();
        navigationAppNames = context.getResources().getStringArray(R.array.navigation_application_names);
        apps.add(navigationAppNames[0]);

        if (isAppInstalled(context, "com.waze"))
            apps.add(navigationAppNames[1]);

        if (isAppInstalled(context, "com.sygic.aura"))
            apps.add(navigationAppNames[2]);

        if (isAppInstalled(context, "net.osmand"))
            apps.add(navigationAppNames[3]);

        return apps.toArray(new String[apps.size()]);
    }

    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Checks first that some activity handles a plain VIEW intent, then asks for the package
        // info. A missing package gives false.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Every new fix counts as better, so each update replaces the current location.
        return true;
    }

    /**
     * The list shown in the dialog is filtered, so which is an index into apps and not into
     * navigationAppNames; for that reason the choice is matched by name.
     */
    private void launchNavigation(String[] apps, double latitude, double longitude, String packageName, Context context, DialogInterface dialogInterface, int which) {
        if (which >= apps.length) {
            logger.debug("Invalid application index in navigation:  " + which);
            return;
        }
        String appName = apps[which];
        String url;
        if (appName == null) {
            logger.debug("Missing application name in navigation ");
            return;
        } else if (appName.equals(navigationAppNames[0]))
            url = "http://maps.google.com/maps?dirflg=w&daddr=" + latitude + "," + longitude + "&saddr=" + getLocation().getLatitude() + "," + getLocation().getLongitude();
        else if (appName.equals(navigationAppNames[1]))
            url = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes&utm_source=" + packageName;
        else if (appName.equals(navigationAppNames[2]))
            url = "com.sygic.aura://coordinate|" + longitude + "|" + latitude + "|drive";
        else if (appName.equals(navigationAppNames[3]))
            url = "https://osmand.net/go?lat=" + latitude + "&lon=" + longitude;
        else {
            logger.debug("Invalid application name in navigation: " + appName);
            return;
        }

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void saveLastLocation(boolean lowFrequency) {
        // Low-frequency saves happen at most once per 300000 ms (5 minutes). clear passes
        // false to force a save.
        if (lowFrequency && System.currentTimeMillis() - lastSaveTime < 300000)
            return;

        lastSaveTime = System.currentTimeMillis();
        if (lastLocation != null)
            app.getRegistrableSingleton(PersistentStore.class).put("lastLocation", new GAHGeoPoint(lastLocation));
    }

    public void updateLocation(Location location) {
        // Public, so callers can set the location directly without the enabled check.
        this.lastLocation = location;

        saveLastLocation(true);
        notifyLocation();
    }

    public void setCallback(LocationCallback callback) {
        // Only one callback is kept, and a new one replaces the old; null just detaches.
        this.callback = callback;

        // the location may come from app storage, so only a recent one is reported
        if (lastLocation != null && callback != null && System.currentTimeMillis() - lastLocation.getTime() < 300000)
            notifyLocation();
    }

    public void setSensorCallback(SensorCallback sensorCallback) {
        this.sensorCallback = sensorCallback;
    }

    public void setStatusListener(AvailabilityListener statusListener) {
        this.statusListener = statusListener;
        // Sends the current state at once, so the listener does not wait for a status change.
        if (statusListener != null)
            statusListener.onAvailabilityChanged(gpsAvailable || networkAvailable || disabled);
    }

    @Override
    public void clear() {
        // Passing false makes the save happen no matter when the last one was.
        saveLastLocation(false);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (gpsListener != null)
            locationManager.removeUpdates(gpsListener);
        if (networkListener != null)
            locationManager.removeUpdates(networkListener);

        SensorManager sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Unregisters from the same default orientation sensor that startSensorUpdates used.
        sensorManager.unregisterListener(sensorListener, sensor);
    }

    public void notifyLocation() {
        try {
            if (callback != null)
                callback.onLocation(lastLocation);
        } catch (Exception e) {
            // Exceptions from the callback are logged and not passed on to the caller.
            logger.error("Problem while call GPS callback!", e);
        }
    }

    public Location getLocation() {
        return lastLocation;
    }

    public boolean isTrackingEnabled() {
        return enabled;
    }

    /**
     * A location is fresh only if its accuracy is 100 m or better and it is under five minutes
     * old. The 1000 m seed is never fresh unless tracking is disabled.
     */
    public boolean isLocationFresh() {
        if (disabled)
            return true;

        if (lastLocation == null || lastLocation.getAccuracy() > 100)
            return false;
        return System.currentTimeMillis() - lastLocation.getTime() < 300000;
    }

    public void showNavigationDialog(Context context, final double latitude, final double longitude) {
        LocalizedStrings localStr = app.getRegistrableSingleton(LocalizedStrings.class);

        AlertDialog.Builder builder;
        // With no location, only a notice with an OK button is shown.
        if (getLocation() == null) {
            builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(localStr.getString("NoGPSSignal"))
                    .setNeutralButton(localStr.getString("OK"), null);
        } else {
            // Each dialog builds a new app list, so an app installed later shows up the next time.
            String[] apps = findNavigationApps(context);
            String packageName = context.getPackageName();
            builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(localStr.getString("Navigate"))
                    .setItems(apps, (dialogInterface, i) -> launchNavigation(apps, latitude, longitude, packageName, context, dialogInterface, i))
                    .setNegativeButton(localStr.getString("Cancel"), null);
        }
        builder.show();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling sets the accuracy to 1000, so after re-enabling isLocationFresh is false until
        // a new fix of 100 m or better arrives.
        if (!enabled)
            lastLocation.setAccuracy(1000);

        this.disabled = !enabled;
        if (statusListener != null)
            statusListener.onAvailabilityChanged(gpsAvailable || networkAvailable || disabled);
    }
}
