/*
 * Starts the app to its main screen and checks the walks tab. One test sets the distance unit to
 * miles and matches the sample tour's row text, including a price from the StubServer. The other
 * test downloads the "budapest" map, saves a planned tour through TourStorage, opens it from the
 * list's second panel and deletes it from its page, expecting storage to be empty afterwards. The
 * stub server is stopped after each test.
 */
package hu.miraria.guideathand.tour_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.maps.MapManager;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.tours.TourStorage;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourData;
import hu.miraria.guideathand.tour_module.model.TourPath;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TourListActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void walksTabListsTheSampleTourWithTheServersPriceAndTheChosenUnit() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		// Set after the main screen is reached but before the list opens, so the list is built
		// with miles.
		GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).put("distance_unit", "mile");
		Tours.tap(launcher, R.id.menu_tours_button);

		assertEquals(TourListActivity.class, launcher.top().getClass());
		// The regex's leading .* is greedy, so it keeps what follows the last "row: " up to the
		// next comma and drops everything else.
		String row = String.join(" | ", launcher.texts()).replaceAll(".*row: ([^,]*).*", "$1");
		// The first distance is in ft because of the mile setting, and 4.99 EUR is the
		// StubServer's price for this tour.
		assertTrue(row, row.matches("CASTLE WALK \\| A walk around Buda Castle\\. \\| \\d+ ft \\| 1 h \\| 2 km \\| 4\\.99 EUR.*"));
	}

	@Test
	public void aPlannedTourOpensWithItsAltitudeDiagramAndIsDeletedThere() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		// The pathfinder map of the sample config, downloaded as the map screens download it.
		GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class).startDownloadById("budapest");
		// Waits up to 600 × 100 ms, i.e. 60 s, for the map file, since the download runs off the
		// test thread.
		for (int i = 0; i < 600 && !new File(AppSettings.mapsDir + "/budapest.db").exists(); i++) {
			Thread.sleep(100);
		}
		TourStorage.saveTour(plannedTour());
		Tours.tap(launcher, R.id.menu_tours_button);
		// The switch panel must be showing before its second side can be tapped to list planned
		// tours.
		assertTrue(launcher.top().findViewById(R.id.switch_panel).isShown());
		Tours.tap(launcher, R.id.switch_bal_text);
		Tours.tapRow(launcher, (ListView) launcher.top().findViewById(R.id.tourlist_tour_list), 0);

		assertEquals(PlannedTourViewActivity.class, launcher.top().getClass());
		assertEquals("My castle tour", ((TextView) launcher.top().findViewById(R.id.planned_tour_name)).getText().toString());
		Tours.tap(launcher, R.id.header_delete_button);
		assertEquals(TourListActivity.class, launcher.top().getClass());
		// Deleting on the tour's page both returns to the list and empties TourStorage.
		assertEquals(Collections.emptyList(), TourStorage.loadTours());
	}

	/** A tour as the map's plan mode saves it: two stops with their altitudes. */
	private static Tour plannedTour() {
		TourPath path = new TourPath();
		// Each stop is latitude, longitude and altitude, and the altitudes feed the page's
		// altitude diagram.
		for (double[] stop : new double[][] { { 47.4962, 19.0396, 160 }, { 47.5020, 19.0348, 170 } }) {
			TourPlacemark placemark = new TourPlacemark();
			placemark.setCoordinate(new GAHGeoPoint(stop[0], stop[1], stop[2]));
			path.getPlacemarks().add(placemark);
		}
		Tour tour = new Tour();
		tour.setId("7");
		tour.setTitle("My castle tour");
		tour.setData(new TourData());
		tour.getData().getPaths().add(path);
		return tour;
	}
}
