/*
 * Sets a reminder through EventScreens and backs out to the main screen. It then opens the
 * reminder list via More, deletes the reminder from its row, and checks both the list's text and
 * that AlarmManager holds no scheduled alarm.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.poi_module.EventScreens;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The reminder list, from the More page: it lists the reminders set, and Delete removes one with its alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void remindersLinkListsTheRemindersAndDeleteRemovesOneWithItsAlarm() throws Exception {
		AppLauncher app = EventScreens.openEventList();
		EventScreens.setBoatTripReminder(app);
		// One Back press at a time, each followed so AppLauncher reaps the finished screen before
		// the top is checked again.
		while (!(app.top() instanceof MainActivity)) {
			app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			app.follow(30000);
		}
		app.click("guideathand://goto_more");
		app.follow(30000);
		app.click("guideathand://goto_notificationcenter");
		app.follow(30000);
		assertTrue(app.top() instanceof AlarmsActivity);
		// A list row prints as "row:" with its texts joined by " | ", here the reminder's title
		// and its Delete button.
		assertTrue(app.texts().toString(), app.texts().contains("row: Danube boat trip | Delete"));

		ListView list = app.top().findViewById(R.id.alarms_alarm_list);
		// getView with no recycled view builds the first row from the adapter, so the click uses
		// the listener the adapter gives each row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_item_delete_button).performClick();
		app.follow(30000);
		// The empty-list text shows and no "row: " line is left anywhere on the screen.
		assertTrue(app.texts().toString(), app.texts().contains("text: No reminders yet.") && !app.texts().toString().contains("row: "));
		// Deleting the reminder also cancels its alarm.
		assertTrue(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
