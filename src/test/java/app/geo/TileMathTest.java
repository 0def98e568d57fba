package app.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/** The Web Mercator maths the map, its tiles and the proximity rules rest on. */
@RunWith(RobolectricTestRunner.class)
public class TileMathTest {

	@Test
	public void aPlaceFallsInTheTileOfTheSampleMapAndMapsBackWithinAPixel() {
		// Buda Castle: tile 2264/1432 at zoom 12 of the sample map "budapest" (2264-2265, 1431-1432)
		assertEquals(2264, TileMath.longitudeToTileX(19.0396, 12) / 256);
		assertEquals(1432, TileMath.latitudeToTileY(47.4962, 12) / 256);
		assertEquals(0, TileMath.longitudeToTileX(-180, 0));
		assertEquals(128, TileMath.latitudeToTileY(0, 0));
		long x = TileMath.longitudeToPixelX(19.0396), y = TileMath.latitudeToPixelY(47.4962);
		assertEquals(19.0396, TileMath.tileXToLongitude(x, 18), 360.0 / (256 << 18));
		assertEquals(47.4962, TileMath.tileYToLatitude(y, 18), 360.0 / (256 << 18));
	}

	@Test
	public void coordinatesScaleBetweenZoomsAndDistancesAreInMetres() {
		long x13 = TileMath.longitudeToTileX(19.0396, 13);
		assertEquals(TileMath.longitudeToPixelX(19.0396) >> 5, x13);
		assertEquals(x13 << 5, TileMath.scaleCoordinate(x13, 13));
		assertEquals(x13, TileMath.unscaleCoordinate(TileMath.scaleCoordinate(x13, 13), 13));
		// above zoom 18 the low bits go
		assertEquals(1000, TileMath.scaleCoordinate(2001, 19));
		assertEquals(2000, TileMath.unscaleCoordinate(1000, 19));
		// the castle to the Fisherman's Bastion: about 740 m
		assertEquals(740, TileMath.distanceMeters(new GAHGeoPoint(47.4962, 19.0396), new GAHGeoPoint(47.5020, 19.0348)), 20);
		assertEquals(5, TileMath.pixelDistance(0, 0, 0, 11), 0.1);
	}
}
