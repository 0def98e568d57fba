/*
 * Runs ContentDownloader against sample set 1, which each test copies into its own temporary
 * folder so it can rewrite the server's files. requestContent takes a map of request parameters
 * and returns lines of the form URL#number#category. downloadContent installs one URL and records
 * its version in PersistentStore under a current_version key built from the category, the language
 * and a walk or region id. Once a version is stored, the next request for it lists nothing. The
 * last test checks that neither a name, a walk id nor a zip entry can place files outside its
 * folder.
 */
package hu.miraria.guideathand.download_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.poi.ContentPackageStore;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import localization.LocalizedStrings;
import stubs.server.StubServer;

/** The update list, the version keys and the install paths, against the server stand-in's sample set 1. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {

	/**
	 * Every listed URL begins with this, followed by category/language/version.zip.
	 */
	private static final String FILES = "https://download.tourist-app.example/files/1/";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private File server;
	private GuideAtHandApplication app;
	private ContentDownloader downloader;
	private PersistentStore store;

	@Before
	public void startServerAndApp() throws Exception {
		// startServerOnCopy returns the download host's folder; set 1 is its subfolder "1", which
		// the tests write into.
		server = new File(DownloadTestSupport.startServerOnCopy(data.getRoot()), "1");
		app = GuideAtHandApplication.getInstance();
		downloader = app.getRegistrableSingleton(ContentDownloader.class);
		store = app.getRegistrableSingleton(PersistentStore.class);
		// Requests also pass lang=en, so the language-keyed versions end in _en.
		app.getRegistrableSingleton(LocalizedStrings.class).setLanguage("en");
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void listAnswerGivesTheEntriesAndTheAndroidVersionAndAVersionOverTheLimitIsRefused() throws Exception {
		// The number in this file comes back as androidVersion.
		Files.writeString(new File(server, "android_version.txt").toPath(), "7");
		ContentDownloader.DownloadResult result = downloader.requestContent(request("event", "first_run", "lang", "en"));

		assertEquals(7, result.androidVersion);
		// The third field of each line is its category; category 6 is listed twice.
		assertEquals(Arrays.asList("3", "6", "6", "8", "11"), categories(result.lines));
		// The dots in FILES are escaped so the pattern matches them literally, then version, size
		// digits and category.
		assertTrue(result.lines[0], result.lines[0].matches(FILES.replace(".", "\\.") + "3/en/2024010101\\.zip#\\d+#3"));

		// With version.txt raised to 101, the same request throws instead of returning lines.
		Files.writeString(new File(server, "version.txt").toPath(), "101");
		assertThrows(InvalidVersionException.class, () -> downloader.requestContent(request("event", "first_run", "lang", "en")));
	}

	@Test
	public void downloadedVersionsAreStoredUnderTheirKeysAndSentBack() throws Exception {
		// The first run installs every listed line; the walk request's lines are installed with
		// walk id 1.
		install(downloader.requestContent(request("event", "first_run", "lang", "en")).lines, null);
		install(downloader.requestContent(request("event", "walk", "lang", "en", "walk_id", "1")).lines, "1");

		// Category 8 has no language part, and the walk category 5 adds the walk id after the
		// language.
		for (String key : new String[] { "current_version_3_en", "current_version_6_en", "current_version_8", "current_version_11_en", "current_version_5_en_1" }) {
			assertEquals(key, "2024010101", store.get(key));
		}
		// The walk's files land in walksDir under its id, with a lock file named after it.
		assertTrue(new File(AppSettings.walksDir + "/1/lock_1").exists());
		assertTrue(new File(AppSettings.getContentDir() + "screens/index_en.html").exists());
		// With every version stored, both an update request and a repeat walk request list
		// nothing.
		assertEquals(0, downloader.requestContent(request("event", "update_screen", "lang", "en")).lines.length);
		assertEquals(0, downloader.requestContent(request("event", "walk", "lang", "en", "walk_id", "1")).lines.length);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void inGlobalModeARegionsVersionsAreKeyedByItsId() throws Exception {
		// what GlobalDescriptionActivity.startDownload does for region 1
		AppSettings.setId = "1";
		// With setId set to 1, every key gains _1, and the unsuffixed key stays absent, so regions
		// do not share versions.
		AppSettings.setContentDir(AppSettings.storageRoot + "/content/os1/");
		install(downloader.requestContent(request("event", "first_run", "lang", "en")).lines, null);

		assertEquals("2024010101", store.get("current_version_3_en_1"));
		assertFalse(store.contains("current_version_3_en"));
		assertTrue(new File(AppSettings.storageRoot + "/content/os1/tourdata_en.gh").exists());
		assertEquals(0, downloader.requestContent(request("event", "update_screen", "lang", "en")).lines.length);
	}

	@Test
	public void aRegisteredContentPackageIsListedAloneAndInstalledWithItsVersion() throws Exception {
		// Only the category 6 lines are kept, as they are what loadContentPackages reads.
		List<String> pois = new ArrayList<String>();
		for (String line : downloader.requestContent(request("event", "first_run", "lang", "en")).lines) {
			if (line.endsWith("#6")) {
				pois.add(line);
			}
		}
		install(pois.toArray(new String[0]), null);
		PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		poiManager.loadContentPackages();
		// Marking package 1 registered makes a request naming content_package 1 list only that
		// package, under category 6_1.
		poiManager.getContentPackages().get(1).setRegistered(true);

		String[] lines = downloader.requestContent(request("event", "second_run", "lang", "en", "content_package", "1")).lines;
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].startsWith(FILES + "6_1/en/2024010101.zip#") && lines[0].endsWith("#6_1"));
		// The fifth argument, 1 here and -1 in the other installs, ties the download to package 1,
		// whose version ContentPackageStore then reports.
		assertTrue(downloader.downloadContent(lines[0].split("#")[0], 6, "en", null, 1, null, null));
		assertTrue(new File(AppSettings.getContentDir() + "extra_pois_1_en.gh").exists());
		assertEquals("2024010101", new ContentPackageStore(app, "en").loadPersistedPackages().get(0).getVersion());
	}

	@Test
	public void installCopiesAndImportsMapsAndKeepsEverythingInsideItsFolder() throws Exception {
		// The server folder gets the map's .sql under a version name; the app asks for the .db of
		// that name, and the install ends with a .db under maps and current_version_2 set.
		new File(server, "2/all").mkdirs();
		Files.copy(new File(server, "maps/budapest.sql").toPath(), new File(server, "2/all/2024010102.sql").toPath());
		assertTrue(downloader.downloadContent(FILES + "2/all/2024010102.db", 2, "en", null, -1, null, null));
		assertTrue(new File(AppSettings.getContentDir() + "maps/2024010102.db").exists());
		assertEquals("2024010102", store.get("current_version_2"));
		// A name before @ installs the map into its own folder under mapsDir.
		assertTrue(downloader.downloadContent("budapest@" + FILES + "maps/budapest.db", 0, "en", null, -1, null, null));
		assertTrue(new File(AppSettings.mapsDir + "/budapest/budapest.db").exists());

		// nothing lands outside its folder: a package folder, a walk id or a zip entry that climbs out
		assertFalse(downloader.downloadContent("../outside@" + FILES + "maps/budapest.db", 0, "en", null, -1, null, null));
		// A walk id that climbs out of walksDir makes the install fail.
		assertFalse(downloader.downloadContent(FILES + "5/en/1/2024010101.zip", 5, "en", "../outside", -1, null, null));
		// A zip entry whose path starts with ../ would land one folder above the content folder if
		// extracted as named.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server, "11/en/2024010102.zip")))) {
			zip.putNextEntry(new ZipEntry("../outside.txt"));
			zip.write(1);
		}
		// The result is not checked; only that no file appears outside.
		downloader.downloadContent(FILES + "11/en/2024010102.zip", 11, "en", null, -1, null, null);
		assertFalse(new File(AppSettings.storageRoot + "/outside.txt").exists());
		assertFalse(new File(AppSettings.storageRoot + "/outside").exists());
		assertFalse(new File(AppSettings.mapsDir + "/../outside").exists());
	}

	/**
	 * The URL is the first field and the category the third; a failed install fails the test with
	 * the line as its message.
	 */
	private void install(String[] lines, String walkId) {
		for (String line : lines) {
			String[] parts = line.split("#");
			assertTrue(line, downloader.downloadContent(parts[0], Integer.parseInt(parts[2]), "en", walkId, -1, null, null));
		}
	}

	private static List<String> categories(String[] lines) {
		List<String> categories = new ArrayList<String>();
		for (String line : lines) {
			categories.add(line.split("#")[2]);
		}
		return categories;
	}

	/**
	 * Takes alternating keys and values; a repeated key keeps its last value.
	 */
	private static HashMap<String, String> request(String... keysAndValues) {
		HashMap<String, String> request = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return request;
	}
}
