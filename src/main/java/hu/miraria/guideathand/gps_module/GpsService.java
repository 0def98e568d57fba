/*
 * A bound service that shares the app's GpsTracker with its clients and keeps the app running in
 * the foreground while tracking. onCreate gets the tracker singleton. A client binds, gets the
 * instance through LocalBinder and calls startTracking, which creates the notification channel,
 * moves the service into the foreground with a location notification and hands the callback to the
 * tracker. onDestroy removes that callback.
 */
package hu.miraria.guideathand.gps_module;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import push.NotificationChannels;

// Shows a notification
public class GpsService extends Service {
    /**
     * Returns this instance to in-process clients, so they can call startTracking directly.
     */
    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

    GpsTracker tracker;

    /**
     * The channel id must match the one created in startTracking.
     */
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, "GH_location_service_channel")
                .setContentTitle(getString(R.string.gps_service_started))
                .setSmallIcon(R.drawable.notify)
                .build();
    }

    public void startTracking(GpsTracker.LocationCallback callback) {
        // The channel is created before the notification is shown with it.
        NotificationChannels.createNotificationChannel(this,
                "GH_location_service_channel",
                getString(R.string.channel_location_name),
                getString(R.string.channel_location_description));

        Notification notification = createNotification();
        // From Android Q on, the foreground call also names the location service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(1001, notification);
        // The tracker may report a recent location to the new callback at once.
        tracker.setCallback(callback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        tracker = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(GpsTracker.class);
    }

    @Override
    public void onDestroy() {
        // Detaches the client so the tracker stops calling into it after the service is gone.
        tracker.setCallback(null);
        super.onDestroy();
    }
}
