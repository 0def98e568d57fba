package hu.miraria.guideathand.map_module;

import static hu.miraria.guideathand.MapScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.calvevia.ModeManager;
import app.geo.TileMath;
import app.maps.MapManager;
import app.navigation.TourNavigator;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.tours.TourStorage;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MapScreens;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.mapview.GAHMapView;
import hu.miraria.guideathand.tour_module.TourLoader;
import hu.miraria.guideathand.tour_module.TourViewActivity;
import hu.miraria.guideathand.tour_module.Tours;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.infoathand_csit.R;
import map.tiles.TileSource;
import stubs.server.StubServer;
import track.Walks;

/**
 * The map screen's modes, each started the way the app starts it, with locations fed through the device's GPS.
 * The app opens a tour without a licence locked, and no test makes a licence: the guided tour's tests begin
 * behind the licence check, where the map hands a licensed tour to its navigator with its stops played.
 */
@RunWith(RobolectricTestRunner.class)
public class GAHMapActivityTest {

	private static final String MAP = "Budapest centre";
	/** The sample tour's points: start, crossing (the branch), Bastion gate, Danube bank. */
	private static final double[] START = { 47.4962, 19.0396 }, CROSSING = { 47.4990, 19.0372 }, GATE = { 47.5012, 19.0354 }, DANUBE = { 47.4975, 19.0412 };

	/** The players the app made for its sounds, in order. */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void soundsLastTwoSeconds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void exploreShowsTheDownloadedMapAndPlaysAPlaceOnceWhenTheUserWalksIntoItsRadius() throws Exception {
		AppLauncher launcher = offlineMap(AppLauncher.toMainScreen());
		Walks.openMap(launcher);
		GAHMapActivity map = (GAHMapActivity) launcher.top();
		assertFalse(GAHMapActivity.areTilesAvailable(map));
		launcher.tap(R.id.track_panel_maps_image);
		MapScreens.tap(map, MAP, R.id.maps_panel_list_item_download);
		assertTrue(await(() -> MapScreens.shows(map, MAP, R.id.maps_panel_list_item_downloaded_show)));
		launcher.act(() -> MapScreens.tap(map, MAP, R.id.maps_panel_list_item_downloaded_show));
		assertTrue(GAHMapActivity.areTilesAvailable(map));
		// the map's own centre, at its highest zoom (13)
		assertEquals(13, view(map).getZoomLevel());
		assertEquals(47.51, view(map).getMapCenter().getLatitude(), 0.04);

		// City Park (radius 100 m): 150 m away nothing plays; inside its radius its voice does, once.
		Walks.walk(launcher, 47.5158, 19.0826);
		assertEquals(Arrays.asList(), sounds());
		Walks.walk(launcher, 47.5150, 19.0826);
		assertEquals(Arrays.asList("5103_en.gh"), sounds());
		assertEquals("City Park", text(map, R.id.extra_poi_box_title));
		assertTrue(await(() -> players.get(0).getState() == ShadowMediaPlayer.State.END));
		Walks.walk(launcher, 47.5158, 19.0826, 47.5146, 19.0826);
		assertEquals(Arrays.asList("5103_en.gh"), sounds());
		// the position marker stands at the last fix
		assertTrue(view(map).findItemByName("position_layer").getBounds(16).contains(TileMath.longitudeToPixelX(19.0826), TileMath.latitudeToPixelY(47.5146)));
	}

	@Test
	public void theExploreMapsListOffersTheCustomAreasOneOfWhichDownloadsItsTilesAndShows() throws Exception {
		AppLauncher launcher = offlineMap(AppLauncher.toMainScreen());
		Walks.openMap(launcher);
		GAHMapActivity map = (GAHMapActivity) launcher.top();
		launcher.tap(R.id.track_panel_maps_image);
		for (String size : new String[] { "1 x 1 km", "2 x 2 km", "3 x 3 km", "4 x 4 km", "5 x 5 km" }) {
			assertTrue(size, MapScreens.shows(map, size, R.id.maps_panel_list_item_download));
		}
		launcher.act(() -> MapScreens.tap(map, "1 x 1 km", R.id.maps_panel_list_item_download));
		((EditText) map.findViewById(R.id.maps_popup_title)).setText("Castle district");
		launcher.tap(R.id.maps_popup_save);
		assertTrue(await(() -> MapScreens.shows(map, "Castle district", R.id.maps_panel_list_item_downloaded_show)));
		launcher.act(() -> MapScreens.tap(map, "Castle district", R.id.maps_panel_list_item_downloaded_show));

		// the map stands on the area, whose tiles (from the tile servers) it draws
		assertTrue(GAHMapActivity.areTilesAvailable(map));
		GAHGeoPoint center = view(map).getMapCenter();
		int zoom = view(map).getZoomLevel();
		assertNotNull(new TileSource(AppSettings.mapsDir).getTile(TileMath.longitudeToTileX(center.getLongitude(), zoom) / 256,
				TileMath.latitudeToTileY(center.getLatitude(), zoom) / 256, zoom));
	}

	@Test
	public void aPlacesMapButtonShowsItAloneOnTheMapWhereATapOnItsPinPlaysIt() throws Exception {
		AppLauncher launcher = offlineMap(AppLauncher.toMainScreen());
		launcher.click("guideathand://goto_places");
		launcher.follow(30000);
		tapRow(launcher, "Parks");
		tapRow(launcher, "City Park");
		launcher.tap(R.id.poiview_map);
		GAHMapActivity map = (GAHMapActivity) launcher.top();
		assertEquals("one_poi", map.getIntent().getStringExtra("mode"));
		assertEquals("City Park", text(map, R.id.extra_poi_box_title));
		assertEquals(103, map.currentExtraPoi.getPoi().getId());
		assertEquals(47.5145, view(map).getMapCenter().getLatitude(), 0.001);
		assertEquals(19.0826, view(map).getMapCenter().getLongitude(), 0.001);

		// Hit tests: a tap beside the pin plays nothing, a tap on it (the map's centre) plays its voice.
		int played = players.size();
		launcher.act(() -> MapScreens.tap(view(map), view(map).getWidth() / 2 + 120, view(map).getHeight() / 2));
		assertEquals(played, players.size());
		launcher.act(() -> MapScreens.tap(view(map), view(map).getWidth() / 2, view(map).getHeight() / 2));
		assertEquals("5103_en.gh", sounds().get(sounds().size() - 1));
	}

	@Test
	public void aTourWithoutLicenceShowsItsRouteOnThePreviewMapButStaysLocked() throws Exception {
		AppLauncher launcher = offlineMap(Tours.tourPage());
		Tours.tap(launcher, R.id.tourview_download);
		Tours.tap(launcher, R.id.tourview_preview);
		GAHMapActivity map = (GAHMapActivity) launcher.top();
		TourNavigator navigator = navigator();
		assertEquals("1", navigator.getTour().getId());
		// centred on the tour's first point
		assertEquals(47.4962, view(map).getMapCenter().getLatitude(), 0.001);

		Walks.walk(launcher, 47.4962, 19.0396, 47.4990, 19.0372);
		assertEquals(Arrays.asList(), sounds());
		assertFalse(navigator.isReady());
		assertEquals(GAHMapActivity.class, launcher.top().getClass());
	}

	@Test
	public void planningATourCollectsTheTappedPlacesAndSavesThemOnLeaving() throws Exception {
		// the places to plan with come with a downloaded walk; the sample config's pathfinder map lets the walks list plan
		AppLauncher launcher = offlineMap(Tours.tourPage());
		Tours.tap(launcher, R.id.tourview_download);
		Walks.app().getRegistrableSingleton(MapManager.class).startDownloadById("budapest");
		assertTrue(await(() -> Walks.app().getRegistrableSingleton(MapManager.class).getMaps().stream().anyMatch(m -> m.getState() == 2)));
		launcher.act(() -> ((GAHActivity) launcher.top()).goBack());
		Tours.tap(launcher, R.id.menu_tours_button);
		Tours.tap(launcher, R.id.switch_bal_text);
		launcher.tap(R.id.tourlist_add);
		GAHMapActivity map = (GAHMapActivity) launcher.top();
		assertEquals("plan", map.getIntent().getStringExtra("mode"));
		for (double[] stop : new double[][] { { 47.4962, 19.0396 }, { 47.5020, 19.0348 } }) {
			launcher.act(() -> {
				view(map).setCenter(stop[0], stop[1]);
				MapScreens.tap(view(map), view(map).getWidth() / 2, view(map).getHeight() / 2);
			});
		}
		launcher.act(() -> map.goBack());

		assertTrue(map.isFinishing());
		List<Tour> planned = TourStorage.loadTours();
		assertEquals(1, planned.size());
		assertTrue(planned.get(0).getData().getPaths().get(0).getPlacemarks().size() >= 2);
	}

	@Test
	public void theSampleTourPlaysItsWaypointsOffersItsBranchAndEndsWithItsDialog() throws Exception {
		AppLauncher launcher = licensedTourOnTheMap();
		Walks.walk(launcher, START);
		assertTrue(await(() -> sounds().equals(Arrays.asList("7001_en.gh", "7201_en.gh")) && players.get(1).getState() == ShadowMediaPlayer.State.END));

		Walks.walk(launcher, CROSSING);
		AlertDialog branch = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Where to next?", shadowOf(branch).getMessage().toString());
		// the three ways, in their names' order: positive, neutral (the middle ones) and negative
		assertEquals("Fisherman's Bastion", branch.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Danube bank", branch.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Straight to the towers", branch.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		launcher.act(() -> branch.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

		// the Danube's point is not on the chosen way: nothing plays there
		Walks.walk(launcher, DANUBE);
		assertEquals(2, players.size());
		Walks.walk(launcher, GATE);
		assertTrue(await(() -> sounds().size() == 3 && ShadowAlertDialog.getLatestAlertDialog() != branch));
		assertEquals("7202_en.gh", sounds().get(2));
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have reached the end of the walk.", shadowOf(end).getMessage().toString());
		launcher.act(() -> end.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(TourViewActivity.class, launcher.top().getClass());
	}

	@Test
	public void aBranchToAnItemPlaysItAtOnceLeavingTheRouteVibratesAndTheTourGoesOnWhereItStood() throws Exception {
		// voices of 10 s: the user walks on while they play
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AppLauncher launcher = licensedTourOnTheMap();
		Walks.walk(launcher, START);
		// a few seconds on, while the voices play, the user is 600 m off the way to the crossing (360 m)
		Walks.walk(launcher, 47.4910, 19.0396);
		assertTrue(await(() -> sounds().size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.END));
		Vibrator vibrator = (Vibrator) Walks.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		Walks.walk(launcher, CROSSING);
		AlertDialog branch = ShadowAlertDialog.getLatestAlertDialog();
		launcher.act(() -> branch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		assertEquals("7202_en.gh", sounds().get(2));
		// where the tour stands is kept: started again, the tour offers to go on there, and going on plays that stop
		assertEquals("bastion#Fisherman's Bastion", Walks.app().getRegistrableSingleton(PersistentStore.class).get("saved_tour_navi_Castle walk"));
		launcher.act(() -> startLicensed((GAHMapActivity) launcher.top()));
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to continue the walk where you left it?", shadowOf(resume).getMessage().toString());
		launcher.act(() -> resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals("7202_en.gh", sounds().get(3));
	}

	/** The tour page's preview opens the map; there the map's navigator gets the tour as a licensed one. */
	private AppLauncher licensedTourOnTheMap() throws Exception {
		AppLauncher launcher = offlineMap(Tours.tourPage());
		Tours.tap(launcher, R.id.tourview_download);
		Tours.tap(launcher, R.id.tourview_preview);
		launcher.act(() -> startLicensed((GAHMapActivity) launcher.top()));
		return launcher;
	}

	/** The map's tour started afresh as a licensed one (behind the licence check). */
	private static void startLicensed(GAHMapActivity map) {
		GAHMapView view = view(map);
		view.findItem("route_layer").clear();
		view.findItem("poi_layer").clear();
		view.findItem("path_layer").clear();
		Walks.app().getRegistrableSingleton(ModeManager.class).selectMode(1);
		Tour tour = (Tour) map.getIntent().getSerializableExtra("tour");
		try {
			navigator().startTour(Walks.app().getRegistrableSingleton(TourLoader.class).loadTourData(tour),
					view.findItem("route_layer"), view.findItem("poi_layer"), view.findItem("path_layer"), view,
					new PositionMarker(new GAHGeoPoint(START[0], START[1]), Walks.app().getSettings(), Walks.app().getRegistrableSingleton(GpsTracker.class), null),
					true, false, tour);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The user's choice of the offline map (as More's "Offline map" link sets it): the first start chose the online one. */
	private static AppLauncher offlineMap(AppLauncher launcher) {
		Walks.app().getRegistrableSingleton(PersistentStore.class).put("map_offline", true);
		return launcher;
	}

	private static GAHMapView view(GAHMapActivity map) {
		return GAHMapActivity.getMapView(map);
	}

	private static TourNavigator navigator() {
		return Walks.app().getRegistrableSingleton(ModeManager.class).getControllerOfType(TourNavigator.class);
	}

	/** The files of the sounds the app played (the sample's voices), in order. */
	private List<String> sounds() {
		List<String> files = new ArrayList<String>();
		for (ShadowMediaPlayer player : players) {
			for (String voice : new String[] { "5103", "7001", "7002", "7201", "7202" }) {
				if (DataSource.toDataSource(AppSettings.resolveFile(voice + "_en.gh")).equals(player.getDataSource())) {
					files.add(voice + "_en.gh");
				}
			}
		}
		return files;
	}

	private static String text(GAHMapActivity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** Taps the row of the top screen's list that shows the text. */
	private static void tapRow(AppLauncher launcher, String text) throws Exception {
		ListView list = launcher.top().findViewById(R.id.poi_category_list_category_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> lines = new ArrayList<String>();
			AppLauncher.texts(list.getAdapter().getView(i, null, list), lines);
			if (lines.contains("text: " + text)) {
				Tours.tapRow(launcher, list, i);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}
}
