package hu.miraria.guideathand.howto_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.settings.AppSettings;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The how-to slideshow from the main page's link: each slide's voice with its images at their start seconds. */
@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

	private HowToUseActivity howTo;

	@Before
	public void openFromTheMainPage() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		// The sample voice lasts 4 s; the first slide's second image starts at 2 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppSettings.resolveFile("howto_voice.gh")), new ShadowMediaPlayer.MediaInfo(4000, 0));
		launcher.click("guideathand://goto_howto");
		howTo = next(HowToUseActivity.class);
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void slidesAdvanceWithTheirVoiceAndTheScreenClosesAfterTheLast() {
		assertTrue(shows("howto_map"));
		play(3);
		assertTrue(shows("howto_places"));
		play(2);
		// The voice ended at 4 s: the second slide, its own image, its voice again.
		assertTrue(shows("howto_walks"));
		assertFalse(howTo.isFinishing());
		play(4);
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void voiceStepsSeekToTheStartOfTheNextAndPreviousImage() {
		play(1);
		howTo.findViewById(R.id.howtouse_voice_forward).performClick();
		play(1);
		assertTrue(shows("howto_places"));
		howTo.findViewById(R.id.howtouse_voice_rewind).performClick();
		play(1);
		assertTrue(shows("howto_map"));
		// The slide arrow: the next slide starts with its first image.
		howTo.findViewById(R.id.howtouse_forward).performClick();
		play(0);
		assertTrue(shows("howto_walks"));
	}

	/** Lets the voice play on for whole seconds (0: runs what is due now). */
	private static void play(int seconds) {
		for (int i = 0; i <= seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 100));
		}
	}

	/** Whether the screen shows the slide image (the host's bitmaps tell the file they were decoded from by its size). */
	private boolean shows(String image) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) howTo.findViewById(R.id.howtouse_image)).getDrawable()).getBitmap();
		long bytes = new File(AppSettings.resolveFile(image + ".gh")).length();
		return shadowOf(shown).getDescription().contains("Bitmap for " + bytes + " bytes");
	}
}
