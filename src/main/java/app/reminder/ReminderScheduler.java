/*
 * Schedules reminders for a POI in two separate ways: a one-shot wakeup alarm that broadcasts to
 * NotifyReceiver, and a device calendar event with an alert reminder. All work goes through the
 * application object given to the constructor, which supplies the text, alarm service and content
 * resolver. Alarms are keyed by POI id, so scheduleReminder and cancelReminder must build matching
 * intents. The id returned by addCalendarEvent is the one deleteCalendarEvent later needs.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.notify.NotifyReceiver;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;

import java.util.Date;

import localization.LocalizedStrings;

public class ReminderScheduler {


    /**
     * Takes the localized template and replaces every %1 in it with the POI title.
     */
    private String buildReminderText(POI poi){
        return app.getRegistrableSingleton(LocalizedStrings.class).getString("RemainderText").replace("%1",poi.getTitle());
    }

    /**
     * Delays in milliseconds, indexed by selection position: 0, then 5, 15, 30, 60 and 120
     * minutes, then 1, 2 and 7 days; the largest product, 604,800,000, still fits in int
     * arithmetic.
     */
    private static final long reminderDelays[]={
            0,
            5*60*1000,
            15*60*1000,
            30*60*1000,
            60*60*1000,
            120*60*1000,
            24*60*60*1000,
            48*60*60*1000,
            7*24*60*60*1000

    };

    /**
     * Valid positions are 0 to 8, and any other throws ArrayIndexOutOfBoundsException; for
     * example, position 2 gives 15*60*1000 = 900000 ms.
     */
    public static long getReminderDelay(int selectedPosition) {
        return reminderDelays[selectedPosition];
    }

    private String getAppName(){
        return app.getResources().getString(R.string.app_name);
    }

    GuideAtHandApplication app;


    public ReminderScheduler(GuideAtHandApplication app) {
        this.app=app;
    }

    /**
     * The POI id is the request code, so each POI has one alarm: calling again with
     * FLAG_UPDATE_CURRENT replaces the extras, and set with an equal PendingIntent replaces the
     * earlier alarm.
     */
    public void scheduleReminder(Date dt, POI poi){

        Intent myIntent = new Intent(app, NotifyReceiver.class);
        myIntent.setAction("hu.miraria.guideathand.alarm");
        myIntent.putExtra("message", buildReminderText(poi));
        myIntent.putExtra("title", getAppName());
        myIntent.putExtra("poiId", poi.getId());

        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        int flags= PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags|=PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, poi.getId(), myIntent, flags);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, dt.getTime(), pendingIntent);
    }

    /**
     * Returns the new event id, or 0 when the insert gives no URI; the reminder row is written
     * only for a nonzero id.
     */
    public long addCalendarEvent(Date start, Date end, ExtraPOI poi, long reminderDelay){
        int calID = 1;
        long eventID = 0;

        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start.getTime());
        values.put(CalendarContract.Events.DTEND, end.getTime());
        values.put(CalendarContract.Events.TITLE, poi.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, buildReminderText(poi));
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Budapest");
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // get the event ID that is the last element in the Uri
        String eventIDString = uri != null ? uri.getLastPathSegment() : null;
        if (eventIDString != null) {
            eventID = Long.parseLong(eventIDString);
        }

        if (eventID != 0) {
            ContentValues reminders = new ContentValues();
            // Whole minutes before the event start; 900000 ms gives 15, and anything under 60000
            // gives 0.
            reminders.put(CalendarContract.Reminders.MINUTES, reminderDelay / 60000);
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            Log.i("Reminder","Rows added: "+uri);
        }

        return eventID;
    }

    /**
     * Repeats the component, action and request code used when scheduling; PendingIntent matching
     * ignores extras, so the alarm is still found.
     */
    public void cancelReminder(int poiId) {
        Intent myIntent = new Intent(app, NotifyReceiver.class);
        myIntent.setAction("hu.miraria.guideathand.alarm");
        int flags= PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags|=PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, poiId, myIntent, flags);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void deleteCalendarEvent(long calendarEventId) {
        Uri deleteUri = null;
        ContentResolver cr = app.getContentResolver();
        // Appends the id as the last path segment, the same segment addCalendarEvent read the id
        // from.
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
        int rows = cr.delete(deleteUri, null, null);
        Log.i("Reminder","Rows deleted: "+rows);
    }
}
