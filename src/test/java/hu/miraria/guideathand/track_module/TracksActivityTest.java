/*
 * Runs the app with a stub server and feeds it location fixes, then checks the recorded walks both
 * in the tracks store and on screen. One test walks three fixes on the map, renames the walk on
 * its page and opens it on the map. Another checks that closing and reopening the map stores each
 * fix once. A third deletes one walk with its moment and hides another while keeping its moment.
 * Walks supplies the app, the tracks and moments stores, and the walking steps.
 */
package hu.miraria.guideathand.track_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static track.Walks.app;
import static track.Walks.at;
import static track.Walks.moments;
import static track.Walks.tracks;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.map_module.mapview.OnlineMapView;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;
import track.Walks;
import trackdata.PoiRecord;

/** Recording a walk on the map, the walk list (open, delete with or without moments) and a walk's page. */
@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aWalkOnTheMapIsRecordedListedOpenedRenamedAndShownOnTheMap() throws Exception {
		StubServer.start();
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		Walks.openMap(launcher);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the map is open, notification 1001 is posted on the location service's channel.
		assertEquals("GH_location_service_channel", shadowOf(notifications).getNotification(1001).getChannelId());
		// Three fixes 0.001 degrees of latitude apart, in a straight line north.
		Walks.walk(launcher, 47.4979, 19.0402, 47.4989, 19.0402, 47.4999, 19.0402);

		launcher.tap(R.id.menu_moments_button);
		PoiRecord walk = tracks().loadAllTracks().get(0);
		assertEquals(3, tracks().loadTrackPoints(walk.getId()).size());
		// Each 0.001 degree of latitude is about 111 m, so the two legs give about 222 m, inside
		// these bounds.
		assertTrue(walk.getDistance() > 200 && walk.getDistance() < 250);
		// A row joins the title, the creation date cut to its first 16 characters and the moment
		// count with " | ".
		assertTrue(launcher.texts().contains("row: " + walk.getTitle() + " | " + walk.getCreateDate().substring(0, 16) + " | 0 moments"));

		launcher.act(() -> shadowOf((ListView) launcher.top().findViewById(R.id.tracks_track_list)).performItemClick(0));
		launcher.tap(R.id.track_modify);
		launcher.act(() -> ((EditText) launcher.top().findViewById(R.id.track_title)).setText("Castle hill"));
		launcher.tap(R.id.track_save_title);
		assertTrue(launcher.texts().contains("text: Castle hill"));
		launcher.tap(R.id.track_show_track);
		assertEquals(GAHMapActivity.class, launcher.top().getClass());
		// The map is opened in track mode with the walk's database id.
		assertEquals(walk.getId(), launcher.top().getIntent().getIntExtra("track_id", 0));
		assertEquals("track", launcher.top().getIntent().getStringExtra("mode"));
		// the map (the online one, as the first start chose) draws the walk from its first point
		assertEquals(47.4979, ((OnlineMapView) launcher.top().findViewById(R.id.online_map_id)).getMapCenter().getLatitude(), 0.001);
		assertEquals("Castle hill", tracks().loadTrack(walk.getId()).getTitle());
	}

	@Test
	public void aWalkRecordedAfterTheMapIsOpenedAgainHoldsEachFixOnce() throws Exception {
		StubServer.start();
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		Walks.openMap(launcher);
		// goBack closes the map while the app keeps running, so the next fix arrives with no map
		// on screen.
		launcher.act(() -> ((GAHMapActivity) launcher.top()).goBack());
		// a fix while the map is closed: the map opened again begins the walk there
		Walks.walk(launcher, 47.4979, 19.0402);
		// The explore link reopens the map, and follow lets it settle before the second fix.
		launcher.click("guideathand://goto_explore");
		launcher.follow(30000);
		Walks.walk(launcher, 47.4989, 19.0402);

		// Two fixes walked, two points stored: reopening the map must not add the earlier fix
		// again.
		assertEquals(2, tracks().loadTrackPoints(tracks().loadAllTracks().get(0).getId()).size());
	}

	@Test
	public void aWalkIsDeletedWithItsMomentsOrHiddenWithoutThem() throws Exception {
		StubServer.start();
		AppLauncher launcher = AppLauncher.run(Walks.QUIET, 60000);
		tracks().onLocationUpdate(at(47.50, 19.04, 10));
		Moment kept = Walks.momentWithPhotoAndSound("Kept");
		// clear ends the first walk, so the next fix begins a second one; each walk gets one
		// moment.
		tracks().clear();
		tracks().onLocationUpdate(at(47.51, 19.04, 10));
		Moment deleted = Walks.momentWithPhotoAndSound("Deleted");
		// Taken before any deletion; loadAllTracks lists the newer walk first, so index 0 is the
		// walk with the Deleted moment and also the list's first row.
		List<PoiRecord> walks = tracks().loadAllTracks();

		launcher.tap(R.id.menu_moments_button);
		launcher.tap(R.id.tracks_tip_intro_close);
		launcher.tap(R.id.header_delete_button);
		ListView list = (ListView) launcher.top().findViewById(R.id.tracks_track_list);
		launcher.act(() -> shadowOf(list).performItemClick(0));
		// In delete mode a row tap asks first, naming how many moments the walk holds.
		assertTrue(launcher.texts().contains("text: This walk has 1 moments."));
		launcher.tap(R.id.tracks_delete);
		assertNull(tracks().loadTrack(walks.get(0).getId()));
		assertNull(moments().getMoment(deleted.getId()));
		// Deleting with moments removes the walk, its moment record and the moment's photo file.
		assertFalse(new File(app().getSettings().momentsDir, "PHOTO" + deleted.getId() + ".jpg").exists());

		launcher.act(() -> shadowOf(list).performItemClick(0));
		launcher.tap(R.id.tracks_delete_wo_moments);
		// Deleting without moments only hides the walk, and its moment stays linked to it.
		assertTrue(tracks().loadTrack(walks.get(1).getId()).isHidden());
		assertEquals(walks.get(1).getId(), moments().getMoment(kept.getId()).getTrackId());
		// Hidden walks drop out of the list, which is then empty.
		assertEquals(0, list.getAdapter().getCount());
	}
}
