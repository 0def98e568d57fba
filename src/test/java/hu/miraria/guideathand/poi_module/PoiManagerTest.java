/*
 * Builds a content folder of encrypted .gh files in the set-up and checks what PoiManager makes of
 * them: which places load, unlock-code gating, category switches, filtering and ordering, opening
 * hours, and what a fresh PoiManager restores from the store. The files cover places, categories,
 * content packages, one package's places and a walk's poidata. The set-up first runs a load with
 * no language and no content, then writes the files and calls clearCache and reload, so every test
 * starts from that loaded state. The poi and write helpers build each place's JSON and store it
 * encrypted by ContentEncoder under AppSettings.getContentDir().
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import localization.LocalizedStrings;
import stubs.server.ContentEncoder;

/** PoiManager's rules on content of its own formats (encrypted .gh files in the content folder). */
@RunWith(RobolectricTestRunner.class)
public class PoiManagerTest {

	/**
	 * Two opening periods, appended to place 3: in 2024 to 2030, Tuesdays and Sundays from 10:00
	 * to a 00:00 close; in 2031, Tuesdays only, 08:00 to 09:30.
	 */
	private static final String HOURS = "\"open\":[{\"from\":\"2024-1-1\",\"to\":\"2030-12-31\",\"opendays\":[{\"days\":[\"TUESDAY\",\"SUNDAY\"],"
			+ "\"open-close\":[{\"open\":\"10:00\",\"close\":\"00:00\"}]}]},"
			+ "{\"from\":\"2031-1-1\",\"to\":\"2031-12-31\",\"opendays\":[{\"days\":[\"TUESDAY\"],\"open-close\":[{\"open\":\"08:00\",\"close\":\"09:30\"}]}]}]";

	private GuideAtHandApplication app;
	private PoiManager poiManager;
	private PersistentStore store;

	@Before
	public void content() throws Exception {
		app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		store = app.getRegistrableSingleton(PersistentStore.class);
		poiManager = app.getRegistrableSingleton(PoiManager.class);
		// A first start: no language chosen yet, no content.
		poiManager.loadAllPois();
		poiManager.loadPoiFiles();

		// The language chosen (MainActivity keeps it for the next start).
		app.getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		store.put("default_language2", "en");
		// Places 1, 3 and 4 have priority 5 and place 2 has priority 1. Place 4 carries an unlock
		// code, and place 5 has no coordinates; the tests expect neither of them to load.
		write("extra_pois_en.gh", "{\"extra_pois\":["
				+ poi(1, 47.500, 5, 10, "") + "," + poi(2, 47.600, 1, 11, "") + "," + poi(3, 47.510, 5, 12, "," + HOURS) + ","
				+ poi(4, 47.520, 5, 10, ",\"unlockCode\":\"ABC\"") + ",{\"id\":5,\"title\":\"no position\"}]}");
		// Only 10 and 11 carry a default flag. Category 12 is a child of 10, and 4 is marked as
		// the sight category, which receives the walk's place 201.
		write("categories_en.gh", "{\"categories\":[{\"id\":10,\"picture_id\":10,\"name\":\"Museums\",\"default\":1,\"pois\":[]},"
				+ "{\"id\":11,\"picture_id\":11,\"name\":\"Parks\",\"default\":1,\"pois\":[]},"
				+ "{\"id\":12,\"picture_id\":12,\"name\":\"Baths\",\"parent_category\":10,\"pois\":[]},"
				+ "{\"id\":4,\"picture_id\":4,\"name\":\"Sights\",\"sight_category\":1,\"pois\":[]}]}");
		// Both packages are listed and registered below, but only package 8 gets a places file, so
		// package 7 contributes nothing.
		write("contentpackages_en.gh", "{\"contentpackages\":[{\"id\":7,\"name\":\"Caves\"},{\"id\":8,\"name\":\"Spas\"}]}");
		write("extra_pois_8_en.gh", "{\"extra_pois\":[" + poi(6, 47.490, 5, 11, "") + "]}");
		ArrayList<ContentPackagePersistent> registered = new ArrayList<ContentPackagePersistent>();
		registered.add(new ContentPackagePersistent(7, "1"));
		registered.add(new ContentPackagePersistent(8, "1"));
		// Both packages are stored under the language's key, so the reload reads package 8's file.
		store.put("contentPackages_en", registered);
		new File(AppSettings.walksDir, "1").mkdirs();
		// The walk folder "1" gets its own poidata file, and this file is encrypted as well. Its
		// place 201 has sound file 77, and the tests expect to reach it through the extra-place
		// lookups.
		Files.write(new File(AppSettings.walksDir, "1/poidata_1_en.gh").toPath(), ContentEncoder.encrypt(("{\"pois\":[{\"id\":201,"
				+ "\"latitude\":47.4962,\"longitude\":19.0396,\"title\":\"Castle\",\"description\":\"\",\"priority\":0,\"sound file\":77,\"pictures\":[]}]}")
				.getBytes(StandardCharsets.UTF_8)));
		// clearCache before reload, so that the reload reads the files written above.
		poiManager.clearCache();
		poiManager.reload();
	}

	@Test
	public void loadsPlacesPackagesAndTourSightsButNoLockedOrBrokenPlaceAndGoesOnWithoutAFile() throws Exception {
		// Places 1 to 3 come from the main file, 6 from package 8's file and 201 from the walk's
		// poidata.
		for (int id : new int[] { 1, 2, 3, 6, 201 }) {
			assertNotNull(poiManager.getExtraPoiById(id));
		}
		// Place 4 stays out until its code is stored, and place 5 has no position at all.
		assertNull(poiManager.getExtraPoiById(4));
		assertNull(poiManager.getExtraPoiById(5));
		// Of the loaded places, only the walk's place 201 counts in sight category 4.
		assertEquals(1, poiManager.getCategoryCount(4));
		// The code is found even though place 4 itself is not loaded, which is what lets an unlock
		// screen map a typed code to its place.
		assertEquals(4, poiManager.getPoiIdForUnlockCode("ABC"));
		assertEquals(4, poiManager.getExtraPoiById(201).getMainCategory());
		assertEquals(77, poiManager.getPoi(201).getSoundFileId());
		// Place 2's JSON lists only category 11, yet its main categories are expected to include
		// 3.
		assertTrue(poiManager.getExtraPoiById(2).getMainCategories().contains(3));
		assertTrue(poiManager.getCategoryById(10).hasSubcategories());
		assertTrue(poiManager.isCategoryEnabled(10) && poiManager.isCategoryEnabled(5) && poiManager.isCategoryEnabled(3));
		// Category 12 has no default flag, so it starts switched off, unlike 10 and 11.
		assertFalse(poiManager.isCategoryEnabled(12));

		HashMap<String, Boolean> codes = new HashMap<String, Boolean>();
		codes.put("ABC", true);
		// Codes are stored as a map from code to true under "unlock_codes", and a cache clear plus
		// load makes place 4 appear.
		store.put("unlock_codes", codes);
		poiManager.clearCache();
		poiManager.loadAllPois();
		assertNotNull(poiManager.getExtraPoiById(4));

		// Without the main places file, its places disappear, while package 8's place, the walk
		// place and the categories still load.
		new File(AppSettings.getContentDir(), "extra_pois_en.gh").delete();
		poiManager.clearCache();
		poiManager.loadAllPois();
		assertNull(poiManager.getExtraPoiById(1));
		assertNotNull(poiManager.getExtraPoiById(6));
		assertNotNull(poiManager.getExtraPoiById(201));
		assertNotNull(poiManager.getCategoryById(10));
	}

	@Test
	public void filtersByCategoryAndSortsRecommendedFirstThenByDistance() {
		// Every place built by poi() shares longitude 19.05, so distance from here follows
		// latitude alone. For example, place 1 is 0.004° away, place 3 is 0.006° away and place 6
		// is 0.014° away.
		Location here = new Location("gps");
		here.setLatitude(47.504);
		here.setLongitude(19.05);
		app.getRegistrableSingleton(GpsTracker.class).updateLocation(here);

		// Place 2 (priority 1) comes first although it is the farthest, and then 1 before 6 by
		// distance. Place 3 is missing because its category 12 is off, and 201 is missing as well.
		assertEquals("[2, 1, 6]", ids(poiManager.getFilteredPois(0)));
		// With argument 2, the walk place 201 and place 3 join the list; 201 sits right after
		// place 2, and then 1, 3 and 6 follow by distance.
		assertEquals("[2, 201, 1, 3, 6]", ids(poiManager.getFilteredPois(2)));
		poiManager.setSelectedCategory(10, true);
		// Selecting category 10 with argument 1 yields 1 and also 3, whose category 12 is a child
		// of 10.
		assertEquals("[1, 3]", ids(poiManager.getFilteredPois(1)));
		poiManager.setCategoryEnabled(12, true);
		// Once category 12 is on, place 3 enters the argument-0 list between 1 and 6, by its
		// distance of 0.006°.
		assertEquals("[2, 1, 3, 6]", ids(poiManager.getFilteredPois(0)));
	}

	@Test
	public void opensOnTheListedDaysAndACloseAtMidnightIsTheEndOfTheDay() {
		ExtraPOI poi = poiManager.getExtraPoiById(3);
		Calendar tuesday = Calendar.getInstance();
		// 3 June 2025 is a Tuesday. 23:30 is after the 10:00 opening, and the 00:00 close counts
		// as the end of that day rather than its start.
		tuesday.set(2025, Calendar.JUNE, 3, 23, 30);
		assertTrue(poi.isOpenAt(tuesday.getTime()));
		// 9:30 is open only in the hours of the 2031 interval, which don't count in 2025.
		tuesday.set(Calendar.HOUR_OF_DAY, 9);
		assertFalse(poi.isOpenAt(tuesday.getTime()));
		// Wednesday at 12:00: Wednesday is not among the listed days, so the place is closed.
		tuesday.add(Calendar.DAY_OF_YEAR, 1);
		tuesday.set(Calendar.HOUR_OF_DAY, 12);
		assertFalse(poi.isOpenAt(tuesday.getTime()));
		// 3 June 2031 is also a Tuesday, but at 12:00 it falls outside that year's 08:00 to 09:30
		// hours.
		tuesday.set(2031, Calendar.JUNE, 3);
		assertFalse(poi.isOpenAt(tuesday.getTime()));
		// Place 1 has no opening hours in its JSON, and it is expected to count as open.
		assertTrue(poiManager.getExtraPoiById(1).isOpenAt(tuesday.getTime()));
	}

	@Test
	public void favouritesAndCategorySwitchesAreSavedAndRestoredByTheNextStart() {
		// The three changes must survive clear() and a fresh singleton, so they have to reach the
		// store.
		poiManager.addFavorite(poiManager.getExtraPoiById(6));
		poiManager.setCategoryEnabled(10, false);
		poiManager.setCategoryEnabled(12, true);
		poiManager.clear();

		// After the reset the registry hands out a new PoiManager, which knows only what it reads
		// back from the store.
		app.resetRegistrableSingletons();
		PoiManager next = app.getRegistrableSingleton(PoiManager.class);
		assertNotSame(poiManager, next);
		next.loadAllPois();
		assertTrue(next.isPoiFavorite(next.getExtraPoiById(6)));
		// The restored favourite, place 6, is expected to be in category 5, which is also the
		// category selected below.
		assertTrue(next.getExtraPoiById(6).getMainCategories().contains(5));
		assertFalse(next.isCategoryEnabled(10));
		assertTrue(next.isCategoryEnabled(12) && next.isCategoryEnabled(11));
		// Selecting category 5 with argument 1 lists only the favourite place 6.
		next.setSelectedCategory(5, false);
		assertEquals("[6]", ids(next.getFilteredPois(1)));
	}

	/**
	 * Turns the places into their ids in list order, e.g. "[2, 1, 6]", so a whole ordering is
	 * checked in one comparison.
	 */
	private static String ids(List<ExtraPOI> pois) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ExtraPOI poi : pois) {
			ids.add(poi.getId());
		}
		return ids.toString();
	}

	/**
	 * The longitude is fixed at 19.05 and the description is empty. `more` must start with a
	 * comma, or be empty, because it is pasted straight after the category array.
	 */
	private static String poi(int id, double latitude, int priority, int category, String more) {
		return "{\"id\":" + id + ",\"latitude\":" + latitude + ",\"longitude\":19.05,\"title\":\"P" + id + "\",\"description\":\"\",\"priority\":"
				+ priority + ",\"main_categories\":[" + category + "]" + more + "}";
	}

	/**
	 * The JSON is encrypted as UTF-8 bytes by ContentEncoder and written under the content
	 * folder's name.
	 */
	private static void write(String name, String json) throws Exception {
		Files.write(new File(AppSettings.getContentDir(), name).toPath(), ContentEncoder.encrypt(json.getBytes(StandardCharsets.UTF_8)));
	}
}
