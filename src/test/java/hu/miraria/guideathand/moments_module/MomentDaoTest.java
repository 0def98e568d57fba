/*
 * Checks MomentDao's rules through Walks' tracks() and moments() helpers, with English chosen
 * before every test. Moments are made with the track manager's createMoment, then given sounds,
 * pictures or saves, deleted, and read back by id or count.
 */
package hu.miraria.guideathand.moments_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static track.Walks.at;
import static track.Walks.moments;
import static track.Walks.tracks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import track.TrackManager;
import track.Walks;

/** MomentDao's rules: which moments are empty, a moment's picture rows, a hidden track's last moment. */
@RunWith(RobolectricTestRunner.class)
public class MomentDaoTest {

	@Before
	public void start() {
		// Runs before each test; the saves below pass the same "en" language.
		Walks.englishChosen();
	}

	@Test
	public void onlyMomentsWithoutTextSoundAndPicturesAreDeletedAsEmpty() {
		// No text, no sound and no picture: the only kind deleteEmptyMoments removes.
		Moment empty = tracks().createMoment("", false);
		Moment text = tracks().createMoment("Text", false);
		Moment sound = tracks().createMoment("", false);
		// A sound with an empty name and length 0 still keeps the moment.
		moments().updateSound(sound, "", 0);
		Moment picture = tracks().createMoment("", false);
		// currentMoment is the moment created just above, so the picture belongs to "picture".
		TrackManager.currentMoment.savePicture("SHOT", false);
		moments().deleteEmptyMoments();

		assertNull(moments().getMoment(empty.getId()));
		for (Moment kept : new Moment[] { text, sound, picture }) {
			assertNotNull(moments().getMoment(kept.getId()));
		}
	}

	@Test
	public void savingAMomentReplacesItsPictures() {
		Moment moment = tracks().createMoment("Pictures", false);
		// The second save's list replaces the first: "A" and "B" are gone and "C" comes back as
		// "C.jpg".
		moments().saveMoment(moment, "en", pictures("A", "B"));
		moments().saveMoment(moment, "en", pictures("C"));

		assertEquals(1, moments().getPictures(moment).size());
		assertEquals("C.jpg", moments().getPictures(moment).get(0).getFileName());
		// The description from createMoment survives both saves.
		assertEquals("Pictures", moments().getMoment(moment.getId()).getDescription());
	}

	@Test
	public void theLastMomentOfATrackDeletedWithoutItsMomentsTakesTheTrackWithIt() {
		tracks().onLocationUpdate(at(47.50, 19.04, 10));
		Moment hiddenOnes = tracks().createMoment("On a hidden track", false);
		// After clearing, a new location starts a second track for the next moment.
		tracks().clear();
		tracks().onLocationUpdate(at(47.51, 19.04, 10));
		Moment shownOnes = tracks().createMoment("On a listed track", false);
		Moment offTrack = new Moment();
		// A moment on no track, saved with no picture list.
		moments().saveMoment(offTrack, "en", null);
		int hidden = hiddenOnes.getTrackId();
		int shown = shownOnes.getTrackId();
		// Deleting with false hides the track rather than removing it while a moment still refers
		// to it.
		tracks().deleteTrackData(hidden, false);
		assertTrue(tracks().loadTrack(hidden).isHidden());
		// Hidden tracks are left out of loadAllTracks.
		assertEquals(Arrays.asList(shown), ids(tracks().loadAllTracks()));

		moments().deleteMoment(hiddenOnes);
		moments().deleteMoment(shownOnes);
		moments().deleteMoment(offTrack);
		// Deleting the hidden track's last moment removed the track too; the listed track stays
		// and stays shown.
		assertNull(tracks().loadTrack(hidden));
		assertFalse(tracks().loadTrack(shown).isHidden());
		assertEquals(0, moments().getMomentCount());
	}

	private static List<MomentPicture> pictures(String... names) {
		List<MomentPicture> pictures = new ArrayList<MomentPicture>();
		for (String name : names) {
			MomentPicture picture = new MomentPicture();
			picture.setFileName(name);
			pictures.add(picture);
		}
		return pictures;
	}

	private static List<Integer> ids(List<trackdata.PoiRecord> tracks) {
		List<Integer> ids = new ArrayList<Integer>();
		for (trackdata.PoiRecord track : tracks) {
			ids.add(track.getId());
		}
		return ids;
	}
}
