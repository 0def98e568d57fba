/*
 * Writes four places through Tours.content and checks PoiManager's unlock-code lookups and loading
 * gate. Code A belongs to place 1 alone, B to both 2 and 3, and place 4 has none. The test then
 * stores A, clears the cache and loads again; a shared code is expected to map to no place, so
 * storing A opens place 1 only.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.Tours;

/** The content unlock codes UnlockActivity rests on: a locked place shows once its code is stored. */
@RunWith(RobolectricTestRunner.class)
public class PoiManagerUnlockCodeTest {

	@Test
	public void aLockedPlaceLoadsOnceItsCodeIsStoredAndASharedCodeOpensNone() throws Exception {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		PoiManager pois = app.getRegistrableSingleton(PoiManager.class);
		Tours.content(AppSettings.getContentDir(), "extra_pois_en.gh", "{\"extra_pois\":[" + poi(1, "\"unlockCode\":\"A\",") + ","
				+ poi(2, "\"unlockCode\":\"B\",") + "," + poi(3, "\"unlockCode\":\"B\",") + "," + poi(4, "") + "]}");
		pois.clearCache();
		pois.loadAllPois();

		assertTrue(pois.hasUnlockCode("A"));
		assertEquals(1, pois.getPoiIdForUnlockCode("A"));
		// B belongs to two places, so the lookup answers 0 rather than picking one of them.
		assertEquals(0, pois.getPoiIdForUnlockCode("B"));
		assertNull(pois.getExtraPoiById(1));
		assertNotNull(pois.getExtraPoiById(4));

		HashMap<String, Boolean> codes = new HashMap<String, Boolean>();
		codes.put("A", true);
		app.getRegistrableSingleton(PersistentStore.class).put("unlock_codes", codes);
		pois.clearCache();
		pois.loadAllPois();
		assertNotNull(pois.getExtraPoiById(1));
		// Storing A opens only place 1; place 2 stays locked behind B.
		assertNull(pois.getExtraPoiById(2));
	}

	private static String poi(int id, String code) {
		// `code` is either empty or a field ending in a comma, so it is inserted just before the
		// latitude field.
		return "{\"id\":" + id + "," + code + "\"latitude\":47.5,\"longitude\":19.04,\"title\":\"P" + id + "\",\"description\":\"d\",\"priority\":0,\"main_categories\":[10]}";
	}
}
