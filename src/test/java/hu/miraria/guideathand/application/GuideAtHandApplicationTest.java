/*
 * Checks the application that Robolectric creates: it is the instance getInstance returns, with
 * its settings and registered singletons in place. It also checks config loading. Bundled values
 * come first, an encrypted ghconfig.gh in the content folder overrides them on reload, and
 * deleting that file brings the defaults back on the next reload.
 */
package hu.miraria.guideathand.application;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import hu.miraria.guideathand.poi_module.PoiManager;
import localization.LocalizedStrings;
import stubs.server.ContentEncoder;

@RunWith(RobolectricTestRunner.class)
public class GuideAtHandApplicationTest {

	@Test
	public void startsAndRegistersItsSingletons() {
		// Robolectric creates the manifest's application before the test runs, so the cast gives
		// the app's own class.
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		assertSame(app, GuideAtHandApplication.getInstance());
		assertNotNull(app.getSettings());
		assertNotNull(app.getRegistrableSingleton(PersistentStore.class));
		assertNotNull(app.getRegistrableSingleton(PoiManager.class));
		assertNotNull(app.getRegistrableSingleton(LocalizedStrings.class));
	}

	@Test
	public void loadsTheBundledConfigOrTheContentsOwnOverTheDefaults() throws Exception {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		AppSettings settings = app.getSettings();
		assertEquals("1B5E20", settings.values.get("customTitleColor"));
		assertEquals("EventsMorePoi", settings.values.get("defaultGroupTitleKeyInEventPOIDataVC"));

		// A downloaded ghconfig.gh (encrypted) replaces config.json; its entries override the defaults.
		File own = new File(AppSettings.getContentDir(), "ghconfig.gh");
		// Two entries: max_zoom, which reaches the static AppSettings.maxZoom, and a key that also
		// has a bundled default, to show that overriding works.
		Files.write(own.toPath(), ContentEncoder.encrypt(("{\"config\":[{\"key\":\"max_zoom\",\"value\":\"16\"},"
				+ "{\"key\":\"defaultGroupTitleKeyInEventPOIDataVC\",\"value\":\"More\"}]}").getBytes(StandardCharsets.UTF_8)));
		// Writing the file alone changes nothing; loadConfig must run again before the new values
		// are visible.
		app.loadConfig();
		assertEquals(16, AppSettings.maxZoom);
		assertEquals("More", settings.values.get("defaultGroupTitleKeyInEventPOIDataVC"));

		own.delete();
		app.loadConfig();
		// After deletion, a reload gives back 18 and the bundled title key, so loadConfig replaces
		// earlier values rather than only adding to them.
		assertEquals(18, AppSettings.maxZoom);
		assertEquals("EventsMorePoi", settings.values.get("defaultGroupTitleKeyInEventPOIDataVC"));
	}
}
