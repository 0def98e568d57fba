/*
 * Sets a reminder for the boat trip event, fires the alarm it scheduled by sending the alarm's
 * PendingIntent, then checks the notification posted under id 305 and that the reminder and alarm
 * are gone. Sending the notification's content intent must open NotifyActivity with the message in
 * a dialog.
 */
package hu.miraria.guideathand.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.EventScreens;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The reminder's alarm: its broadcast posts the notification and clears the reminder; a tap shows the message. */
@RunWith(RobolectricTestRunner.class)
public class NotifyReceiverTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void alarmPostsTheNotificationAndClearsTheReminderAndItsTapShowsTheMessage() throws Exception {
		AppLauncher app = EventScreens.openEventList();
		EventScreens.setBoatTripReminder(app);
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		// Sends the next scheduled alarm's PendingIntent at once, without waiting for its time;
		// idling the main looper then delivers the broadcast.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created with the name "Reminders" when the notification is posted.
		assertEquals("Reminders", notifications.getNotificationChannel("GH_notify_receiver_channel").getName().toString());
		// The notification id, 305, is the same number as the event's extra POI id checked below.
		Notification notification = shadowOf(notifications).getNotification(305);
		assertEquals("GH_notify_receiver_channel", notification.getChannelId());
		assertEquals(R.drawable.notify, notification.getSmallIcon().getResId());
		assertEquals("Guide@Hand", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Danube boat trip starts soon.", notification.extras.getString(Notification.EXTRA_TEXT));
		PoiManager pois = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// Both the reminder flag and the scheduled alarm are cleared by the broadcast.
		assertFalse(pois.isReminder(pois.getExtraPoiById(305)));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Sending the content intent stands for a tap on the notification.
		notification.contentIntent.send();
		app.follow(30000);
		assertTrue(app.top() instanceof NotifyActivity);
		assertEquals("Danube boat trip starts soon.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
