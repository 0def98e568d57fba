/*
 * Drives PoiManager's reminder methods with a hand-built ExtraPOI, id 7 and titled "Boat trip",
 * and reads the results through Robolectric's shadows of AlarmManager and the ContentResolver. An
 * in-app reminder is expected to set one alarm at the start less its lead time. A calendar
 * reminder (setInApp(false)) is expected to insert an event and then an alert, and to set no
 * alarm. Removing a reminder needs it stored and loaded by loadFavoritesAndReminders first, and
 * getNextOpenTime is checked against opening periods built relative to today.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.reminder_module.model.Reminder;

/** PoiManager's reminders: when they go off (ReminderScheduler's lead times, starts already past), their removal. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Initialised per instance, and JUnit creates a new instance for every test method, so each
	 * test gets a fresh event.
	 */
	private final GuideAtHandApplication app = GuideAtHandApplication.getInstance();
	private final PoiManager pois = app.getRegistrableSingleton(PoiManager.class);
	private final ExtraPOI event = new ExtraPOI();

	{
		event.setId(7);
		event.setTitle("Boat trip");
	}

	@Test
	public void theAlarmGoesOffTheLeadTimeBeforeTheStartAtOnceWhenThatHasPassed() {
		// The start lies two hours ahead, i.e. 7200000 ms.
		long start = System.currentTimeMillis() + 2 * 3600000;
		// At the start, an hour before, a week before (already past: AlarmManager fires it at once).
		long[][] leadTimes = { { 0, 0 }, { 4, 3600000 }, { 8, 7 * 24 * 3600000 } };
		for (long[] leadTime : leadTimes) {
			Reminder reminder = new Reminder();
			reminder.setTimeIndex((int) leadTime[0]);
			// Time indexes 0, 4 and 8 give leads of 0, one hour and one week. For index 8 the
			// alarm time, start − 604800000, is already in the past, since the start is only
			// 7200000 ms ahead.
			Date at = pois.scheduleReminder(event, new Date(start), new Date(start + 3600000), reminder);

			assertEquals(start - leadTime[1], at.getTime());
			List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
			// There is still one alarm after each pass, so scheduling the same event again leaves
			// no earlier alarm behind.
			assertEquals(1, alarms.size());
			assertEquals(at.getTime(), alarms.get(0).getTriggerAtMs());
		}
	}

	@Test
	public void aCalendarReminderIsACalendarEventWithAnAlertTheLeadTimeBefore() {
		Reminder reminder = new Reminder();
		reminder.setInApp(false);
		// Time index 3 is a 30-minute lead: the returned date is start − 1800000, and the alert's
		// minutes is 30.
		reminder.setTimeIndex(3);
		long start = System.currentTimeMillis() + 2 * 3600000;
		assertEquals(start - 30 * 60000, pois.scheduleReminder(event, new Date(start), new Date(start + 3600000), reminder).getTime());

		// The first insert is the calendar event and the second is its alert, which refers back to
		// the event id kept on the reminder.
		List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
		ContentValues calendarEvent = inserts.get(0).getContentValues();
		assertEquals("Boat trip", calendarEvent.getAsString(CalendarContract.Events.TITLE));
		assertEquals("Boat trip starts soon.", calendarEvent.getAsString(CalendarContract.Events.DESCRIPTION));
		assertEquals(start, (long) calendarEvent.getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts.get(1).getUri());
		ContentValues alert = inserts.get(1).getContentValues();
		assertEquals(30, (long) alert.getAsLong(CalendarContract.Reminders.MINUTES));
		assertEquals(reminder.getEventID(), (long) alert.getAsLong(CalendarContract.Reminders.EVENT_ID));
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void removingACalendarReminderDeletesItsCalendarEvent() {
		Reminder reminder = new Reminder();
		reminder.setInApp(false);
		// Start and end are both now, because only the calendar event id that scheduling sets on
		// the reminder matters here.
		pois.scheduleReminder(event, new Date(), new Date(), reminder);
		// Stored as ReminderActivity stores it.
		PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
		store.put("Reminders", new ArrayList<Integer>(Arrays.asList(7)));
		store.put("ReminderMap", new HashMap<Integer, Reminder>(Collections.singletonMap(7, reminder)));
		// Reads "Reminders" and "ReminderMap" back, so removeReminder(7) finds the reminder and
		// its event id.
		pois.loadFavoritesAndReminders();

		pois.removeReminder(7);
		// Exactly one deletion is expected: the Events URI with the reminder's event id appended.
		assertEquals(Arrays.asList(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, reminder.getEventID())),
				shadowOf(app.getContentResolver()).getDeletedUris());
		assertFalse(pois.isReminder(event));
	}

	@Test
	public void theStartOfferedForAReminderIsTheNextOneNotBegunYet() {
		// Open all day from yesterday to the day after tomorrow; an earlier period ended yesterday.
		event.getIntervalls().add(interval(-5, -1));
		// The second period covers today, but today's opening at 00:00 has already begun, so the
		// next start is expected at midnight tomorrow.
		event.getIntervalls().add(interval(-1, 2));

		Calendar next = Calendar.getInstance();
		// The null second argument is passed as a reminder screen would leave it; `.first` of the
		// returned pair holds the start.
		next.setTime(pois.getNextOpenTime(event, null).first);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		// Hour × 60 + minute must be 0, i.e. exactly 00:00.
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
	}

	/** Every day 00:00 to 23:59, from and to these days from today. */
	private static OpenIntervall interval(int fromDay, int toDay) {
		OpenIntervall interval = new OpenIntervall();
		Calendar day = Calendar.getInstance();
		// The from date is today moved by fromDay. Months are stored as Calendar.MONTH values,
		// which run from 0 for January.
		day.add(Calendar.DAY_OF_YEAR, fromDay);
		interval.setFromYear(day.get(Calendar.YEAR));
		interval.setFromMonth(day.get(Calendar.MONTH));
		interval.setFromDay(day.get(Calendar.DAY_OF_MONTH));
		// Moves on by the span between the two offsets; e.g. interval(-1, 2) moves 3 days, from
		// yesterday to the day after tomorrow.
		day.add(Calendar.DAY_OF_YEAR, toDay - fromDay);
		interval.setToYear(day.get(Calendar.YEAR));
		interval.setToMonth(day.get(Calendar.MONTH));
		interval.setToDay(day.get(Calendar.DAY_OF_MONTH));
		// Calendar.SUNDAY to SATURDAY are 1 to 7, so all seven weekdays get an entry.
		for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
			OpenDay openDay = new OpenDay();
			openDay.setDayNum(dayOfWeek);
			OpenDayIntervall hours = new OpenDayIntervall();
			// Only the close, 23:59, is set on each day's hours.
			hours.setToHour(23);
			hours.setToMinute(59);
			openDay.getDayIntervalls().add(hours);
			interval.getOpenDays().add(openDay);
		}
		return interval;
	}
}
