/*
 * Checks that the store keeps data across starts. Values put or removed through the app's instance
 * must be read back by a fresh PersistentStore built on the same file. A value that fails to
 * serialize must not spoil what was saved before it. A stream naming classes under an older
 * package must still load.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.POIVoice;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

@RunWith(RobolectricTestRunner.class)
public class PersistentStoreTest {

	private GuideAtHandApplication app;

	/**
	 * Initialising the app first makes its registered singletons, the store among them, available
	 * to each test.
	 */
	@Before
	public void startApp() {
		app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		app.init();
	}

	@Test
	public void keepsWhatIsPutAndRemovedForTheNextStart() {
		PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
		store.put("default_language2", "hu");
		store.put("gcm_regid", "token");
		store.remove("gcm_regid");

		// A new instance reads only the file, so this proves the put and the remove were written
		// out, not just kept in memory.
		PersistentStore next = new PersistentStore(app);
		assertEquals("hu", next.getString("default_language2"));
		assertFalse(next.contains("gcm_regid"));
	}

	@Test
	public void aValueThatCannotBeWrittenLeavesTheStoreFileAsItWas() {
		PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
		store.put("default_language2", "hu");
		// java.lang.Object is not Serializable, so writing this list fails; the earlier value must
		// still be readable from the file.
		store.put("walk", new ArrayList<Object>(Collections.singletonList(new Object())));

		assertEquals("hu", new PersistentStore(app).getString("default_language2"));
	}

	@Test
	public void readsAStoreWrittenUnderAnOlderPackageName() throws Exception {
		HashMap<String, Serializable> data = new HashMap<String, Serializable>();
		data.put("a", new GAHGeoPoint(47.5, 19.0));
		data.put("b", new POIVoice(7, "Intro"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		// The first class name ("a" is written first) gets the older, shorter package segment; its
		// length in front shrinks by one. POIVoice keeps the current one.
		String stream = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		int at = stream.indexOf("hu.miraria.guideathand.");
		char[] chars = stream.toCharArray();
		// Java serialization prefixes each class name with a two-byte big-endian length, so the
		// byte just before the name is its low byte.
		chars[at - 1]--;
		// "guideathand" has 11 characters and "infoathand" has 10, so the name shrinks by exactly
		// one.
		stream = new String(chars, 0, at) + "hu.miraria.infoathand." + stream.substring(at + "hu.miraria.guideathand.".length());
		// ISO-8859-1 turns each char back into the same byte, so only the edited name and length
		// differ from the original stream.
		Files.write(Paths.get(AppSettings.persistentStorePath), stream.getBytes(StandardCharsets.ISO_8859_1));

		PersistentStore store = new PersistentStore(app);
		// The entry named under the older package must still come back as the current point class.
		assertEquals(19.0, ((GAHGeoPoint) store.get("a")).getLongitude(), 0);
		assertEquals("Intro", ((POIVoice) store.get("b")).getCaption());
	}
}
