/*
 * Opens the event list through EventScreens and reads its rows from the launcher's printed texts,
 * keeping only the lines marked "row: ". The first test compares the start of the date list with
 * date rows built for today and tomorrow, then searches by typing into the filter and pressing
 * Enter. The second switches to the by-place view, then opens the festival's sub-events.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The event list: by date from the main page's link, search, by place, a festival's sub-events. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void eventsLinkListsEachDaysEventsAndSearchKeepsTheMatchingOnes() throws Exception {
		AppLauncher app = EventScreens.openEventList();

		List<String> rows = rows(app);
		// Only the first four rows are compared: today's date row, the year-long festival, the
		// boat trip, then tomorrow's date row.
		assertEquals(Arrays.asList(day(0), "City Festival | January 1. - December 31.", "Danube boat trip | 10:00 - 12:00 | 3 km", day(1)), rows.subList(0, 4));

		EditText filter = app.top().findViewById(R.id.eventlist_filter);
		// The filter gets the text, takes focus and is set as the activity's current focus before
		// Enter is dispatched to it.
		filter.setText("BOAT");
		filter.requestFocus();
		shadowOf(app.top()).setCurrentFocus(filter);
		filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.follow(30000);
		// The upper-case "BOAT" still matches the boat trip, which now shows under each of the
		// first two days while the festival drops out.
		assertEquals(Arrays.asList(day(0), "Danube boat trip | 10:00 - 12:00 | 3 km", day(1), "Danube boat trip | 10:00 - 12:00 | 3 km"), rows(app).subList(0, 4));
	}

	@Test
	public void byPlaceGroupsTheEventsUnderTheirPlacesAndTheFestivalListsItsSubEventsByPlace() throws Exception {
		AppLauncher app = EventScreens.openEventList();
		EventScreens.tap(app, R.id.switch_jobb_text);
		// The boat trip's place and the festival (a place of its own) as headers, each with its events.
		assertEquals(Arrays.asList("Margaret Island | 3 km", "Danube boat trip | 2024. January 1. 10:00 - 12:00", "City Festival | 791 m",
				"City Festival | January 1. - December 31."), rows(app));

		EventScreens.tapRow(app, R.id.eventlist_poi_list, "City Festival | January");
		assertEquals(Arrays.asList("National Museum | 1 km", "Museum night | 19:00 - 21:00 | 1 km", "Curator's tour | 20:00 - 21:30 | 1 km",
				"Museum of Fine Arts | 3 km", "Courtyard concert | 18:00 - 20:00 | 3 km"), rows(app));
	}

	/** The list's rows, as the launcher prints them. */
	static List<String> rows(AppLauncher app) {
		List<String> rows = new ArrayList<String>();
		for (String line : app.texts()) {
			if (line.startsWith("row: ")) {
				// substring(5) drops the five-character "row: " prefix.
				rows.add(line.substring(5));
			}
		}
		return rows;
	}

	/** The date row of the day this many days from today. */
	private static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls into the next month or year, so day(1) on the last day of a
		// year gives the first day of the next.
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		// Locale.ENGLISH keeps the month and weekday names in English whatever the JVM's default
		// locale is.
		return new SimpleDateFormat("yyyy | MMMM | d. | EEEE", Locale.ENGLISH).format(day.getTime());
	}
}
