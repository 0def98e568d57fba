package hu.miraria.guideathand.application;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PersistentStore;
import hu.miraria.guideathand.poi_module.PoiManager;
import localization.LocalizedStrings;

@RunWith(RobolectricTestRunner.class)
public class GuideAtHandApplicationTest {

	@Test
	public void startsAndRegistersItsSingletons() {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		assertSame(app, GuideAtHandApplication.getInstance());
		assertNotNull(app.getSettings());
		assertNotNull(app.getRegistrableSingleton(PersistentStore.class));
		assertNotNull(app.getRegistrableSingleton(PoiManager.class));
		assertNotNull(app.getRegistrableSingleton(LocalizedStrings.class));
	}
}
