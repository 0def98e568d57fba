/*
 * Turns broadcasts into status-bar notifications on one reminder channel. onReceive picks the
 * branch by action and builds the PendingIntent for a tap. It then hands title, text and intent to
 * showNotification. For alarms it finally removes the POI's reminder through PoiManager.
 */
package hu.miraria.guideathand.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import hu.miraria.guideathand.SplashActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.infoathand_csit.R;

import push.NotificationChannels;

/**
 * The alarm action shows the POI reminder and then removes it; a tap on it opens NotifyActivity
 * with the reminder's message. Any other action shows its "content" extra, or nothing when that
 * extra is absent.
 */
public class NotifyReceiver extends BroadcastReceiver {
	
	/**
	 * Sets up the channel on each call before the builder uses its id. The id passed in is the
	 * notification id, so a later post with the same id replaces the earlier one.
	 */
	private void showNotification(Context context, int id, String title, String message, PendingIntent intent) {
		NotificationChannels.createNotificationChannel(context, "GH_notify_receiver_channel", context.getString(R.string.channel_reminder_name),
				context.getString(R.string.channel_reminder_description));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "GH_notify_receiver_channel");
		builder.setAutoCancel(true).setContentTitle(title).setContentText(message)
		.setSmallIcon(R.drawable.notify).setContentIntent(intent).setWhen(System.currentTimeMillis());
		notif = builder.build();
		// Vibration is added on top of the builder's settings by OR-ing in the default flag.
		notif.defaults |= Notification.DEFAULT_VIBRATE;
		if (nm != null) {
			nm.notify(id, notif);
		} else {
			Log.e(getClass().getName(), "Cannot build notification!");
		}
	}
	
	/**
	 * Failures in removing the reminder are logged and swallowed, so the notification already
	 * posted stays shown.
	 */
	private void cancelAlarm(Context context, int poiId) {
		try {
			GuideAtHandApplication.getInstance()
				.getRegistrableSingleton(PoiManager.class).removeReminder(poiId);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Cannot remove alarm!", e);
		}
				
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// FLAG_IMMUTABLE exists from API 23 (M); below that no extra flag is passed.
		int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0
				: PendingIntent.FLAG_IMMUTABLE;
		if ("hu.miraria.guideathand.alarm".equals(action)) {
			String message = (String) intent.getExtras().get("message");
			String title = (String) intent.getExtras().get("title");
			// A missing poiId becomes 0, which is also the request code and notification id used
			// by the content branch.
			int poiId = intent.getIntExtra("poiId", 0);
			// One pending intent per POI id, updated so that it carries the latest message.
			Intent open = new Intent(context, NotifyActivity.class);
			open.putExtra("message", message);
			open.putExtra("poiId", poiId);
			PendingIntent pending = PendingIntent.getActivity(context, poiId, open, flags | PendingIntent.FLAG_UPDATE_CURRENT);
			showNotification(context, poiId, title, message, pending);
			// Runs after the notification is posted, so a failure here cannot stop it.
			cancelAlarm(context, poiId);
		} else {
			String content = intent.getStringExtra("content");
			if (content == null) {
				return;
			}

			// Request code 0 without FLAG_UPDATE_CURRENT: a matching pending intent that already
			// exists is reused as it is.
			PendingIntent pending = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), flags);

			// Notification id 0, so each content notification replaces the previous one.
			showNotification(context, 0,
					"Guide@Hand", content, pending);
			
		}
	}
}
