/*
 * Builds the app-wide configuration once from Android resources: the constructor fills static
 * storage paths, screen metrics, the update URL, decoded map icons and drawing paints, and creates
 * the storage directories. Static helpers such as resolveFile read those static paths, so the
 * constructor, which calls initRootDir first, has to run before them. Per-category icons are
 * loaded lazily through the application's PoiManager, located with resolveFile and cached per
 * category id, with one map per icon variant. Content files are looked up across the content
 * directory, the current tour directory and the walk folders.
 */
package app.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import hu.miraria.guideathand.SplashActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.tour_module.TourLoader;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.graphics.IconLoader;
import app.ui.AppLogger;
import app.ui.BitmapUtil;
import app.ui.BitmapUtils;
import app.ui.FileUtil;
import images.CachedBitmap;

/**
 * Manages settings that are shared between many objects.
 */

public class AppSettings {

	public static final byte[] key = "KEY_PLACEHOLDER".getBytes();
	public static int keyOffset = 17;

	public static final Pattern sightWithLangPattern = Pattern.compile("^http://[w\\.]*tourist-app\\.example/[a-z]+/sight/([0-9]+)$");
	public static final Pattern sightPattern = Pattern.compile("^http://[w\\.]*tourist-app\\.example/sight/([0-9]+)$");
	/**
	 * Group 1 may hold several numbers separated by spaces, since spaces are allowed in the
	 * captured class.
	 */
	public static final Pattern unlockPattern = Pattern.compile("^http://[w\\.]*tourist-app\\.example/unlock/([0-9 ]+)$");

	/**
	 * Assigned in the constructor from the setId string resource; an empty value makes the app
	 * global.
	 */
	public static String setId;
	public static String storageRoot;
	public static String rootPrefix;
	/**
	 * String.format arguments must be passed in this order: an integer id, a language string, an
	 * integer row id, then a scheme string.
	 */
	public static String writeReviewUrlFormat = "https://tourist-app.example/write_review.html?id=%d&lang=%s&rowid=%d&scheme=%s";

	public static boolean overlayVisible = false;
	public static int maxZoom = 18;

	public static boolean originalImageDownloadAsked = false;

	public static CachedBitmap noTileIcon;
	public static CachedBitmap recommendedIcon;
	public static CachedBitmap eventsIcon;
	public static CachedBitmap videoPlayIcon;
	public static boolean isGlobal;
	private final AppLogger logger = new AppLogger(AppSettings.class.getName());
	public static File rootDir;

	public static float screenDensity = 1.0f;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String mapsDir, walksDir, defaultContentDir, fullImagesDir;
	public String updateUrl, tempDir, momentsDir;
	public static String persistentStorePath;
	public static double latitude, longitude;

	private static String contentDir;

	/**
	 * Lazily filled caches keyed by category id, one map per icon variant; a failed load is not
	 * stored, so the next request tries the file again.
	 */
	public Map<String, String> values;
	private Map<Integer, CachedBitmap> commonPoiIcons;
	private Map<Integer, CachedBitmap> invertedCommonPoiIcons;
	private Map<Integer, CachedBitmap> closedCommonPoiIcons;
	private Map<Integer, CachedBitmap> categoryIcons;
	private Map<Integer, CachedBitmap> categoryBigIcons;

	public CachedBitmap poiIcon1, poiIcon2, poiIcon3,
			poiIcon1Inverse, poiIcon2Inverse, poiIcon3Inverse;
	public Bitmap positionDirection;
	public CachedBitmap lookAroundInactive, lookAround;
	public CachedBitmap tourStart, tourEnd;
	public CachedBitmap poiIconInactive;
	public Bitmap positionTarget, positionTargetOnline;
	public CachedBitmap momentIcon, momentIconInverse;
	public Bitmap createPoiPhoto;
	public CachedBitmap favoriteOn, favoriteOff;

	public Paint outlinePaint, fillPaint, alertStrokePaint, alertFillPaint,
			darkBluePaint, blackPaint, darkGreenPaint, purplePaint;
	private GuideAtHandApplication application;

	/**
	 * Static fields are overwritten on every construction, so a later instance changes the paths
	 * and icons seen by all code.
	 */
	public AppSettings(Resources resources, GuideAtHandApplication application) {
		values = new HashMap<>();
		commonPoiIcons = new HashMap<>();
		invertedCommonPoiIcons = new HashMap<>();
		closedCommonPoiIcons = new HashMap<>();
		categoryIcons = new HashMap<>();
		categoryBigIcons = new HashMap<>();

		setId = application.getResources().getString(R.string.setId);
		// An empty setId marks a global build, which appends "&global=1" to the update URL below.
		isGlobal = setId.isEmpty();

		// Double.parseDouble and Integer.parseInt throw NumberFormatException if these resources
		// are not plain numbers, aborting construction.
		latitude = Double.parseDouble(application.getResources().getString(R.string.lat));
		longitude = Double.parseDouble(application.getResources().getString(R.string.lon));
		int updateVersion = Integer.parseInt(application.getResources().getString(R.string.updateVersion));
		updateUrl = "https://download.tourist-app.example/get_updates.php?world=main&device=android&version=" +
				updateVersion + (isGlobal ? "&global=1" : "");

		// Must run before the path assignments below, because every directory is derived from
		// rootDir.
		initRootDir(application);
		storageRoot = "" + rootDir.getAbsolutePath();
		rootPrefix = storageRoot + "/";
		mapsDir = storageRoot + "/maps";
		walksDir = storageRoot + "/walks";
		// Both content paths keep a trailing slash because resolveFile appends file names
		// directly, e.g. ".../content/" + "screens/a.jpg".
		defaultContentDir = storageRoot + "/content/";
		contentDir = storageRoot + "/content/";
		fullImagesDir = storageRoot + "/fullimages";
		tempDir = storageRoot + "/temp";
		downloadDir = storageRoot + "/download";
		momentsDir = storageRoot + "/moments";
		persistentStorePath = storageRoot + "/persistent_store";
		Log.i("settings", "external storage: " + storageRoot);

		// Set after the static paths; the category icon getters rely on this reference to reach
		// the PoiManager.
		this.application = application;

		new File(defaultContentDir).mkdirs();

		new File(mapsDir).mkdirs();
		new File(downloadDir).mkdirs();
		new File(walksDir).mkdirs();

		// Full-size images are cleared on every start
		new File(fullImagesDir).mkdirs();
		// Only direct children are deleted; File.delete returns false for a directory that still
		// holds files, and such entries remain.
		File[] files = new File(fullImagesDir).listFiles();
		for (File file : files) {
			file.delete();
		}

		// Density and pixel sizes are stored statically so code without a Resources reference can
		// read them.
		screenDensity = resources.getDisplayMetrics().density;
		screenWidth = resources.getDisplayMetrics().widthPixels;
		screenHeight = resources.getDisplayMetrics().heightPixels;

		// Scale the no tile icon to 256x256
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.notile);
		// The decoded resource is scaled with filtering to a 256 by 256 tile and then recycled,
		// because only the scaled copy is cached.
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 256, 256, true);
		BitmapUtil.recycleBitmap(bitmap);

		// And cache it
		noTileIcon = new CachedBitmap(thumbnail);

		recommendedIcon = IconLoader.loadFromResource(resources, R.drawable.ajanlott);
		eventsIcon = IconLoader.loadFromResource(resources, R.drawable.events);
		videoPlayIcon = IconLoader.loadFromResource(resources, R.drawable.video_play);

		poiIcon1 = IconLoader.loadFromResource(resources, R.drawable.poi_icon_1_map_big);
		poiIcon2 = IconLoader.loadFromResource(resources, R.drawable.poi_icon_2_map_big);
		poiIcon3 = IconLoader.loadFromResource(resources, R.drawable.poi_icon_3_map_big);
		poiIcon1Inverse = IconLoader.loadFromResource(resources, R.drawable.poi_icon_1_map_big_inverse);
		poiIcon2Inverse = IconLoader.loadFromResource(resources, R.drawable.poi_icon_2_map_big_inverse);
		poiIcon3Inverse = IconLoader.loadFromResource(resources, R.drawable.poi_icon_3_map_big_inverse);
		positionDirection = BitmapFactory.decodeResource(resources, R.drawable.map_position_direction);
		lookAroundInactive = IconLoader.loadFromResource(resources, R.drawable.map_look_around_small_inactive);
		lookAround = IconLoader.loadFromResource(resources, R.drawable.map_look_around_small);
		tourStart = IconLoader.loadFromResource(resources, R.drawable.map_tour_start);
		tourEnd = IconLoader.loadFromResource(resources, R.drawable.map_tour_end);
		poiIconInactive = IconLoader.loadFromResource(resources, R.drawable.poi_icon_inactive);
		positionTarget = BitmapFactory.decodeResource(resources, R.drawable.map_position_target);
		positionTargetOnline = BitmapFactory.decodeResource(resources, R.drawable.map_position_target_online);
		momentIcon = IconLoader.loadFromResource(resources, R.drawable.poi_icon_moment);
		momentIconInverse = IconLoader.loadFromResource(resources, R.drawable.poi_icon_moment_inv);
		createPoiPhoto = BitmapUtils.makeRoundedBitmap(BitmapFactory.decodeResource(resources,
				R.drawable.create_poi_photo), true);
		favoriteOn = IconLoader.loadFromResource(resources, R.drawable.favorite_cat_on);
		favoriteOff = IconLoader.loadFromResource(resources, R.drawable.favorite_cat_off);

		outlinePaint = new Paint();
		// Alpha 230 of 255 makes the outline about 90 percent opaque; the fill below uses alpha
		// 38, about 15 percent, so shapes stay see-through.
		outlinePaint.setColor(Color.argb(230, 93, 151, 172));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2.0f);
		outlinePaint.setAntiAlias(true);
		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(38, 0, 173, 238));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		alertStrokePaint = new Paint();
		alertStrokePaint.setColor(Color.argb(204, 191, 0, 0));
		alertStrokePaint.setStyle(Paint.Style.STROKE);
		alertStrokePaint.setStrokeWidth(2.0f);
		alertStrokePaint.setAntiAlias(true);
		alertFillPaint = new Paint();
		alertFillPaint.setColor(Color.argb(76, 191, 0, 0));
		alertFillPaint.setStyle(Paint.Style.FILL);
		alertFillPaint.setAntiAlias(true);

		// These share the 5-pixel stroke of createStrokePaint, while the outline and alert strokes
		// above are 2 pixels wide.
		darkBluePaint = createStrokePaint(Color.argb(179, 0, 0, 102));
		blackPaint = createStrokePaint(Color.argb(165, 0, 0, 0));
		darkGreenPaint = createStrokePaint(Color.argb(204, 0, 102, 0));
		purplePaint = createStrokePaint(Color.argb(165, 128, 0, 128));
	}

	public static String getContentDir() {
		return contentDir;
	}

	/**
	 * Search order: the current content directory, the TourLoader's tour directory if one is
	 * registered and set, then each subfolder of walksDir in listFiles order; the first existing
	 * file wins. If none exists, the default content path is returned anyway, so callers must
	 * still check existence. Example: "screens/a.jpg" absent from content but present in walks/w1
	 * returns walksDir + "/w1/screens/a.jpg".
	 */
	public static String resolveFile(String fileName) {
		if (new File(contentDir + fileName).exists()) {
			return contentDir + fileName;
		}

		// The WOCheck lookup may yield null when no TourLoader is registered, which is why the
		// null check follows.
		TourLoader tourLoader = GuideAtHandApplication.getInstance().getRegistrableSingletonWOCheck(TourLoader.class);
		if (tourLoader != null) {
			if (tourLoader.getTourDir() != null) {
				String tourDir = tourLoader.getTourDir();
				if (new File(tourDir + "/" + fileName).exists()) {
					return tourDir + "/" + fileName;
				}
			}
		}

		File[] files = new File(walksDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (new File(file.getAbsolutePath() + "/" + fileName).exists()) {
					return file.getAbsolutePath() + "/" + fileName;
				}
			}
		}

		return defaultContentDir + fileName;
	}

	/**
	 * Prefers the "screens/" folder when resolveFile finds the poster there; otherwise it resolves
	 * under "screens2/". The existence check is needed because resolveFile returns a path even
	 * when no file exists.
	 */
	public static String resolveScreenFile(String screenPosterFileName) {
		String newFileName = screenPosterFileName;
		if (!new File(AppSettings.resolveFile("screens/" + screenPosterFileName)).exists()) {
			newFileName = "screens2/" + screenPosterFileName;
		} else {
			newFileName = "screens/" + screenPosterFileName;
		}

		return AppSettings.resolveFile(newFileName);
	}

	/**
	 * The argument must end with "/" because resolveFile joins it with file names without a
	 * separator; the directory is created at once.
	 */
	public static void setContentDir(String contentDir) {
		AppSettings.contentDir = contentDir;
		new File(contentDir).mkdirs();
	}

	/**
	 * Starts from the primary app-specific external directory; on API 21 and later, if a second
	 * storage's app directory measures more than 100 by FileUtil.directorySize, it becomes the
	 * root and a primary copy also above 100 is deleted recursively. Result is left in rootDir
	 * rather than returned.
	 */
	public static void initRootDir(GuideAtHandApplication app) {
		rootDir = app.getApplicationContext().getExternalFilesDir(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			File[] exStorages = app.getApplicationContext().getExternalFilesDirs(null);
			System.out.println("!!!!!Settings(): exStorages.length: " + exStorages.length);
			final long sourceDirSize = FileUtil.directorySize(exStorages[0]);
			System.out.println("!!!!!Settings(): internal mem dir size: " + sourceDirSize);

			// Prefer the second storage if it already holds our data
			if (exStorages.length > 1) {
				final long targetDirSize = FileUtil.directorySize(exStorages[1]);
				System.out.println("!!!!!Settings(): NEW SD home: " + exStorages[1] + "; dirSize: " + targetDirSize);
				// A size threshold above 100 decides whether the second storage already holds app
				// data rather than an empty folder.
				if (targetDirSize > 100) {
					rootDir = exStorages[1];
					System.out.println("!!!!!Settings(): SD does have our existing stuff at: " + rootDir);
					if (FileUtil.directorySize(exStorages[0]) > 100) {
						SplashActivity.deleteRecursively(exStorages[0]);
						System.out.println("!!!!!Settings(): deleting prev., now-unused stuff in emulated!");
					}
				}
			}
		}
		System.out.println("!!!!!Settings.setRootDir() END: returning rootDir: " + rootDir);
	}

	public static void ensureDir(String dirPath) {
		new File(dirPath).mkdirs();
	}

	/**
	 * Returns a new antialiased stroke paint 5 pixels wide in the given ARGB color; each call
	 * creates a separate Paint.
	 */
	public Paint createStrokePaint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(5.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Color.parseColor accepts strings like "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException for anything it cannot parse.
	 */
	public Paint createPaintFromColor(String color) {
		return createStrokePaint(Color.parseColor(color));
	}

	public CachedBitmap getCategoryIcon(int categoryId) {
		if (categoryIcons.containsKey(categoryId)) {
			return categoryIcons.get(categoryId);
		} else {
			try {
				PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
				String name = resolveFile("category_" + poiManager.getCategoryById(categoryId).getIconName() + "@2x.gh");
				if (!new File(name).exists()) {
					name = resolveFile("category_" + poiManager.getCategoryById(categoryId).getIconName() + ".gh");
				}
				CachedBitmap bitmap = IconLoader.loadFromStream(new FileInputStream(name));
				categoryIcons.put(categoryId, bitmap);
				return bitmap;
			} catch (Exception e) {
				logger.error("Cannot load common POI category icon: " +
						categoryId, e);
				return null;
			}
		}
	}

	/**
	 * Same two-step lookup as getCategoryIcon with a "_big" suffix, cached separately so small and
	 * big icons for one id do not collide.
	 */
	public CachedBitmap getCategoryBigIcon(int categoryId) {
		if (categoryBigIcons.containsKey(categoryId)) {
			return categoryBigIcons.get(categoryId);
		} else {
			try {
				PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
				String name = resolveFile("category_" + poiManager.getCategoryById(categoryId).getIconName() + "_big@2x.gh");
				if (!new File(name).exists()) {
					name = resolveFile("category_" + poiManager.getCategoryById(categoryId).getIconName() + "_big.gh");
				}
				CachedBitmap bitmap = IconLoader.loadFromStream(new FileInputStream(name));
				categoryBigIcons.put(categoryId, bitmap);
				return bitmap;
			} catch (Exception e) {
				logger.error("Cannot load common POI category icon: " +
						categoryId, e);
				return null;
			}
		}
	}

	public CachedBitmap getInvertedCategoryIcon(int categoryId) {
		if (invertedCommonPoiIcons.containsKey(categoryId)) {
			return invertedCommonPoiIcons.get(categoryId);
		} else {
			try {
				PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
				CachedBitmap bitmap = IconLoader.loadFromStream(
						new FileInputStream(AppSettings.resolveFile("commonpoi_invert_"
								+ poiManager.getCategoryById(categoryId).getIconName() + ".gh")));
				invertedCommonPoiIcons.put(categoryId, bitmap);
				return bitmap;
			} catch (Exception e) {
				logger.error("Cannot load common POI category: " +
						categoryId, e);
				return null;
			}
		}
	}

	/**
	 * Map pin image from "commonpoi_<icon>.gh", cached in commonPoiIcons; failures are logged,
	 * return null and are retried on the next call.
	 */
	public CachedBitmap getCategoryPin(int categoryId) {
		if (commonPoiIcons.containsKey(categoryId)) {
			return commonPoiIcons.get(categoryId);
		} else {
			try {
				PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
				CachedBitmap bitmap = IconLoader.loadFromStream(
						new FileInputStream(AppSettings.resolveFile("commonpoi_"
								+ poiManager.getCategoryById(categoryId).getIconName() + ".gh")));
				commonPoiIcons.put(categoryId, bitmap);
				return bitmap;
			} catch (Exception e) {
				logger.error("Cannot load common POI category: " +
						categoryId, e);
				return null;
			}
		}
	}

	/**
	 * Closed-state variant from "commonpoi_<icon>_closed.gh", cached apart from the normal pin.
	 */
	public CachedBitmap getClosedCategoryIcon(int categoryId) {
		if (closedCommonPoiIcons.containsKey(categoryId)) {
			return closedCommonPoiIcons.get(categoryId);
		} else {
			try {
				PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
				CachedBitmap bitmap = IconLoader.loadFromStream(new FileInputStream(AppSettings
						.resolveFile("commonpoi_" + poiManager.getCategoryById(categoryId).getIconName() + "_closed.gh")));
				closedCommonPoiIcons.put(categoryId, bitmap);
				return bitmap;
			} catch (Exception e) {
				logger.error("Cannot load common POI category: " +
						categoryId, e);
				return null;
			}
		}
	}

	/**
	 * Resumable map archives (MapManager, SourceDownloader): unlike tempDir it is kept across starts.
	 */
	public String downloadDir;

	/**
	 * Lists only the maps whose maps.gh objectsets name this setId (MapManager.addMapPanelItems).
	 */
	public static boolean mapIndexEnabled;
}
