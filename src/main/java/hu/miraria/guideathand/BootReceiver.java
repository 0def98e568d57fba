/*
 * Starts the splash screen when any broadcast arrives, but only if kiosk mode is enabled; the
 * intent's action is not checked.
 */
package hu.miraria.guideathand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.KioskModePrefs;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!KioskModePrefs.isKioskModeEnabled(context)) {
      return;
    }
    Intent launch = new Intent(context, SplashActivity.class);
    // NEW_TASK is needed because a receiver's context is not an activity.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(launch);
  }
}
