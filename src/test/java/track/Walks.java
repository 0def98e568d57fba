package track;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;

/** What the tracks and moments tests share: the walk on the map, the device's locations, a recorded moment. */
public class Walks {

	/** Where the launcher's screens go when a test does not print them. */
	public static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	public static GuideAtHandApplication app() {
		return (GuideAtHandApplication) RuntimeEnvironment.getApplication();
	}

	public static TrackManager tracks() {
		return app().getRegistrableSingleton(TrackManager.class);
	}

	public static MomentDao moments() {
		return app().getRegistrableSingleton(MomentDao.class);
	}

	/** The app as a first start leaves it without its screens: English chosen (a track records its language). */
	public static void englishChosen() {
		app().getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
	}

	/** From the main screen to the map: the Explore tab, then its page's map link. */
	public static void openMap(AppLauncher launcher) throws Exception {
		launcher.tap(R.id.menu_explore_button);
		launcher.click("guideathand://goto_explore");
		launcher.follow(30000);
	}

	/** A GPS fix with this accuracy (in metres). */
	public static Location at(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The device's GPS reports these fixes (10 m accurate), one every few seconds. */
	public static void walk(AppLauncher launcher, double... latLons) throws Exception {
		LocationManager device = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < latLons.length; i += 2) {
			Location fix = at(latLons[i], latLons[i + 1], 10);
			launcher.act(() -> {
				// a few seconds' walk: the app asked for a fix every 2 s at most
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				shadowOf(device).simulateLocation(fix);
			});
		}
	}

	/** A moment made with this text where the current track is, with a photo and a sound as the camera and the microphone leave them. */
	public static Moment momentWithPhotoAndSound(String text) throws Exception {
		Moment moment = tracks().createMoment(text, false);
		String dir = app().getSettings().momentsDir;
		Files.write(new File(dir, "PHOTO" + moment.getId() + ".jpg").toPath(), Files.readAllBytes(new File("src/main/res/drawable/create_poi_photo.png").toPath()));
		TrackManager.currentMoment.savePicture("PHOTO" + moment.getId(), false);
		Files.write(new File(dir, "SOUND" + moment.getId() + ".3gp").toPath(), new byte[] { 35, 33, 65, 77, 82, 10 });
		moments().updateSound(moment, "SOUND" + moment.getId(), 3);
		return moment;
	}

	/** The view showing this text, among the view's own, or null. */
	public static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
