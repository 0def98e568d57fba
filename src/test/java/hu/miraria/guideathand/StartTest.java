/*
 * Runs the whole start through AppLauncher.run with the stub server. It covers the first start's
 * screen sequence, its main page URL and its single stats post, and a second start that goes from
 * splash straight to the main screen. It also covers a server whose data folder is empty, which
 * leaves the start on the EULA screen with an error dialog.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The start: the launcher's path through the app's own flow, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Shared discarding stream for the launcher's log, so runs print nothing.
	 */
	private static final PrintStream QUIET = new PrintStream(java.io.OutputStream.nullOutputStream());

	@Rule
	public TemporaryFolder emptyData = new TemporaryFolder();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void firstStartGoesThroughLanguageEulaDownloadAndFirstRunToTheMainScreen() throws Exception {
		StubServer server = StubServer.start();
		AppLauncher launcher = AppLauncher.run(QUIET, 60000);

		assertEquals(names("SplashActivity", "language_module.SelectLanguageActivity", "EulaActivity",
				"download_module.DownloadActivity", "FirstRunActivity", "MainActivity"), launcher.screens);
		String url = shadowOf((WebView) launcher.top().findViewById(R.id.main_wv_panel)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/content/screens/index_en.html?device=android"));
		List<String> posted = server.posted("stats.example");
		// Exactly one post to the stats host, and it must carry the chosen language.
		assertEquals(1, posted.size());
		assertTrue(posted.get(0), posted.get(0).contains("language=en"));
	}

	@Test
	public void secondStartGoesStraightToTheMainScreen() throws Exception {
		StubServer.start();
		// This first run only leaves behind the state that the second start finds; its result is
		// not checked.
		AppLauncher.run(QUIET, 60000);

		assertEquals(names("SplashActivity", "MainActivity"), AppLauncher.run(QUIET, 60000).screens);
	}

	@Test
	public void updateServerWithoutContentEndsTheFirstStartWithTheAppsErrorDialog() throws Exception {
		StubServer.start(emptyData.getRoot());
		AppLauncher launcher = AppLauncher.run(QUIET, 60000);

		assertEquals("hu.miraria.guideathand.EulaActivity", launcher.top().getClass().getName());
		assertEquals("Nem lehet tartalmat let\u00f6lteni!",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Prefixes each name with the app's package; "download_module.DownloadActivity" becomes
	 * "hu.miraria.guideathand.download_module.DownloadActivity".
	 */
	private static List<String> names(String... simpleNames) {
		String[] names = new String[simpleNames.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = "hu.miraria.guideathand." + simpleNames[i];
		}
		return Arrays.asList(names);
	}
}
