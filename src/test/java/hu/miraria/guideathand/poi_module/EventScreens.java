package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.infoathand_csit.R;

/** The user's steps on the event screens, shared by their tests: each step follows the app until it waits. */
public class EventScreens {

	/** The lead time the user picks on ReminderActivity: one hour before (its place in time_before_array). */
	public static final int ONE_HOUR_BEFORE = 4;

	/** The app's first start, then the main page's events link: the event list by date. */
	public static AppLauncher openEventList() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.click("guideathand://goto_events");
		app.follow(30000);
		return app;
	}

	/** Taps a view of the top screen. */
	public static void tap(AppLauncher app, int id) throws Exception {
		app.top().findViewById(id).performClick();
		app.follow(30000);
	}

	/** Taps the first row of the top screen's list that begins with this text (its texts as the launcher prints them). */
	public static void tapRow(AppLauncher app, int listId, String text) throws Exception {
		ListView list = app.top().findViewById(listId);
		int position = 0;
		for (String line : app.texts()) {
			if (line.startsWith("row: " + text)) {
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
				app.follow(30000);
				return;
			}
			position += line.startsWith("row: ") ? 1 : 0;
		}
		throw new AssertionError("no row " + text + " in " + app.texts());
	}

	/**
	 * From the event list, the user sets a reminder on the boat trip's page (reached by place): in the app, one hour
	 * before. The app is back on the page.
	 */
	public static void setBoatTripReminder(AppLauncher app) throws Exception {
		tap(app, R.id.switch_jobb_text);
		tapRow(app, R.id.eventlist_poi_list, "Danube boat trip");
		tap(app, R.id.poiview_reminder_button);
		assertTrue(app.top().getClass().getName(), app.top() instanceof hu.miraria.guideathand.reminder_module.ReminderActivity);
		((Spinner) app.top().findViewById(R.id.alarm_time_before)).setSelection(ONE_HOUR_BEFORE);
		tap(app, R.id.alarm_ok);
	}
}
