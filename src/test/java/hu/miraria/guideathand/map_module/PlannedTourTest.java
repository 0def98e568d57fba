package hu.miraria.guideathand.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.maps.MapManager;
import app.settings.AppSettings;
import app.tours.TourStorage;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PathFinderPoiList;
import hu.miraria.guideathand.tour_module.TourListActivity;
import hu.miraria.guideathand.tour_module.Tours;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;
import hu.miraria.infoathand_csit.R;
import mapsinternal.MapHost;
import stubs.server.StubServer;

/** A tour planned on the map from the planned tours' list: its route, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class PlannedTourTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void onTheOfflineMapThePlannedTourFollowsThePathfindersPathsWithTheirHeights() throws Exception {
		AppLauncher launcher = plannedToursWithThePathfinderMap("guideathand://goto_offline_map");
		plan(launcher, "National Museum", "City Park");
		leave(launcher);

		// from the position at Clark Adam ter (node 1) over the Chain Bridge and Deak ter (5, height 106) to the
		// museum (6), then up Andrassy ut to the park (8)
		assertEquals("[47.4979 19.0402 105, 47.4986 19.0436 110, 47.4987 19.0455 108, 47.4988 19.0470 104, 47.4977 19.0545 106, "
				+ "47.4935 19.0590 107, 47.4910 19.0623 108 stop, 47.4910 19.0623 108, 47.4935 19.0590 107, 47.4977 19.0545 106, "
				+ "47.5060 19.0660 109, 47.5105 19.0720 110, 47.5150 19.0777 112, 47.5145 19.0826 112 stop]", placemarks());
	}

	@Test
	public void onTheOnlineMapThePlannedTourTakesTheDirectionsRouteAndStartsWithItsLine() throws Exception {
		AppLauncher launcher = plannedToursWithThePathfinderMap("guideathand://goto_online_map");
		plan(launcher, "City Park", "National Museum");
		// the line from one stop to the next on the map
		List<MapHost.Line> lines = OnlineMapTest.map(launcher).getPolylines();
		assertEquals(List.of(new LatLng(47.5145, 19.0826), new LatLng(47.491, 19.0623)), lines.get(lines.size() - 1).getPoints());
		leave(launcher);

		// the Directions stand-in's round trip from the position over the sample paths, the nearest stop first
		assertEquals("[47.4979 19.0402 0, 47.4986 19.0436 0, 47.4987 19.0455 0, 47.4988 19.0470 0, 47.4977 19.0545 0, "
				+ "47.4935 19.0590 0, 47.4910 19.0623 0 stop, 47.4910 19.0623 0, 47.4935 19.0590 0, 47.4977 19.0545 0, "
				+ "47.5060 19.0660 0, 47.5105 19.0720 0, 47.5150 19.0777 0, 47.5145 19.0826 0 stop, 47.5145 19.0826 0, "
				+ "47.5150 19.0777 0, 47.5105 19.0720 0, 47.5060 19.0660 0, 47.4977 19.0545 0, 47.4988 19.0470 0, "
				+ "47.4987 19.0455 0, 47.4986 19.0436 0, 47.4979 19.0402 0]", placemarks());
		Tours.tapRow(launcher, (ListView) launcher.top().findViewById(R.id.tourlist_tour_list), 0);
		Tours.tap(launcher, R.id.planned_tour_start);
		assertEquals(GAHMapActivity.class, launcher.top().getClass());
		MapHost map = OnlineMapTest.map(launcher);
		List<LatLng> line = new ArrayList<LatLng>();
		for (MapHost.Line polyline : map.getPolylines()) {
			line.addAll(polyline.getPoints());
		}
		assertTrue(line.toString(), line.contains(new LatLng(47.4977, 19.0545)));
		assertTrue(OnlineMapTest.positions(map).contains(new LatLng(47.491, 19.0623)));
	}

	/**
	 * The first start, the pathfinder map downloaded, the More page's online or offline map link, then the Walks
	 * tab's planned tours: TourListActivity on top.
	 */
	static AppLauncher plannedToursWithThePathfinderMap(String mapLink) throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		launcher.click("guideathand://goto_more");
		launcher.follow(30000);
		launcher.click(mapLink);
		GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class).startDownloadById("budapest");
		for (int i = 0; i < 600 && !new File(AppSettings.mapsDir + "/budapest.db").exists(); i++) {
			Thread.sleep(100);
		}
		Tours.tap(launcher, R.id.menu_tours_button);
		Tours.tap(launcher, R.id.switch_bal_text);
		return launcher;
	}

	/** The planned tours' add button, then the places picked in the map's place list. */
	static void plan(AppLauncher launcher, String... places) throws Exception {
		Tours.tap(launcher, R.id.tourlist_add);
		assertEquals(GAHMapActivity.class, launcher.top().getClass());
		for (String place : places) {
			Tours.tap(launcher, R.id.header_context_button);
			assertEquals(PathFinderPoiList.class, launcher.top().getClass());
			ListView list = launcher.top().findViewById(R.id.poi_category_list_category_list);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (place.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.poilist_item_title)).getText().toString())) {
					Tours.tapRow(launcher, list, i);
					break;
				}
			}
		}
	}

	/** Back from the plan's map: the list of planned tours shows the tour. */
	static void leave(AppLauncher launcher) throws Exception {
		Tours.tap(launcher, R.id.header_back_button);
		assertEquals(TourListActivity.class, launcher.top().getClass());
		Tours.tap(launcher, R.id.switch_bal_text);
		assertEquals(1, ((ListView) launcher.top().findViewById(R.id.tourlist_tour_list)).getAdapter().getCount());
	}

	/** The saved tour's placemarks: latitude, longitude and height, and "stop" at a stop's wait position. */
	static String placemarks() {
		List<String> placemarks = new ArrayList<String>();
		for (TourPlacemark placemark : TourStorage.loadTours().get(0).getData().getPaths().get(0).getPlacemarks()) {
			placemarks.add(String.format(Locale.ROOT, "%.4f %.4f %.0f%s", placemark.getCoordinate().getLatitude(),
					placemark.getCoordinate().getLongitude(), placemark.getCoordinate().getAltitude(), placemark.isOnlyForRoute() ? "" : " stop"));
		}
		return placemarks.toString();
	}
}
