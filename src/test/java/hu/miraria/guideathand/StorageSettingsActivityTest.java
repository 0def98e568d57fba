/*
 * Moves the app's data to a second storage and exports moment pictures to the gallery. The
 * SecondStorage shadow makes getExternalFilesDirs report the normal external directory plus a
 * temporary folder. The first test points it at that folder, opens the storage manager from the
 * More page and picks the second storage. It then checks that the content moved, that the copy
 * screen reached 100% and that the closing dialog appeared. The second test writes a small JPEG
 * into the moments folder, opens the storage settings directly and taps export. It checks the
 * single gallery insert and the bytes written to it.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings.AppSettings;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import hu.miraria.guideathand.file_module.CopyActivity;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageSettingsActivityTest.SecondStorage.class)
public class StorageSettingsActivityTest {

	/** The device's second (removable) storage: Robolectric's devices have one. */
	@Implements(className = "android.app.ContextImpl")
	public static class SecondStorage extends ShadowContextImpl {
		/**
		 * Static because Robolectric, not the test, creates shadow instances; it must be set
		 * before the app asks for its external directories.
		 */
		static File dir;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			// Index 0 stays the device's own external files directory; index 1 is the test's
			// folder, which the app then sees as the second storage.
			return new File[] { getExternalFilesDir(type), dir };
		}
	}

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void movingTheDataToTheSecondStorageCopiesItWithProgress() throws Exception {
		// Set before the app starts, so the start already sees two storages.
		SecondStorage.dir = sd.getRoot();
		StubServer.start();
		AppLauncher launcher = DownloadTestSupport.startApp();
		File internal = new File(AppSettings.storageRoot);
		// Marks the internal root as emulated and the temporary folder as removable, so the app's
		// Environment checks of these paths tell the two storages apart.
		ShadowEnvironment.setExternalStorageEmulated(internal, true);
		ShadowEnvironment.setExternalStorageRemovable(sd.getRoot(), true);

		DownloadTestSupport.openFromMore(launcher, "guideathand://goto_storagemanager");
		assertEquals(StorageSettingsActivity.class, launcher.top().getClass());
		// storage2 chooses the second storage; follow then gives the copy up to 60000 to finish.
		launcher.top().findViewById(R.id.storage2).performClick();
		launcher.follow(60000);

		assertTrue(new File(sd.getRoot(), "content/screens/index_en.html").exists());
		// The data is moved, not copied: content must also be gone from the internal root.
		assertFalse(new File(internal, "content").exists());
		assertTrue(DownloadTestSupport.showsHundredPercent(launcher.shown(CopyActivity.class)));
		assertTrue(DownloadTestSupport.dialogShows("The data has been moved. The app closes now; start it again."));
	}

	@Test
	public void exportSavesTheMomentsToThePicturesCollection() throws Exception {
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
		// The moments folder under storageRoot must already exist; otherwise FileOutputStream
		// throws.
		try (FileOutputStream out = new FileOutputStream(AppSettings.storageRoot + "/moments/moment_1.jpg")) {
			// A 4×4 bitmap compressed as JPEG gives a real JPEG file, whose first bytes the last
			// checks read back.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// as the route goto_storagemanager opens it
		StorageSettingsActivity activity = Robolectric.buildActivity(StorageSettingsActivity.class).setup().get();
		// the device's picture collection, where the first picture gets id 1
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Registering a stream on the collection URI plus /1 captures the bytes the app writes
		// into the picture it inserted.
		shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		activity.findViewById(R.id.exportImagesButton).performClick();

		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		// Exactly one insert, into the external images collection, named after the source file and
		// placed under the Pictures relative path.
		assertEquals(1, inserts.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals("moment_1.jpg", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(Environment.DIRECTORY_PICTURES, inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the gallery received the picture's JPEG
		// bytes.
		assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
		assertEquals((byte) 0xD8, gallery.toByteArray()[1]);
	}
}
