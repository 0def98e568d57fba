package hu.miraria.guideathand.language_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import hu.miraria.infoathand_csit.R;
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
		launcher.follow(60000);

		assertEquals(MainActivity.class, launcher.top().getClass());
		assertEquals("2024010101", DownloadTestSupport.store().get("current_version_11_hu"));
		String url = shadowOf((WebView) launcher.top().findViewById(R.id.main_wv_panel)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/content/screens/index_hu.html?device=android"));
		assertTrue(launcher.texts().toString(), launcher.texts().contains("text: \u00cdzel\u00edt\u0151"));
	}
}
