/*
 * Runs the update flows against a StubServer serving a copy of sample data in a temporary folder;
 * the server is stopped after each test. A newer version folder is added to the copy, the update
 * is started from More or from a second app start, and the test follows the app until the download
 * ends. It then checks the screen it returns to, the version stored under current_version_<n>_en
 * and the content files. Two further tests build UpdateActivity directly: one checks the line list
 * built for each kind of update, and one checks the Intent the settings button sends.
 */
package hu.miraria.guideathand.settings_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void updateManagerListsAndDownloadsTheServersNewerContent() throws Exception {
		// The server serves a copy, so newer versions can be added without touching the sample
		// data.
		File server = DownloadTestSupport.startServerOnCopy(data.getRoot());
		AppLauncher launcher = DownloadTestSupport.startApp();
		// The version folder's number (11) and language match the store key current_version_11_en
		// checked below, and its last segment is the version expected there.
		File newer = new File(server, "1/11/en/2024010102/screens/index_en.html");
		newer.getParentFile().mkdirs();
		Files.writeString(newer.toPath(), "<html><body>Newer screens</body></html>");

		// Opened through More's link, which is why More is the screen expected at the end.
		DownloadTestSupport.openFromMore(launcher, "guideathand://goto_updatemanager");
		assertEquals(UpdateActivity.class, launcher.top().getClass());
		assertTrue(launcher.texts().toString(), launcher.texts().contains("text: Screens"));
		launcher.top().findViewById(R.id.update_update).performClick();
		// Follows the app's screens for up to 60000 ms while the download runs.
		launcher.follow(60000);

		assertEquals(MoreActivity.class, launcher.top().getClass());
		assertTrue(DownloadTestSupport.showsHundredPercent(launcher.shown(DownloadActivity.class)));
		assertEquals("2024010102", DownloadTestSupport.store().get("current_version_11_en"));
		assertTrue(Files.readString(new File(AppSettings.getContentDir(), "screens/index_en.html").toPath()).contains("Newer screens"));
	}

	@Test
	public void aSecondStartOffersTheNewerContentThenGoesToTheMainScreen() throws Exception {
		File server = DownloadTestSupport.startServerOnCopy(data.getRoot());
		DownloadTestSupport.startApp();
		// The first start has installed version 2024010101; copying its tourdata under 2024010102
		// makes only the version differ.
		File newer = new File(server, "1/3/en/2024010102/tourdata_en.gh.json");
		newer.getParentFile().mkdirs();
		Files.copy(new File(server, "1/3/en/2024010101/tourdata_en.gh.json").toPath(), newer.toPath());

		// The second start is expected to stop at UpdateActivity and, after the update, to go on
		// to MainActivity.
		AppLauncher launcher = DownloadTestSupport.startApp();
		assertEquals(UpdateActivity.class, launcher.top().getClass());
		assertTrue(launcher.texts().toString(), launcher.texts().contains("text: Walks"));
		launcher.top().findViewById(R.id.update_update).performClick();
		launcher.follow(60000);

		assertEquals(MainActivity.class, launcher.top().getClass());
		assertEquals("2024010102", DownloadTestSupport.store().get("current_version_3_en"));
	}

	@Test
	public void everyKindOfUpdateGetsItsLineOnce() throws Exception {
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		List<String> lines = new ArrayList<String>();
		for (String kind : new String[] { "1", "2", "3", "4", "5", "6", "6_1", "7", "8", "9", "11", "12", "13" }) {
			// Each line has the form "<url>#10#<kind>", and UpdateActivity takes the kind from its
			// last field.
			lines.add("https://example.org/" + kind + ".zip#10#" + kind);
		}
		// as SelectLanguageActivity opens it on a second start
		Intent intent = new Intent().putExtra("lines", lines.toArray(new String[0])).putExtra("event", "second_run");
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		// Lets the main looper run the screen's posted set-up for 200 ms before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		ViewGroup list = activity.findViewById(R.id.update_update_lines);
		Set<String> shown = new TreeSet<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Set.add returns false on a repeat, so any line shown twice fails the test.
			assertTrue(shown.add(((TextView) list.getChildAt(i)).getText().toString()));
		}
		// Thirteen kinds give ten distinct names, so kinds and shown lines are not one to one.
		assertEquals(new TreeSet<String>(Arrays.asList("Texts", "Map", "Walks", "Help", "Places", "Taster", "Map list", "Screens", "Settings",
				"Interior map")), shown);
		// The cancel container is expected visible for the "second_run" event.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.update_cancel_container).getVisibility());
	}

	@Test
	public void settingsUpdateManagerOpensTheListOfTheServersContent() throws Exception {
		StubServer.start();
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		settings.findViewById(R.id.settings_update).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("update_screen", next.getStringExtra("event"));
		// Five lines are expected for the content the StubServer lists.
		assertEquals(5, next.getStringArrayExtra("lines").length);
	}
}
