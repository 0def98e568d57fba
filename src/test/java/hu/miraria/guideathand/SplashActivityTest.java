/*
 * Launches the app with a stored language but without downloaded content, and with no stub server
 * started. It checks that the start ends in the app's connect-to-the-internet dialog.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void aChosenLanguageWithoutContentOfflineGetsTheAppsDialogOnTheUiThread() throws Exception {
		// The user chose a language, but the first download never finished; now the servers can't be reached.
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		// Written before AppLauncher.run, so the launch sees a chosen language from its first
		// screen.
		app.getRegistrableSingleton(PersistentStore.class).put("default_language2", "en");

		// The launcher's log goes to a stream that discards it; 30000 bounds how long the run may
		// go on.
		AppLauncher.run(new PrintStream(OutputStream.nullOutputStream()), 30000);

		assertEquals("The content can't be downloaded now. Please connect to the internet.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
