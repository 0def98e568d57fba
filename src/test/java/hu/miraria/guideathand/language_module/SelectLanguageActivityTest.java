/*
 * Tests of the language chooser. With the stub server, choosing the second language downloads its
 * content, returns to the main screen and shows Hungarian texts. With no server, the same choice
 * is refused with a dialog, and the language and button stay as they were.
 */
package hu.miraria.guideathand.language_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectLanguageActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void changingTheLanguageDownloadsAndShowsTheOtherLanguagesTexts() throws Exception {
		StubServer.start();
		AppLauncher launcher = DownloadTestSupport.startApp();
		launcher.untapped.add("SelectLanguageActivity");
		DownloadTestSupport.openFromMore(launcher, "guideathand://goto_languageselector");

		launcher.top().findViewById(R.id.select_language_place2).performClick();
		// Lets the launcher follow the download and the screens it opens, bounded by 60000.
		launcher.follow(60000);

		assertEquals(MainActivity.class, launcher.top().getClass());
		// The stored version for the Hungarian content shows the download completed.
		assertEquals("2024010101", DownloadTestSupport.store().get("current_version_11_hu"));
		String url = shadowOf((WebView) launcher.top().findViewById(R.id.main_wv_panel)).getLastLoadedUrl();
		// The main panel now loads the Hungarian index page.
		assertTrue(url, url.endsWith("/content/screens/index_hu.html?device=android"));
		assertTrue(launcher.texts().toString(), launcher.texts().contains("text: \u00cdzel\u00edt\u0151"));
	}

	@Test
	public void offlineAChangeToALanguageWithoutItsContentIsRefused() throws Exception {
		// English is set first so that the refusal can be seen to leave it unchanged.
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		// as the route goto_languageselector opens it; no server answers
		Intent intent = new Intent().putExtra("change_language", true);
		// setup() runs the activity through creation and resume, and the 200 ms idle lets its
		// startup work run, as the route would.
		SelectLanguageActivity activity = Robolectric.buildActivity(SelectLanguageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		activity.findViewById(R.id.select_language_place2).performClick();
		assertTrue(DownloadTestSupport.dialogShows("This language needs an internet connection to download its content."));
		assertEquals("en", GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).getLanguage());
		// The choice stays enabled, so the user can try again once online.
		assertTrue(activity.findViewById(R.id.select_language_place2).isEnabled());
	}
}
