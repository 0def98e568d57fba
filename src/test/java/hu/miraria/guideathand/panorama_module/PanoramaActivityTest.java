/*
 * Drives the panorama screen with Robolectric, reaching it each time from the main screen through
 * the places link, the Parks category and the Heroes' Square row with the PoiScreens helpers, and
 * waiting for its dialog to close before going on. The first test sends raw MotionEvents to the
 * strip and reads the place page it starts from the application's queue of started Intents. The
 * second adds an accelerometer and a magnetic-field sensor before the screen starts, then checks
 * the strip's listener across pause and resume.
 */
package hu.miraria.guideathand.panorama_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** A place's panorama strip from the places list: its pictures side by side, turned by a drag, a picture's place opened by a tap, the phone's sensors followed only in front. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {

	/**
	 * Runs after every test, passed or failed, so no test leaves the server running for the next
	 * one.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theStripTurnsWithADragAndATapOpensThePlaceOfThePictureUnderIt() throws Exception {
		AppLauncher.toMainScreen().click("guideathand://goto_places");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Parks");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Heroes' Square");
		PanoramaActivity panorama = next(PanoramaActivity.class);
		PanoramaView strip = panorama.findViewById(R.id.panorama_activity_panoramaView);
		// Waits until the screen's latest dialog has closed, so the strip is touched only once it
		// is ready.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The west picture (96x48) is scaled to the strip's height: twice as wide as high.
		int pictureWidth = strip.getHeight() * 2;
		// A down and an up at the same x = 10 make a tap over the leftmost picture, whose place
		// has id 102.
		touch(strip, MotionEvent.ACTION_DOWN, 10);
		touch(strip, MotionEvent.ACTION_UP, 10);
		assertEquals(102, openedPlace());

		// Drags left by one picture width, from pictureWidth through half of it to 0, so the next
		// picture moves under x = 10.
		touch(strip, MotionEvent.ACTION_DOWN, pictureWidth);
		touch(strip, MotionEvent.ACTION_MOVE, pictureWidth / 2);
		touch(strip, MotionEvent.ACTION_MOVE, 0);
		touch(strip, MotionEvent.ACTION_UP, 0);
		// A drag is no tap: nothing opens.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// The same tap at x = 10 now lands on the following picture, whose place is 103.
		touch(strip, MotionEvent.ACTION_DOWN, 10);
		touch(strip, MotionEvent.ACTION_UP, 10);
		assertEquals(103, openedPlace());
	}

	/** In the background the strip stops following the phone's turns; back in front, it follows them again. */
	@Test
	public void theStripStopsFollowingThePhoneWhileInTheBackground() throws Exception {
		// The sensors are added before the screen is opened, so the strip finds both types when it
		// registers.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		AppLauncher.toMainScreen().click("guideathand://goto_places");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Parks");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Heroes' Square");
		// open returns the ActivityController, which this test uses below to pause and resume the
		// screen itself.
		ActivityController<PanoramaActivity> panorama = open(PanoramaActivity.class);
		PanoramaView strip = panorama.get().findViewById(R.id.panorama_activity_panoramaView);
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The strip view is itself the registered sensor listener.
		assertTrue(sensors.hasListener(strip));

		panorama.pause();
		assertFalse(sensors.hasListener(strip));
		panorama.resume();
		assertTrue(sensors.hasListener(strip));
	}

	/**
	 * Builds a one-pointer event at (x, 20), with the current uptime as both down time and event
	 * time, and sends it as the framework would; each call is one step of a gesture, so callers
	 * send DOWN first and UP last.
	 */
	private static void touch(PanoramaView strip, int action, float x) {
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
	}

	/**
	 * Takes the next started Intent off the application's queue, so each call consumes one start,
	 * and returns the id of the POI under "poi".
	 */
	private static int openedPlace() {
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return ((POI) page.getSerializableExtra("poi")).getId();
	}
}
