package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PersistentStore;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import localization.LocalizedStrings;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theMainScreenStoresTheTokenAndSendsItOnlyAgainForANewAppVersion() throws Exception {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		app.getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);

		// With the server down the send fails: the stored id is cleared, so the next start sends it.
		StubServer.start();
		StubServer.stop();
		startMainScreen();
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		assertEquals("", store.get("gcm_regid"));
		StubServer server = StubServer.start();
		startMainScreen();
		assertEquals(token, store.get("gcm_regid"));
		assertEquals(1, server.posted("apn.example").size());

		// The next start reuses the stored id and sends nothing.
		startMainScreen();
		assertEquals(1, server.posted("apn.example").size());

		// Another app version takes a token again and sends it.
		store.put("app_version", "0");
		startMainScreen();
		List<String> posted = server.posted("apn.example");
		assertEquals(2, posted.size());
		assertTrue(posted.get(1), posted.get(1).matches("/register_for_apn.php \\{.*"
				+ "(?=.*\\bset=1\\b)(?=.*deviceToken=" + token + ")(?=.*language=en)(?=.*deviceType=1).*"));
	}

	/** Starts MainActivity, runs its deferred steps and the token's listener, and waits for the upload. */
	private static void startMainScreen() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// On a busy machine the upload's thread may not have begun yet.
		for (int i = 0; i < 500 && !uploading(); i++) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 1500 && uploading(); i++) {
			Thread.sleep(20);
		}
	}

	private static boolean uploading() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(PushRegistration.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}
}
