/*
 * Starts MorePOIActivity straight from the main screen with City Park's ExtraPOI, id 103, under
 * "poi", then checks the one linked place it lists and what tapping it does.
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The list of a place's linked places (nothing in the app starts it: opened with the "poi" it reads). */
@RunWith(RobolectricTestRunner.class)
public class MorePOIActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void listsTheLinkedPlacesWithTheirDistanceAndOpensOne() throws Exception {
		Activity main = AppLauncher.toMainScreen().top();
		// The place is taken from the PoiManager of the app that toMainScreen started, so it
		// carries the loaded extra data.
		ExtraPOI cityPark = ((GuideAtHandApplication) RuntimeEnvironment.getApplication()).getRegistrableSingleton(PoiManager.class).getExtraPoiById(103);
		main.startActivity(new Intent(main, MorePOIActivity.class).putExtra("poi", cityPark));
		MorePOIActivity more = next(MorePOIActivity.class);
		ViewGroup places = more.findViewById(R.id.extra_poiview_other_container);
		assertEquals(1, places.getChildCount());
		// A row shows the name in upper case, then the description, then the distance.
		assertEquals("text: MARGARET ISLAND / text: An island park in the Danube. / text: 3 km", texts(places.getChildAt(0)));

		// Tapping a row starts the linked place's page with its ExtraPOI and finishes this list,
		// so back does not return to it.
		places.getChildAt(0).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(104, ((ExtraPOI) page.getSerializableExtra("poi")).getId());
		assertTrue(more.isFinishing());
	}
}
