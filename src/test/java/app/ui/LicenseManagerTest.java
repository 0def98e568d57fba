/*
 * The refusal cases each write a licence file and ask a fresh LicenseManager, so only the files on
 * disk decide the answer. They are ordered so that each case differs from a correct licence in one
 * respect: missing file, missing key, wrong bytes signed, another phone, another tour. The restore
 * case idles the main looper until the progress dialog closes. It then checks that exactly one
 * request, carrying this phone's id, reached the licence host, and that no licence file was saved.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppSettings;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import stubs.server.StubServer;

/**
 * The licence check's refusals. The app ships no public key; to reach the signature and phone checks
 * this test makes a key pair of its own for the run. No licence it writes is valid.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

	private final GuideAtHandApplication app = GuideAtHandApplication.getInstance();
	/**
	 * The phone id comes from the app's own manager, so the licences written below name this
	 * device.
	 */
	private final String phone = app.getRegistrableSingleton(LicenseManager.class).getPhoneId();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aLicenceWithoutItsFileKeySignatureOrThisPhoneIsRefused() throws Exception {
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		assertFalse("no licence file", new LicenseManager(app).hasValidLicense("1"));
		// Correctly signed, yet refused because no public key file exists yet.
		writeLicence("1", key, "{\"phone_id\":\"" + phone + "\",\"tour_id\":\"1\"}", false);
		assertFalse("no public key, as shipped", new LicenseManager(app).hasValidLicense("1"));

		// getEncoded of an RSA public key gives its X.509 form, written where the manager looks
		// for the key.
		Files.write(new File(AppSettings.getContentDir(), "license.gh").toPath(), key.getPublic().getEncoded());
		// The key is now present, but the signature covers the JSON plus a space while the file
		// holds the JSON alone.
		writeLicence("1", key, "{\"phone_id\":\"" + phone + "\",\"tour_id\":\"1\"}", true);
		assertFalse("bad signature", new LicenseManager(app).hasValidLicense("1"));
		// Signed correctly and for this tour, but bound to another phone id.
		writeLicence("1", key, "{\"phone_id\":\"another phone\",\"tour_id\":\"1\"}", false);
		assertFalse("another phone", new LicenseManager(app).hasValidLicense("1"));
		// The file is named for tour 2 while its JSON says tour 1.
		writeLicence("2", key, "{\"phone_id\":\"" + phone + "\",\"tour_id\":\"1\"}", false);
		assertFalse("another tour's licence", new LicenseManager(app).hasValidLicense("2"));
	}

	@Test
	public void restoringPurchasesIsRefusedByTheLicenceServer() throws Exception {
		StubServer server = StubServer.start();
		Activity activity = Robolectric.setupActivity(Activity.class);
		app.getRegistrableSingleton(LicenseManager.class).restorePurchases(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits at most 3000 × 20 ms, about a minute, idling the main looper so the callbacks that
		// close the dialog get to run.
		for (int i = 0; i < 3000 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(progress.isShowing());
		assertEquals(1, server.posted("license-server.example").size());
		assertTrue(server.posted("license-server.example").get(0).contains("phone_id=" + phone));
		// Only files named license_ count, so the key file license.gh is not counted.
		assertEquals(0, new File(AppSettings.getContentDir()).list((dir, name) -> name.startsWith("license_")).length);
	}

	/** A licence file as the servers send it: the SHA1withRSA signature (256 bytes), then the JSON. */
	private static void writeLicence(String tour, KeyPair key, String json, boolean signOtherBytes) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		// Signing the JSON with a trailing space while storing it without one yields a signature
		// that cannot verify.
		signature.update((signOtherBytes ? json + " " : json).getBytes("UTF-8"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Signature and JSON are written with no separator, so a reader must split them by the
		// signature's length.
		file.write(signature.sign());
		file.write(json.getBytes("UTF-8"));
		// One file per tour, so each write replaces that tour's earlier licence.
		Files.write(new File(AppSettings.getContentDir(), "license_" + tour + ".gh").toPath(), file.toByteArray());
	}
}
