/*
 * Builds DownloadActivity with Robolectric from an Intent like the update manager's, with
 * ShadowStatFs setting the free space reported for "/". Too little space shows a refusal dialog
 * and finishes the screen, and enough space shows the download popup. Cancel finishes without
 * storing a version, and a download started after the screen was left and resumed still completes.
 * The last test starts the whole app against a server copy whose version file is over the limit
 * and expects the refusal message above the EULA.
 */
package hu.miraria.guideathand.download_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import app.settings.PersistentStore;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.EulaActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;
import stubs.server.StubServer;

/** The download screen: the storage check (2.2 times the size free), cancel, leaving and coming back, the version refusal. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void downloadIsOfferedOnlyWithTwiceAndAFifthItsSizeFree() throws Exception {
		StubServer.start();
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		Intent intent = updateIntent();

		// One free block: the space check fails, so the dialog shows and the activity finishes.
		ShadowStatFs.registerStats("/", 1, 1, 1);
		DownloadActivity refused = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		assertTrue(DownloadTestSupport.dialogShows("Not enough free space to install updates!"));
		assertTrue(refused.isFinishing());

		// With 262144 free blocks the same Intent passes the space check.
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		DownloadActivity offered = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		// Lets the main looper run 200 ms of posted work so the popup is shown before its
		// visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, offered.findViewById(R.id.download_popup_container).getVisibility());
		assertFalse(offered.isFinishing());
	}

	@Test
	public void cancelLeavesWithoutDownloading() throws Exception {
		StubServer.start();
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, updateIntent()).setup().get();

		activity.findViewById(R.id.download_popup_cancel).performClick();
		assertTrue(activity.isFinishing());
		// No version key after cancel shows nothing was downloaded or installed.
		assertFalse(GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).contains("current_version_11_en"));
	}

	@Test
	public void aDownloadLeftAndComeBackToStillRuns() throws Exception {
		StubServer.start();
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, updateIntent()).setup();
		// A full leave-and-return pass; the save tap afterwards must still start the download.
		controller.pause().stop().restart().resume();

		controller.get().findViewById(R.id.download_popup_save).performClick();
		PersistentStore store = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
		// Polls for up to 20 s, idling the main looper and sleeping 50 ms each round so the
		// download's work and its posted callbacks can run; it stops once the activity finishes.
		for (long end = System.currentTimeMillis() + 20000; !controller.get().isFinishing() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// Checked even if the wait ran out, in which case the missing key fails the test.
		assertEquals("2024010101", store.get("current_version_11_en"));
	}

	@Test
	public void aVersionOverTheLimitIsRefusedWithTheAppsMessage() throws Exception {
		File server = DownloadTestSupport.startServerOnCopy(data.getRoot());
		// Raising set 1's version.txt to 101 makes the first run's update request refused.
		Files.writeString(new File(server, "1/version.txt").toPath(), "101");
		AppLauncher launcher = DownloadTestSupport.startApp();

		// the first run's download, after the EULA
		assertEquals(EulaActivity.class, launcher.top().getClass());
		// The refusal dialog shows while the EULA is the top screen.
		assertTrue(DownloadTestSupport.dialogShows("This version of the app is no longer supported."));
	}

	/** The Intent that startDownloadFlow builds for the update manager's download. */
	private static Intent updateIntent() {
		// The same parameters an update-screen request sends; exitOnBack false and MainActivity as
		// the next screen complete the Intent.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", "en");
		params.put("event", "update_screen");
		return new Intent().putExtra("nextActivity", MainActivity.class).putExtra("params", params).putExtra("exitOnBack", false);
	}
}
