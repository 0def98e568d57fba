/*
 * Drives the main screen through AppLauncher. It checks that the menu bar shows its six labels and
 * that the taster tab has no click listener. It checks that each of the other five tabs starts its
 * own screen, and that with kiosk mode on a Back press leaves the screen running.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.KioskModePrefs;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The main screen: its menu bar and its Back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void stopServer() {
		// JUnit runs this after every test, including failed ones, so a server that a test started
		// does not outlive it.
		StubServer.stop();
	}

	@Test
	public void menuTabsStartTheirScreens() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		Activity main = app.top();
		assertTrue(app.texts().containsAll(Arrays.asList("text: Taster", "text: Walks", "text: Explore", "text: Moments", "text: More", "text: Cards")));
		assertFalse(main.findViewById(R.id.menu_foretaste_button).hasOnClickListeners());
		// tabs and screens are parallel arrays: tabs[i] must start screens[i], so reordering one
		// without the other makes the loop expect the wrong screen.
		int[] tabs = { R.id.menu_tours_button, R.id.menu_moments_button, R.id.menu_cards_button, R.id.menu_explore_button, R.id.menu_more_button };
		String[] screens = { "TourListActivity {}", "TracksActivity {}", "CardsActivity {}", "ExploreActivity {}", "MoreActivity {}" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// nextStarted is read once per click, so each tab is checked only against the screen
			// its own click started.
			assertEquals(screens[i], app.nextStarted());
		}
	}

	@Test
	public void backDoesNothingInKioskMode() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// Kiosk mode is switched on for the running main screen before the Back key goes down.
		// isFinishing then staying false shows the press was swallowed instead of closing the
		// activity.
		KioskModePrefs.setKioskModeEnabled(app.top(), true);
		app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(app.top().isFinishing());
	}
}
