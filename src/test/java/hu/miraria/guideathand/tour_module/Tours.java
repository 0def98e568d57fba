package hu.miraria.guideathand.tour_module;

import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import localization.LocalizedStrings;
import stubs.server.ContentEncoder;

/** Test helper: the user's taps from the main screen (AppLauncher.toMainScreen) to the walks; tour content files. */
public final class Tours {

	private Tours() {
	}

	/** The Walks tab tapped on the main screen. */
	public static AppLauncher tourList() throws Exception {
		return tap(AppLauncher.toMainScreen(), R.id.menu_tours_button);
	}

	/** The sample tour's row tapped in the walks list. */
	public static AppLauncher tourPage() throws Exception {
		AppLauncher launcher = tourList();
		tapRow(launcher, (ListView) launcher.top().findViewById(R.id.tourlist_tour_list), 0);
		return launcher;
	}

	/** Writes an encrypted content file (.gh) from its JSON, with the app's language set to English. */
	public static File content(String folder, String name, String json) throws Exception {
		GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class).setLanguageCode("en");
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), ContentEncoder.encrypt(json.getBytes("UTF-8"))).toFile();
	}

	/** Taps a view of the top screen and follows the app until it waits. */
	public static AppLauncher tap(AppLauncher launcher, int id) throws Exception {
		launcher.top().findViewById(id).performClick();
		launcher.follow(30000);
		return launcher;
	}

	/** Taps a row of a list of the top screen and follows the app until it waits. */
	public static void tapRow(AppLauncher launcher, ListView list, int position) throws Exception {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		launcher.follow(30000);
	}
}
