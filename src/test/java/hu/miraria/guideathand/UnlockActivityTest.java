/*
 * Enters activation codes on the unlock screen, reached through the More page's link. An unknown
 * code gets the refusal dialog, is posted to the content host, writes no license_ file and leaves
 * the unlock screen on top. The content's own code is accepted with no post at all, and confirming
 * the dialog opens the POI screen of POI 105.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AppSettings;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.Tours;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void anUnknownActivationCodeIsRefusedByTheUnlockServer() throws Exception {
		AppLauncher launcher = enterCode("12345");

		assertEquals("The code is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The server's record of posts to the content host must include the entered code as
		// unlock_code.
		assertTrue(StubServer.start().posted("content.walkapp.example").get(0).contains("unlock_code=12345"));
		// No file starting with license_ may appear in the content folder after a refusal; this
		// also needs that folder to exist, because File.list returns null otherwise.
		assertEquals(0, new File(AppSettings.getContentDir()).list((dir, name) -> name.startsWith("license_")).length);
		assertEquals(UnlockActivity.class, launcher.top().getClass());
	}

	@Test
	public void theContentsUnlockCodeOpensItsPoi() throws Exception {
		AppLauncher launcher = enterCode("4711");
		AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The code is accepted.", shadowOf(accepted).getMessage().toString());
		accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		launcher.follow(30000);

		assertEquals(POIViewActivity.class, launcher.top().getClass());
		assertEquals(105, ((POI) launcher.top().getIntent().getSerializableExtra("poi")).getId());
		// No request to the content host, so the acceptance came from the content itself.
		assertTrue(StubServer.start().posted("content.walkapp.example").isEmpty());
	}

	/** Opens the activation code screen from the More screen's link and enters the code. */
	private static AppLauncher enterCode(String code) throws Exception {
		// The text is set after the unlock screen has opened and before OK is tapped.
		AppLauncher launcher = Tours.tap(AppLauncher.toMainScreen(), R.id.menu_more_button);
		launcher.click("guideathand://goto_unlock");
		launcher.follow(30000);
		((EditText) launcher.top().findViewById(R.id.unlock_code)).setText(code);
		return Tours.tap(launcher, R.id.unlock_ok);
	}
}
