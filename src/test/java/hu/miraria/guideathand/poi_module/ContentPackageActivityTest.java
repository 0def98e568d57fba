/*
 * Walks from the main screen's More link to the content packages screen, ticks the one package
 * shown and leaves, so the choice is stored. It then reads the saved packages back for English
 * from ContentPackageStore and lets the app run until the package's extra place, id 111, is known
 * to the PoiManager.
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.poi.ContentPackageStore;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** Content packages from the More page: one chosen, saved, then downloaded, and its places loaded. */
@RunWith(RobolectricTestRunner.class)
public class ContentPackageActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void packageChosenFromMoreIsSavedDownloadedAndItsPlacesLoaded() throws Exception {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		AppLauncher main = AppLauncher.toMainScreen();
		main.click("guideathand://goto_more");
		// follow lets the app run until it waits, so the More page is open before its content
		// packages link is clicked.
		main.follow(10000);
		main.click("guideathand://goto_contentpackages");
		ActivityController<ContentPackageActivity> packages = open(ContentPackageActivity.class);
		CheckBox baths = packages.get().findViewById(R.id.content_packages_list_checkBox);
		assertEquals("Thermal baths", baths.getText().toString());
		assertFalse(baths.isChecked());

		baths.performClick();
		// Leaves through the screen's own back step, then ends its lifecycle, so the stored list
		// is read only after the screen is gone.
		packages.get().goBack();
		packages.pause().stop().destroy();
		List<ContentPackagePersistent> saved = new ContentPackageStore(app, "en").loadPersistedPackages();
		assertEquals(1, saved.size());
		assertEquals(1, saved.get(0).getContentPackageId());

		// The longer follow leaves time for the package to download and its places to load.
		main.follow(30000);
		assertNotNull(app.getRegistrableSingleton(PoiManager.class).getExtraPoiById(111));
	}
}
