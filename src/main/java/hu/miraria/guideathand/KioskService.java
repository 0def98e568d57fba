package hu.miraria.guideathand;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import app.ui.KioskModePrefs;

/**
 * Keeps the app in front while kiosk mode is on. The Application starts it at launch in kiosk mode;
 * every two seconds it checks whether the app is in the foreground and, when it is not, brings it
 * back the way BootReceiver starts it (the launcher screen in a new task, which only raises the
 * app's task when it already runs). It stops itself once kiosk mode is turned off.
 */
public class KioskService extends Service {

    private static final long CHECK_INTERVAL = 2000;

    private Handler handler;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!KioskModePrefs.isKioskModeEnabled(KioskService.this)) {
                stopSelf();
                return;
            }
            if (!isInForeground()) {
                Intent launch = new Intent(KioskService.this, SplashActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(check, CHECK_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True while the app's own process shows a screen to the user.
     */
    private boolean isInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
