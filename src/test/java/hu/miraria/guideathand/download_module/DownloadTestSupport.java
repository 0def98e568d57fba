package hu.miraria.guideathand.download_module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowDialog;

import app.settings.PersistentStore;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** Shared set-up of the download tests: the sample data in a folder of the test's own, the app's links. */
public final class DownloadTestSupport {

	public static final PrintStream QUIET = Boolean.getBoolean("verbose") ? System.out : new PrintStream(OutputStream.nullOutputStream());

	private DownloadTestSupport() {
	}

	/** Starts the server stand-in over a copy of the sample data in dir (the test may change it). */
	public static File startServerOnCopy(File dir) throws Exception {
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = dir.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else {
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		StubServer.start(dir);
		return new File(dir, "download.tourist-app.example");
	}

	/** Starts the app from its launcher and follows it to the first screen that waits for the user. */
	public static AppLauncher startApp() throws Exception {
		return AppLauncher.run(QUIET, 60000);
	}

	/** From the main screen, taps the More page's link, then follows the app. */
	public static void openFromMore(AppLauncher launcher, String link) throws Exception {
		launcher.click("guideathand://goto_more");
		launcher.follow(60000);
		launcher.click(link);
		launcher.follow(60000);
	}

	/** Whether a dialog whose message starts so is showing (GAHActivity's "Loading" dialogs come and go above). */
	public static boolean dialogShows(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the screen's three progress digits (DownloadActivity's layout) show 100. */
	public static boolean showsHundredPercent(Activity activity) {
		int[] digits = { R.id.download_digit1, R.id.download_digit2, R.id.download_digit3 };
		int[] hundred = { R.drawable.d1, R.drawable.d0, R.drawable.d0 };
		for (int i = 0; i < 3; i++) {
			if (shadowOf(((ImageView) activity.findViewById(digits[i])).getDrawable()).getCreatedFromResId() != hundred[i]) {
				return false;
			}
		}
		return true;
	}

	public static PersistentStore store() {
		return GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
	}
}
