/*
 * Checks two ways kiosk mode brings the app forward. The boot broadcast starts SplashActivity in a
 * new task only when the kiosk preference is on. KioskService, started from Application.onCreate,
 * relaunches the splash when the app's process is no longer in the foreground and stops itself
 * once the preference is off. inFront feeds Robolectric's ActivityManager a process list and moves
 * the clock forward to trigger each check.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.KioskModePrefs;
import hu.miraria.guideathand.application.GuideAtHandApplication;

/** Kiosk mode: the boot starts the app, and the Application's KioskService keeps it in front until the mode ends. */
@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {

	/**
	 * Robolectric's application; the shadow of this application records the activities and
	 * services it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheAppOnlyInKioskMode() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches its receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// With the preference not set, the boot broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		KioskModePrefs.setKioskModeEnabled(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertSplashStartedInANewTask();
	}

	@Test
	public void kioskServiceBringsTheAppBackToFrontUntilKioskModeEnds() {
		KioskModePrefs.setKioskModeEnabled(app, true);
		((GuideAtHandApplication) app).onCreate();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KioskService.class.getName(), started.getComponent().getClassName());
		// Creates the service from the recorded intent and delivers one start command, with flags
		// 0 and start id 1, so its periodic check begins.
		ServiceController<KioskService> service = Robolectric.buildService(KioskService.class, started).create().startCommand(0, 1);

		inFront(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// A process in the foreground needs no relaunch.
		assertNull(shadowOf(app).getNextStartedActivity());
		// A cached process counts as gone from the front, so the check starts the splash again.
		inFront(RunningAppProcessInfo.IMPORTANCE_CACHED);
		assertSplashStartedInANewTask();

		KioskModePrefs.setKioskModeEnabled(app, false);
		// After the mode ends, the next check starts nothing and the service stops itself.
		inFront(RunningAppProcessInfo.IMPORTANCE_CACHED);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** The app's process has this importance for the service's next check (every 2 s). */
	private void inFront(int importance) {
		// The entry names the app's own package and this process id, the process the service
		// checks.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void assertSplashStartedInANewTask() {
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// The mask tests only the NEW_TASK bit, which Android requires when an activity is started
		// from a non-activity context such as this application or a receiver.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
