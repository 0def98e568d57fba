/*
 * Checks TourLoader's parsing of encrypted tour files written through Tours.content, and its price
 * list from the StubServer. The tour list is expected nearest first with optional fields read and
 * surrounding spaces trimmed, and a tour with no position is dropped. A missing category file
 * gives an empty list. A walk file is expected to map placemark types to numbers and to drop one
 * placemark, and loadPrices is expected to return its last list when the server has none or the
 * device is offline. The StubServer is stopped after each test.
 */
package hu.miraria.guideathand.tour_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourData;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TourLoaderTest {

	@Rule
	public TemporaryFolder noPrices = new TemporaryFolder();

	/**
	 * Taken from the application's registry, so it is the same TourLoader the app's screens use.
	 */
	private final TourLoader loader = GuideAtHandApplication.getInstance().getRegistrableSingleton(TourLoader.class);

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void toursAreReadNearestFirstWithTheirOptionalFieldsAndABrokenOneIsSkipped() throws Exception {
		// Three tours: "2" is far away and has every optional field, "4" has no position, and "3"
		// is near the others' area.
		Tours.content(AppSettings.getContentDir(), "tourdata_en.gh", "{\"tours\":["
				+ "{\"id\":\"2\",\"title\":\" Far \",\"avgTime\":\"2 h\",\"length\":\"5 km\",\"short description\":\"s\",\"long description\":\"l\","
				+ "\"latitude\":47.6,\"longitude\":19.2,\"content package\":2,\"pictures\":[{\"id\":\"9\",\"caption\":\"c\"}],"
				+ "\"maps\":[\"budapest\"],\"categories\":[\"3\"],\"prefered map\":\"budapest#1#100\",\"max zoom\":16},"
				+ "{\"id\":\"4\",\"title\":\"No place\",\"avgTime\":\"1 h\",\"length\":\"1 km\",\"short description\":\"s\",\"long description\":\"l\",\"pictures\":[]},"
				+ "{\"id\":\"3\",\"title\":\"Near\",\"avgTime\":\"1 h\",\"length\":\"1 km\",\"short description\":\"s\",\"long description\":\"l\","
				+ "\"latitude\":47.498,\"longitude\":19.04,\"pictures\":[]}]}");
		Tours.content(AppSettings.getContentDir(), "tourcategories_en.gh", "{\"categories\":[{\"id\":\"3\",\"title\":\" Old town \"}]}");

		List<Tour> tours = loader.loadTours("tourdata");
		// Tour "3", near 47.498 and 19.04, comes before "2" at 47.6 and 19.2; "4" is gone, so only
		// two remain.
		assertEquals("3", tours.get(0).getId());
		Tour far = tours.get(1);
		// " Far " is expected trimmed to "Far", the content package as the number 2, and max zoom
		// as 16.
		assertEquals(Arrays.asList("Far", 2, "9", Arrays.asList("budapest"), Arrays.asList("3"), "budapest#1#100", 16),
				Arrays.asList(far.getTitle(), far.getContentPackage(), far.getPictures().get(0).getId(), far.getMaps(), far.getCategories(),
						far.getPreferedMap(), far.getMaxZoom()));
		assertEquals(2, tours.size());
		assertEquals("Old town", loader.loadCategories("tourcategories").get(0).getTitle());
		// A missing file gives an empty list rather than an exception.
		assertEquals(Collections.emptyList(), loader.loadCategories("no_such_file"));
	}

	@Test
	public void aTourFileIsReadFromTheWalksFolderWithItsPlacemarkTypes() throws Exception {
		// The file is written in the walk's own folder, walksDir/5, which loadTourData finds from
		// the tour's id "5".
		Tours.content(AppSettings.walksDir + "/5", "tour_5_default_en.gh", "{\"name\":\"Walk five\",\"maps\":[\"budapest\"],\"paths\":[{\"name\":\"p\",\"placemarks\":["
				+ "{\"name\":\"a\",\"latitude\":47.5,\"longitude\":19.0,\"altitude\":120,\"type\":\"Wait position\",\"radius\":20,\"db key\":1,\"only for route\":1},"
				+ "{\"name\":\"b\",\"type\":\"Pause\",\"media ID\":7,\"auto open\":1,\"extended data\":[{\"name\":\"k\",\"value\":\"v\"}]},"
				+ "{\"type\":\"Show POI\",\"db key\":3}]}]}");
		Tour tour = new Tour();
		tour.setId("5");

		TourData data = loader.loadTourData(tour);
		assertEquals(Arrays.asList("Walk five", Arrays.asList("budapest"), AppSettings.walksDir + "/5"),
				Arrays.asList(data.getName(), data.getMapIds(), loader.getTourDir()));
		List<TourPlacemark> placemarks = data.getPaths().get(0).getPlacemarks();
		// The third placemark, "Show POI" with only a db key, is expected to be dropped.
		assertEquals(2, placemarks.size());
		TourPlacemark wait = placemarks.get(0);
		// "Wait position" maps to type 2 and "Pause" to type 5, and the altitude comes back as the
		// double 120.0.
		assertEquals(Arrays.asList(2, 20, 1, true, 120.0), Arrays.asList(wait.getType(), wait.getRadius(), wait.getDbKey(), wait.isOnlyForRoute(),
				wait.getCoordinate().getAltitude()));
		TourPlacemark pause = placemarks.get(1);
		assertEquals(Arrays.asList(5, 7, true, "v"), Arrays.asList(pause.getType(), pause.getMediaId(), pause.isAutoOpen(), pause.getExtended().get("k")));
		// The pause placemark gives no latitude or longitude, so it gets no coordinate at all.
		assertNull(pause.getCoordinate());
	}

	@Test
	public void thePriceListIsReadFromTheServerAndTheLastOneServesWhenItFails() throws Exception {
		StubServer.start();
		Map<String, String> prices = loader.loadPrices();
		// The sample server prices only tour "1".
		assertEquals(Collections.singletonMap("1", "4.99 EUR"), prices);

		// The price host refuses (no list for the set): the last list.
		StubServer.start(noPrices.getRoot());
		// The empty temporary folder serves no price list, and the first list is still returned.
		assertEquals(prices, loader.loadPrices());
		// Offline: the last list too.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info makes the device look offline to ConnectivityManager.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(prices, loader.loadPrices());
		// The list kept is the first one, so no later price has been merged into it.
		assertFalse(prices.containsKey("2"));
	}
}
