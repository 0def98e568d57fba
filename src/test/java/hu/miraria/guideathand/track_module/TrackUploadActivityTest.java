/*
 * Records a two-fix walk with one moment, then drives the walk's page and upload screen against a
 * stub host that stores what it receives. The moment's sound file is first moved aside so the
 * first upload tap leaves the page on top. The sound is then restored, and the walk is uploaded
 * with music, a comment and private visibility, after which the stored zip and form fields are
 * read. A guest Facebook id in a system property then gets a second upload refused. stopServer
 * clears that property and stops the server after each test.
 */
package hu.miraria.guideathand.track_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static track.Walks.app;
import static track.Walks.at;
import static track.Walks.tracks;

import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.infoathand_csit.R;
import stubs.server.MediaServer;
import stubs.server.StubServer;
import track.Walks;
import trackdata.PoiRecord;

/** A walk's page packs the walk and the upload screen sends it to the sharing host (media.walkapp.example). */
@RunWith(RobolectricTestRunner.class)
public class TrackUploadActivityTest {

	@After
	public void stopServer() {
		// Cleared here as well as in the test, because an assertion failing before the test's own
		// clearProperty would leave the guest id set for later tests.
		System.clearProperty("facebook.user.id");
		StubServer.stop();
	}

	@Test
	public void aWalkIsPackedAndUploadedWithItsMomentsAfterAFailedPackAndARefusal() throws Exception {
		// stored gives the folder where the stub host writes each upload as a zip and a properties
		// file named by the walk id.
		File host = StubServer.start().stored("media.walkapp.example");
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		// Two fixes 0.001 degrees of latitude apart record the walk that the list later shows in
		// its first row.
		tracks().onLocationUpdate(at(47.500, 19.04, 10));
		tracks().onLocationUpdate(at(47.501, 19.04, 10));
		Moment moment = Walks.momentWithPhotoAndSound("Castle view");
		File sound = new File(app().getSettings().momentsDir, "SOUND" + moment.getId() + ".3gp");
		// With the sound renamed, the first upload tap cannot pack the walk, so the walk's page
		// stays on top.
		sound.renameTo(new File(sound.getPath() + ".lost"));
		launcher.tap(R.id.menu_moments_button);
		launcher.act(() -> shadowOf((AdapterView<?>) launcher.top().findViewById(R.id.tracks_track_list)).performItemClick(0));

		launcher.tap(R.id.track_upload);
		assertEquals(TrackActivity.class, launcher.top().getClass());
		// The sound is put back before the second tap, which then opens the upload screen.
		new File(sound.getPath() + ".lost").renameTo(sound);
		launcher.tap(R.id.track_upload);
		assertEquals(TrackUploadActivity.class, launcher.top().getClass());
		// The upload screen counts the one moment taken during the walk.
		assertTrue(launcher.texts().contains("text: 1 moments"));
		launcher.tap(R.id.track_upload_music_button);
		launcher.act(() -> Walks.find(launcher.top().findViewById(R.id.track_upload_music_popup), "City lights").performClick());
		launcher.tap(R.id.track_upload_comment);
		launcher.act(() -> ((EditText) launcher.top().findViewById(R.id.track_upload_modal_editor)).setText("Sunny"));
		launcher.tap(R.id.track_upload_done_button);
		launcher.tap(R.id.track_upload_private_button);
		launcher.tap(R.id.track_upload_upload_button);

		// After the upload, the stored walk carries the id the host gave it and the comment typed
		// in the modal editor.
		PoiRecord walk = tracks().loadAllTracks().get(0);
		assertEquals("1", walk.getWalkId());
		assertEquals("Sunny", walk.getOwnComment());
		assertEquals(TrackActivity.class, launcher.top().getClass());
		assertTrue(launcher.texts().contains("text: Share it"));
		launcher.top().findViewById(R.id.share_panel_share_button).performClick();
		// The shared text joins the walk's title and comment with a space; nextStarted renders the
		// intent as action, data and extras.
		assertEquals("SEND null {android.intent.extra.TEXT=" + walk.getTitle() + " Sunny}", launcher.nextStarted());
		// entries sorts the names, so the order the zip was written in does not matter; the
		// moment's photo and sound go in beside the walk's database.
		assertEquals(List.of("PHOTO" + moment.getId() + ".jpg", "SOUND" + moment.getId() + ".3gp", "track.db"), entries(new File(host, "1.zip")));
		Properties fields = MediaServer.fields(new File(host, "1.properties"));
		// Visibility 2 follows the private button and music city follows the City lights choice;
		// uid is 100000000000001 while facebook.user.id is unset.
		assertEquals("0 2 city Sunny 100000000000001", fields.get("walk_id") + " " + fields.get("visibility") + " " + fields.get("music")
				+ " " + fields.get("comment") + " " + fields.get("uid"));

		System.setProperty("facebook.user.id", "guest");
		launcher.tap(R.id.track_upload);
		launcher.tap(R.id.track_upload_upload_button);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The upload was refused: sign in with Facebook again.", shadowOf(refusal).getTitle().toString());
		launcher.act(() -> refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// Clearing the guest id before retrying lets the third upload through.
		System.clearProperty("facebook.user.id");
		launcher.tap(R.id.track_upload);
		launcher.tap(R.id.track_upload_upload_button);
		// The retry for the same walk rewrites 1.properties rather than making a second upload
		// numbered 2.
		assertEquals("1", MediaServer.fields(new File(host, "1.properties")).get("walk_id"));
		assertFalse(new File(host, "2.zip").exists());
		assertEquals(TrackActivity.class, launcher.top().getClass());
	}

	/**
	 * Returns the names of all entries of a zip; try-with-resources closes the stream even when
	 * reading fails.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				names.add(entry.getName());
			}
		}
		// sort(null) orders the names by String's natural order.
		names.sort(null);
		return names;
	}

}
