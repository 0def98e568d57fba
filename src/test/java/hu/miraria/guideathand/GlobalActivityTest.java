/*
 * Runs under the mcc001 qualifier, so the app starts in global mode against the stub server's
 * region data. The test switches the region list to Hungarian, opens the first region's
 * description and downloads it, which ends on MainActivity with set id 1 and a stored content
 * version. It then confirms Back to return to the list, deletes the region and checks that its
 * folder and three store keys are gone.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AppSettings;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** Global mode: the second sample configuration (resources values-mcc001) has an empty setId. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class GlobalActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void globalStartListsRegionsOpensOneDownloadsItAndDeletesIt() throws Exception {
		// This test starts the stub server itself; stopServer stops it afterwards.
		StubServer.start();
		AppLauncher launcher = DownloadTestSupport.startApp();
		assertEquals(GlobalActivity.class, launcher.top().getClass());
		assertTrue(launcher.texts().toString(), launcher.texts().toString().contains("Budapest centre"));

		// the language flag: the region list in Hungarian
		launcher.top().findViewById(R.id.global_lang).performClick();
		((android.view.ViewGroup) launcher.top().findViewById(R.id.global_langs)).getChildAt(1).performClick();
		assertTrue(launcher.texts().toString(), launcher.texts().toString().contains("Budapest belv\u00e1ros"));

		// Position 0 is the first region card in the list, the Budapest one checked above.
		region(launcher).performItemClick(null, 0, 0);
		launcher.follow(60000);
		assertEquals(GlobalDescriptionActivity.class, launcher.top().getClass());
		launcher.top().findViewById(R.id.global_description_download).performClick();
		launcher.follow(60000);

		assertEquals(MainActivity.class, launcher.top().getClass());
		File region = new File(AppSettings.storageRoot + "/content/os1");
		assertTrue(new File(region, "screens/index_hu.html").exists());
		assertEquals("1", AppSettings.setId);
		// The download records the region's content version under this key; the delete below has
		// to remove it.
		assertEquals("2024010101", DownloadTestSupport.store().get("current_version_3_hu_1"));

		launcher.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the main screen asks for confirmation; pressing the positive button is what
		// leads back to the region list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		launcher.follow(60000);
		assertEquals(GlobalActivity.class, launcher.top().getClass());
		View row = region(launcher).getChildAt(0);
		row.findViewById(R.id.global_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending work lets the deletion finish before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		// The delete removes the region's content folder and its first-run, version and
		// last_region entries from the store.
		assertFalse(region.exists());
		assertFalse(DownloadTestSupport.store().contains("was_first_run_1_hu"));
		assertFalse(DownloadTestSupport.store().contains("current_version_3_hu_1"));
		assertFalse(DownloadTestSupport.store().contains("last_region"));
	}

	private static ListView region(AppLauncher launcher) {
		// The list is taken from the gallery's selected card, so it is the list of the page
		// currently shown.
		GAHGallery gallery = launcher.top().findViewById(R.id.slider_gallery);
		return gallery.getSelectedView().findViewById(R.id.global_card_list);
	}
}
