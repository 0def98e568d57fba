/*
 * Goes through the app's own screens, via EventScreens, to set the boat trip's reminder, then
 * inspects the single scheduled alarm. The alarm must wake the device one hour before the trip's
 * next 10:00 start, which lies within the next day. Its saved intent must target NotifyReceiver
 * with place id 305 and the reminder text, and the app must then be back on the event page with a
 * dialog naming the reminder time. The stub server the event list uses is stopped after each test.
 */
package hu.miraria.guideathand.reminder_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.notify.NotifyReceiver;
import hu.miraria.guideathand.poi_module.EventScreens;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import stubs.server.StubServer;

/** A reminder set on an event's page: the alarm for the chosen time before the event. */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void reminderSetOnAnEventsPageSchedulesItsAlarmTheChosenTimeBeforeTheNextStart() throws Exception {
		AppLauncher app = EventScreens.openEventList();
		// Taken before the reminder is set, so the start is compared against a moment that
		// precedes scheduling.
		long now = System.currentTimeMillis();
		EventScreens.setBoatTripReminder(app);

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		// The next trip (10:00, today or tomorrow) less one hour.
		Calendar start = Calendar.getInstance();
		// Adds the one-hour lead back to recover the trip's start from the trigger time.
		start.setTimeInMillis(alarms.get(0).getTriggerAtMs() + 3600000);
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, start.get(Calendar.MINUTE));
		// A daily 10:00 trip starts within the next 86400000 ms, whichever of today or tomorrow it
		// falls on.
		assertTrue(start.getTimeInMillis() > now && start.getTimeInMillis() <= now + 86400000);
		// The PendingIntent's saved intent carries what NotifyReceiver gets when the alarm fires.
		Intent alarm = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(NotifyReceiver.class.getName(), alarm.getComponent().getClassName());
		assertEquals(305, alarm.getIntExtra("poiId", 0));
		assertEquals("Danube boat trip starts soon.", alarm.getStringExtra("message"));

		// Back on the page, which tells when the reminder comes.
		assertTrue(app.top() instanceof POIViewActivity);
		// The message is passed as the assertion's text, so a failure shows what the dialog said.
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.startsWith("You will be reminded at:\n"));
	}
}
