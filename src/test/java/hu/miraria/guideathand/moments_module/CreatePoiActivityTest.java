/*
 * Drives the app under Robolectric with the stub server running to make, review, discard and
 * delete moments. cameraOnAWalk starts the app, opens the map, walks a short way and opens the
 * camera; shoot feeds the camera screen a surface and a successful autofocus, and takePhoto then
 * keeps the shot. Results are read back from the stored moments and tracks through Walks' static
 * helpers and from the moments folder on disk. The server is stopped after every test.
 */
package hu.miraria.guideathand.moments_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static track.Walks.app;
import static track.Walks.moments;
import static track.Walks.tracks;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.ui.FileUtil;
import audioplayer.AudioPlayer;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.track_module.TrackActivity;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;
import track.Walks;
import trackdata.PoiRecord;

/** A moment from the map's camera button (photo and sound), a photo that can't be saved, and the moment editor's discard. */
@RunWith(RobolectricTestRunner.class)
public class CreatePoiActivityTest {

	/**
	 * JUnit runs this after each test, a failing one included.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aMomentWithAPhotoATextAndASoundMadeOnTheMapIsSavedShownWithItsWalkPlayedAndDeleted() throws Exception {
		AppLauncher launcher = cameraOnAWalk();
		takePhoto(launcher);
		launcher.tap(R.id.camera_camera_exit);
		launcher.tap(R.id.createpoi_noteview);
		launcher.act(() -> ((EditText) launcher.top().findViewById(R.id.createpoi_modal_editor)).setText("Castle view"));
		launcher.tap(R.id.header_context_button);

		// the device: the microphone records 3 seconds, which the player then reads
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		launcher.tap(R.id.audio_control_play_pause);
		// "recorder" is a private field of the activity on top, read by reflection to learn where
		// the recording is written.
		MediaRecorder recorder = ReflectionHelpers.getField(launcher.top(), "recorder");
		// Puts a few bytes at the recorder's output path so a file exists there for the saved
		// moment to refer to.
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[] { 35, 33, 65, 77, 82, 10 });
		launcher.tap(R.id.audio_control_play_pause);
		launcher.tap(R.id.createpoi_savebutton);

		// The test takes the first moment and first track to be the ones made above.
		Moment moment = moments().getAllMoments().get(0);
		PoiRecord walk = tracks().loadAllTracks().get(0);
		assertEquals(walk.getId(), moment.getTrackId());
		assertEquals("Castle view", moment.getDescription());
		assertTrue(new File(app().getSettings().momentsDir, moments().getPictures(moment).get(0).getFileName()).exists());
		// The 3000 ms given to the player above comes back as a stored length of 3 seconds.
		assertEquals(3f, moments().getMomentContext(moment).soundLength, 0);
		// The stored sound name is a prefix of the recorded file's name.
		assertTrue(new File(shadowOf(recorder).getOutputPath()).getName().startsWith(moments().getMomentContext(moment).sound));
		// The walk's first picture names the moment: "mt_" followed by its id.
		assertEquals("mt_" + moment.getId(), walk.getFirstPoiPicture());

		launcher.tap(R.id.menu_moments_button);
		// The walk's row reads its title, the first 16 characters of its creation date and its
		// moment count, joined by " | ".
		assertTrue(launcher.texts().contains("row: " + walk.getTitle() + " | " + walk.getCreateDate().substring(0, 16) + " | 1 moments"));
		launcher.act(() -> shadowOf((AdapterView<?>) launcher.top().findViewById(R.id.tracks_track_list)).performItemClick(0));
		assertTrue(launcher.texts().toString(), launcher.texts().contains("row: 1 | Castle view"));
		// The image itself may have no click listener; clickable climbs to the nearest view that
		// has one.
		launcher.act(() -> clickable(launcher.top().findViewById(R.id.moment_box_image)).performClick());
		launcher.tap(R.id.audio_control_play_pause);
		assertTrue(app().getRegistrableSingleton(AudioPlayer.class).hasPlayer());
		launcher.tap(R.id.share_panel_favorite_button);
		assertTrue(app().getRegistrableSingleton(PoiManager.class).isMomentFavorite(moment.getId()));
		launcher.tap(R.id.header_delete_button);
		launcher.tap(R.id.createpoi_deletebutton);
		// Deleting asks for confirmation, given by pressing the dialog's positive button.
		launcher.act(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals(0, moments().getMomentCount());
		// With the moment gone, the walk's screen is back on top.
		assertEquals(TrackActivity.class, launcher.top().getClass());
	}

	@Test
	public void aListedMomentShowsOnTheMapItsDiscardedEditsLeaveNoPhotosAndTheListDeletes() throws Exception {
		StubServer.start();
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		// A second moment with a photo and a sound, kept to show that discarding another moment's
		// edits leaves its pictures alone.
		Moment other = Walks.momentWithPhotoAndSound("Other");
		// Made without photos, so any picture this moment later has comes from the shot below.
		Moment opened = tracks().createMoment("Bridge at night", false);

		launcher.tap(R.id.menu_moments_button);
		launcher.tap(R.id.switch_jobb_text);
		assertEquals(MomentsActivity.class, launcher.top().getClass());
		launcher.act(() -> clickable(Walks.find(launcher.top().getWindow().getDecorView(), "Bridge at night")).performClick());
		launcher.tap(R.id.share_panel_map_button);
		// The map opens in "one_poi" mode with the chosen moment passed as an extra.
		assertEquals("one_poi", launcher.top().getIntent().getStringExtra("mode"));
		assertEquals(opened.getId(), ((Moment) launcher.top().getIntent().getSerializableExtra("moment")).getId());
		launcher.tap(R.id.header_back_button);
		AdapterView<?> gallery = launcher.top().findViewById(R.id.slider_gallery);
		// Tapping the gallery's last item leads to the camera screen that takePhoto then uses.
		launcher.act(() -> shadowOf(gallery).performItemClick(gallery.getCount() - 1));
		takePhoto(launcher);
		launcher.tap(R.id.camera_camera_exit);
		List<MomentPicture> taken = moments().getPictures(opened);
		// The photo is already stored as a picture row before the edits are confirmed or
		// discarded.
		assertEquals(1, taken.size());

		launcher.tap(R.id.header_back_button);
		// Confirming the back dialog discards the edits: the picture row and its file go, while
		// the other moment's picture and this moment's text stay.
		launcher.act(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals(0, moments().getPictures(opened).size());
		assertFalse(new File(app().getSettings().momentsDir, taken.get(0).getFileName()).exists());
		assertEquals(1, moments().getPictures(other).size());
		assertEquals("Bridge at night", moments().getMoment(opened.getId()).getDescription());

		assertEquals(MomentsActivity.class, launcher.top().getClass());
		launcher.tap(R.id.header_delete_button);
		// In delete mode, a tap on a row followed by confirmation removes that moment.
		launcher.act(() -> clickable(Walks.find(launcher.top().getWindow().getDecorView(), "Other")).performClick());
		launcher.act(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals(null, moments().getMoment(other.getId()));
		// find returns null once no view shows the text.
		assertEquals(null, Walks.find(launcher.top().getWindow().getDecorView(), "Other"));
	}

	/** A photo that can't be written (the moments folder is gone) is dropped: no review, the camera shoots again. */
	@Test
	public void aPhotoThatCannotBeSavedLeavesTheCameraReadyToShootAgain() throws Exception {
		AppLauncher launcher = cameraOnAWalk();
		// With the moments folder gone, the photo cannot be written.
		FileUtil.deleteRecursively(new File(app().getSettings().momentsDir));
		shoot(launcher);
		// The save button hidden, the shutter shown and the private "takingPicture" flag false
		// mean the camera can shoot again.
		assertEquals(View.GONE, launcher.top().findViewById(R.id.camera_camera_save).getVisibility());
		assertEquals(View.VISIBLE, launcher.top().findViewById(R.id.camera_camera_take_photo).getVisibility());
		assertFalse(ReflectionHelpers.<Boolean>getField(launcher.top(), "takingPicture"));
	}

	/** The map's camera button on a walk, its first-use tip closed. */
	private static AppLauncher cameraOnAWalk() throws Exception {
		StubServer.start();
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		Walks.openMap(launcher);
		// Moves 0.001 degrees of latitude due north, about 111 metres, at a fixed longitude.
		Walks.walk(launcher, 47.4979, 19.0402, 47.4989, 19.0402);
		launcher.tap(R.id.track_panel_camera_image);
		launcher.tap(R.id.tooltip_close_button);
		return launcher;
	}

	/** On the camera screen: the preview comes up, a tap shoots once the camera has focused, the photo is kept. */
	private static void takePhoto(AppLauncher launcher) throws Exception {
		shoot(launcher);
		launcher.tap(R.id.camera_camera_save);
	}

	private static void shoot(AppLauncher launcher) throws Exception {
		SurfaceView surface = launcher.top().findViewById(R.id.camera_surface_camera);
		// Each callback registered on the fake holder is told of a created, then changed, 1280 by
		// 720 surface, as a device would report when the preview surface appears.
		launcher.act(() -> {
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface.getHolder());
				callback.surfaceChanged(surface.getHolder(), 0, 1280, 720);
			}
		});
		launcher.tap(R.id.camera_camera_take_photo);
		Camera camera = ReflectionHelpers.getField(launcher.top(), "camera");
		// Reports a successful focus to the callback the activity registered on its private
		// "camera", which lets the shot go ahead.
		launcher.act(() -> shadowOf(camera).invokeAutoFocusCallback(true, camera));
	}


	/**
	 * Recurses up the parents until a view has a click listener; the view itself is returned if it
	 * has one.
	 */
	private static View clickable(View view) {
		return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
	}
}
