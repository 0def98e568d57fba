package hu.miraria.guideathand.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.map_module.mapview.OnlineMapView;
import hu.miraria.infoathand_csit.R;
import maps.MapProxy;
import mapsinternal.MapHost;
import stubs.server.StubServer;
import track.Walks;

@RunWith(RobolectricTestRunner.class)
public class OnlineMapTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theExploreMapOnTheOnlineMapShowsThePlacesAsMarkersAndATappedOnesBox() throws Exception {
		// The first start leaves the online map chosen.
		AppLauncher launcher = AppLauncher.toMainScreen();
		Walks.openMap(launcher);

		assertEquals(GAHMapActivity.class, launcher.top().getClass());
		MapHost map = map(launcher);
		List<LatLng> positions = positions(map);
		// containsAll lets other places' markers be present as well.
		assertTrue(positions.containsAll(Arrays.asList(new LatLng(47.491, 19.0623), new LatLng(47.5265, 19.0474))));
		// The marker is found by its position's index, which matches getMarkers because
		// positions() keeps that list's order.
		launcher.act(() -> map.tap(map.getMarkers().get(positions.indexOf(new LatLng(47.5265, 19.0474)))));
		assertTrue(launcher.top().findViewById(R.id.extra_poi_box_container).isShown());
		assertEquals("Margaret Island", ((TextView) launcher.top().findViewById(R.id.extra_poi_box_title)).getText().toString());
	}

	/** A map's download ends: the layers go to the map again, and the position's marker stays one, where the user is. */
	@Test
	public void theUsersPositionStaysOneMarkerWhenTheMapsLayersAreAddedAgain() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		Walks.openMap(launcher);
		Walks.walk(launcher, 47.4979, 19.0402);
		// onFinish is what a finished map download calls; it adds the layers to the map again.
		launcher.act(() -> ((GAHMapActivity) launcher.top()).onFinish());
		Walks.walk(launcher, 47.4989, 19.0402);

		List<LatLng> shown = new ArrayList<LatLng>();
		for (MapHost.Marker marker : map(launcher).getMarkers()) {
			// Only markers tagged with a PositionMarker are the user's position; place markers are
			// skipped.
			if (marker.getTag() instanceof PositionMarker) {
				shown.add(marker.getPosition());
			}
		}
		// Exactly one position marker, at the second fix, which lies 0.001° north of the first.
		assertEquals(Arrays.asList(new LatLng(47.4989, 19.0402)), shown);
	}

	static List<LatLng> positions(MapHost map) {
		List<LatLng> markers = new ArrayList<LatLng>();
		for (MapHost.Marker marker : map.getMarkers()) {
			markers.add(marker.getPosition());
		}
		return markers;
	}

	/** The map stand-in behind the map screen's online map. */
	static MapHost map(AppLauncher launcher) throws Exception {
		MapProxy proxy = ((OnlineMapView) launcher.top().findViewById(R.id.online_map_id)).getGoogleMap();
		// MapProxy keeps its delegate private; renaming that field makes getDeclaredField throw
		// NoSuchFieldException.
		Field delegate = MapProxy.class.getDeclaredField("delegate");
		delegate.setAccessible(true);
		return (MapHost) delegate.get(proxy);
	}
}
