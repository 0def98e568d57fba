/*
 * Robolectric tests of GpsTracker. One feeds a fix through the device's shadowed LocationManager
 * and checks that a second tracker starts from that kept position. The other installs a navigation
 * app in the shadowed package manager, then checks the chooser's items and the link each choice
 * starts, built from the tracker's position and the destination.
 */
package hu.miraria.guideathand.gps_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static track.Walks.app;
import static track.Walks.at;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** GpsTracker: the last location is kept across starts; the navigation chooser offers the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

	@Test
	public void theLastFixIsWhereTheNextStartBeginsWithoutCountingAsFresh() {
		GpsTracker gps = app().getRegistrableSingleton(GpsTracker.class);
		LocationManager device = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(device).simulateLocation(at(47.51, 19.05, 8));
		// Idling the main looper runs the queued location callback, so the tracker has the fix
		// before its freshness is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, gps.isLocationFresh());

		// A new tracker stands for the next start; it has had no fix of its own, so its position
		// can only be the one kept from the last fix.
		Location start = new GpsTracker(app()).getLocation();
		assertEquals(47.51, start.getLatitude(), 0);
		assertEquals(19.05, start.getLongitude(), 0);
		// The kept position reports an accuracy of 1000, not the value the fed fix carried.
		assertEquals(1000, start.getAccuracy(), 0);
	}

	@Test
	public void theNavigationChooserOffersTheInstalledAppsAndOpensTheChosenOneToThePlace() {
		// Waze counts as installed only with a package, an activity and a default VIEW filter on
		// that activity, so the chooser finds it after Google Maps.
		PackageInfo waze = new PackageInfo();
		waze.packageName = "com.waze";
		shadowOf(app().getPackageManager()).installPackage(waze);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.waze", "com.waze.Open"));
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.waze", "com.waze.Open"), view);
		Activity page = Robolectric.setupActivity(Activity.class);
		GpsTracker gps = app().getRegistrableSingleton(GpsTracker.class);
		// This position becomes the route's start (saddr); 47.50 prints as 47.5 in the link.
		gps.updateLocation(at(47.50, 19.04, 10));

		gps.showNavigationDialog(page, 47.49, 19.03);
		assertEquals(Arrays.asList("Google Maps", "Waze"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 is Google Maps: walking directions (dirflg=w) from saddr, the tracker's position,
		// to daddr, the place.
		assertEquals("http://maps.google.com/maps?dirflg=w&daddr=47.49,19.03&saddr=47.5,19.04",
				shadowOf(page).getNextStartedActivity().getDataString());
		gps.showNavigationDialog(page, 47.49, 19.03);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The Waze link carries only the destination and, as utm_source, the app's package.
		assertEquals("https://waze.com/ul?ll=47.49,19.03&navigate=yes&utm_source=hu.miraria.infoathand_csit",
				shadowOf(page).getNextStartedActivity().getDataString());
	}
}
