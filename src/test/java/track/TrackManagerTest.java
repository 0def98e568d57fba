/*
 * Feeds hand-made GPS fixes and moments to the app's TrackManager singleton, then reads back what
 * it and MomentDao stored. start sets English before every test.
 */
package track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static track.Walks.app;
import static track.Walks.at;
import static track.Walks.moments;
import static track.Walks.tracks;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.moments_module.model.Moment;
import trackdata.PoiRecord;

/** TrackManager's rules: what a track records, where moments hang, the track's picture, deleting. */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

	@Before
	public void start() {
		Walks.englishChosen();
	}

	@Test
	public void aTrackStartsWithTheFirstFixOf100MetresOrBetterAndEndsWhenCleared() {
		tracks().onLocationUpdate(app().getRegistrableSingleton(GpsTracker.class).getLocation());
		// 101 m is just past the limit, so no track exists yet.
		tracks().onLocationUpdate(at(47.50, 19.04, 101));
		assertEquals(0, tracks().loadAllTracks().size());
		// Exactly 100 m is accepted and starts the first track.
		tracks().onLocationUpdate(at(47.50, 19.04, 100));
		// This fix is too coarse and is dropped, so the track keeps only the 100 m and 5 m points.
		tracks().onLocationUpdate(at(47.51, 19.04, 150));
		tracks().onLocationUpdate(at(47.51, 19.04, 5));
		// clear ends the track, so the next good fix starts a second one.
		tracks().clear();
		tracks().onLocationUpdate(at(47.52, 19.04, 5));

		List<PoiRecord> newestFirst = tracks().loadAllTracks();
		assertEquals(2, newestFirst.size());
		assertEquals(1, tracks().loadTrackPoints(newestFirst.get(0).getId()).size());
		assertEquals(2, tracks().loadTrackPoints(newestFirst.get(1).getId()).size());
		// 0.01° of latitude at the same longitude is about 1112 m (0.01 × 111.2 km), checked to
		// within 2 m.
		assertEquals(1112, newestFirst.get(1).getDistance(), 2);
	}

	@Test
	public void aMomentHangsOnTheCurrentTrackAndTheCameraSavesIntoIt() {
		// No fix has come yet, so this moment gets track id 0.
		Moment offTrack = tracks().createMoment("Before the walk", false);
		tracks().onLocationUpdate(at(47.50, 19.04, 10));
		Moment onTrack = tracks().createMoment("On the walk", false);
		// currentMoment is the moment just created; the name gains .jpg, and after this one
		// picture 9 are left.
		TrackManager.currentMoment.savePicture("SHOT", true);

		assertEquals(0, moments().getMoment(offTrack.getId()).getTrackId());
		assertEquals(tracks().loadAllTracks().get(0).getId(), moments().getMoment(onTrack.getId()).getTrackId());
		assertEquals("SHOT.jpg", moments().getPictures(onTrack).get(0).getFileName());
		assertEquals(true, moments().getPictures(onTrack).get(0).isLandscape());
		assertEquals(9, TrackManager.currentMoment.getPhotosLeft());
	}

	@Test
	public void theTrackPictureIsTheThumbnailOfItsFirstMomentThatHasOne() throws Exception {
		tracks().onLocationUpdate(at(47.50, 19.04, 10));
		tracks().createMoment("No photo", false);
		Moment withPhoto = tracks().createMoment("Photo", false);
		// An mt_ file in the moments folder marks the second moment as having a thumbnail; the
		// first has none and is skipped.
		new File(app().getSettings().momentsDir, "mt_" + withPhoto.getId()).createNewFile();
		int track = tracks().loadAllTracks().get(0).getId();
		tracks().generateTrackThumb(track);

		assertEquals("mt_" + withPhoto.getId(), tracks().loadTrack(track).getFirstPoiPicture());
		assertEquals(2, tracks().loadTrack(track).getPoiCount());
	}

	@Test
	public void deletingTheCurrentTrackLeavesItsMomentsOffAnyTrackAndTheNextFixStartsAnother() {
		tracks().onLocationUpdate(at(47.50, 19.04, 10));
		Moment moment = tracks().createMoment("Kept", false);
		int track = tracks().loadAllTracks().get(0).getId();
		// Deleting the current track keeps its moment but clears the moment's track point.
		tracks().deleteTrack(track);
		tracks().onLocationUpdate(at(47.51, 19.04, 10));

		assertNull(tracks().loadTrack(track));
		assertEquals(0, moments().getMoment(moment.getId()).getTrackPointId());
		// Only the track started by the fix after the delete remains.
		assertEquals(1, tracks().loadAllTracks().size());
	}
}
