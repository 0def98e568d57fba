/*
 * Prepares on-device storage and the app's shared service objects the first time any code asks for
 * them. init runs preInit once: it builds AppSettings, creates the storage directories, empties
 * the temp directory, refreshes bundled content from assets, loads configuration, seeds the
 * tracks, maps and POI databases, registers one service object per class, syncs language files and
 * restores the saved language; then the POI manager loads its data. Other code reaches the
 * application through the static instance and fetches services with getRegistrableSingleton, which
 * runs init first. free clears every registered service, empties temp storage and ends the
 * process.
 */
package hu.miraria.guideathand.application;

import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;
import app.ui.AppLogger;
import app.ui.FileUtil;
import app.ui.KioskModePrefs;
import app.ui.ResourceDecryptor;
import app.ui.StringUtils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import hu.miraria.guideathand.KioskService;
import hu.miraria.guideathand.poi_module.PoiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import localization.LocalizedStrings;

public class GuideAtHandApplication extends MultiDexApplication {
	
	/**
	 * Set in onCreate, so it stays null until Android has created the application.
	 */
	private static GuideAtHandApplication instance;

    private AppLogger logger = new AppLogger(getClass().getName());
    
    /**
     * Registry of services keyed by class, one instance per key; replaced wholesale by
     * resetRegistrableSingletons and set to null by free.
     */
    private Map<Class, CacheClearable> registeredRegistrableSingletons = new HashMap<Class, CacheClearable>();

   

    /**
     * Built in preInit; null before init has run and after free.
     */
    private AppSettings settings = null;
    /**
     * Set before preInit runs, so the calls back into getRegistrableSingleton and getSettings
     * during initialization return at once instead of recursing; it also means a failed
     * initialization is not retried.
     */
    private boolean initialized = false;
    private boolean registrableSingletonsAlreadyRegistered = false;
    /**
     * Cached answer of isScreenReaderActive; null means it has not been computed yet.
     */
    private Boolean screenReaderActive = null;

    /**
     * Recopies the bundled content files whose names start with "texts" into storage when the
     * bundled language version is higher than the one stored under "current_version_1". Example:
     * stored "5" and bundled "6" copies the files and stores "6"; stored "6" copies nothing.
     */
    private void checkLanguage() {
        PersistentStore ps = getRegistrableSingleton(PersistentStore.class);
		// Fallback used when the version asset can't be read or parsed.
		int newVersion = 2012031701;
		try {
			InputStream is = getAssets().open("content/languages_version.txt"); 
			String newVersionText = new String(ResourceDecryptor.readAllBytes(is));
			newVersion = Integer.parseInt(newVersionText);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        
			// On a first run there is no stored version, so the value is only recorded;
			// copyAssetsToContent has already copied the files earlier in preInit.
			if (ps.contains("current_version_1")) {
				String currentVersionText = (String) ps.get("current_version_1");
				long oldVersion = Long.parseLong(currentVersionText);
				if (oldVersion < newVersion) {
					try {
						String[] files = getAssets().list("content");
						for (String filename : files) {
							try {
								if (filename.startsWith("texts")) {
									File f = new File(AppSettings.storageRoot + "/content/" + filename);
									InputStream in = getAssets().open("content/" + filename);
									FileOutputStream out = new FileOutputStream(f);
									FileUtil.copyStream(in, out);
								}
							} catch (Exception ex) {
								logger.error("Cannot copy language asset: " + filename, ex);
							}
						}
						// Stored after the loop even if some files failed, so failed files are not
						// retried on the next launch.
						ps.put("current_version_1", Integer.toString(newVersion));
					} catch (Exception ex) {
						logger.error("Cannot copy language assets!", ex);
					}
				}
			} else {
				ps.put("current_version_1", Integer.toString(newVersion));
			}
        
	}

    /**
     * Deletes the directory's contents depth first and keeps the directory itself; children go
     * first because File.delete cannot remove a non-empty directory. A missing path or a plain
     * file gives a null listing, so nothing happens.
     */
    private void clearDir(File dir) {
		File[] temp = dir.listFiles();
		if (temp != null) {
			for (File tempItem : temp) {
				if (tempItem.isDirectory()) {
					clearDir(tempItem);
				}
				tempItem.delete();
			}
		}
	}

    /**
     * Overwrites existing content files only when there is no stored languages_version.txt or the
     * bundled one compares greater as a string (for example "2" against "1"); otherwise only
     * missing files are copied. The version file is itself one of the copied assets, so an
     * overwrite also updates the stored version for the next launch.
     */
    private void copyAssetsToContent() {
		try {
			String contentVersion = new String(ResourceDecryptor.readAllBytes(getAssets().open("content/languages_version.txt")));
			
			
			File oldContentVerFile = new File(AppSettings.storageRoot + "/content/languages_version.txt");
			String oldVersion = null;
			if (oldContentVerFile.exists()) {
				oldVersion = new String(ResourceDecryptor.readAllBytes(new FileInputStream(oldContentVerFile)));
			}
			boolean canOverwrite = oldVersion == null || contentVersion.compareTo(oldVersion) > 0;
			// Writes a .nomedia marker into the content, maps and moments directories so Android's
			// media scanner skips them. An exception here jumps to the outer catch and skips the
			// asset copy below.
			FileOutputStream os = new FileOutputStream(AppSettings.storageRoot + "/content/.nomedia");
			String dead = "PhkCHRMZC1g0mQsCFItYVVgQDAwIQldXFB5WHQsMFxYMFwoRCx1WEA0=";
			os.write(dead.getBytes());
			os.close();
			os = new FileOutputStream(AppSettings.storageRoot + "/maps/.nomedia");
			dead = "PhkCHRMZC1g0mQsCFItYVVgQDAwIQldXFB5WHQsMFxYMFwoRCx1WEA0=";
			os.write(dead.getBytes());
			os.close();
			os = new FileOutputStream(settings.momentsDir + "/.nomedia");
			dead = "PhkCHRMZC1g0mQsCFItYVVgQDAwIQldXFB5WHQsMFxYMFwoRCx1WEA0=";
			os.write(dead.getBytes());
			os.close();
			// Each asset has its own try, so one failing file is logged and the rest are still
			// copied.
			String[] files = getAssets().list("content");
			for (String filename : files) {
				try {
					File toFile = new File(AppSettings.storageRoot + "/content/" + filename);
					if (!toFile.exists() || canOverwrite) {
						InputStream in = getAssets().open("content/" + filename);
						FileOutputStream out = new FileOutputStream(toFile);
						FileUtil.copyStream(in, out);
					}
				} catch (Exception ex) {
					logger.error("Cannot copy asset: " + filename, ex);
				}
			}
			logger.info("Content refreshed from assets!");
		} catch (Exception ex) {
			logger.error("Cannot copy assets to content!", ex);
		}
	}
    
    /**
     * Seeds pois.db from assets once; an existing file is kept as is, even if the bundled asset
     * changes.
     */
    private void copyPoisDB() {
    	try {
    		File toFile = new File(AppSettings.storageRoot + "/content/pois.db");
    		if (toFile.exists()) {
    			return;
    		}
    		InputStream in = getAssets().open("pois.db");
    		FileOutputStream out = new FileOutputStream(toFile);
    		FileUtil.copyStream(in, out);
		} catch (Exception ex) {
			logger.error("Cannot copy pois.db!", ex);
		}
    }

    /**
     * Same one-time seeding as copyPoisDB, for tracks.db.
     */
    private void copyTracksDB() {
		try {
			File toFile = new File(AppSettings.storageRoot + "/content/tracks.db");
			if (toFile.exists()) {
				return;
			}
			InputStream in = getAssets().open("tracks.db");
			FileOutputStream out = new FileOutputStream(toFile);
			FileUtil.copyStream(in, out);
		} catch (Exception ex) {
			logger.error("Cannot copy tracks.db!", ex);
		}
	}

	public static GuideAtHandApplication getInstance() {
		return instance;
	}

	/**
	 * Registering the same class again replaces the earlier instance.
	 */
	private void registerRegistrableSingleton(Class key, CacheClearable instance) {
		registeredRegistrableSingletons.put(key, instance);
	}

    /**
     * Called at startup before content is copied and again from free; failures are logged, not
     * thrown.
     */
    public void clearTemp() {
		try {
			clearDir(new File(settings.tempDir));
		} catch (Exception ex) {
			logger.error("Cannot delete temp files!", ex);
		}
	}
    
    /**
     * Builds the path by appending the name straight to getContentDir, so that value has to end
     * with a separator.
     */
    public void copyMapsDB() {
    	try {
    		File toFile = new File(AppSettings.getContentDir() + "maps.db");
    		if (toFile.exists()) {
    			return;
    		}
    		InputStream in = getAssets().open("maps.db");
    		FileOutputStream out = new FileOutputStream(toFile);
    		FileUtil.copyStream(in, out);
		} catch (Exception ex) {
			logger.error("Cannot copy maps.db!", ex);
		}
    }
    
    /**
     * Calls clear on every registered service, drops the registry and settings, empties temp
     * storage, then ends the process with System.exit(0). The null check lets a repeated call skip
     * the clearing loop.
     */
    public void free() {
    	if (registeredRegistrableSingletons != null) {
    		for (CacheClearable c : registeredRegistrableSingletons.values()) {
    			c.clear();
    		}
    	}
    	registeredRegistrableSingletons = null;
    	clearTemp();
    	settings = null;
        System.exit(0);
    }
    
    /**
     * Available blocks times block size, widened to long before multiplying: 1,000,000 blocks of
     * 4096 bytes is 4,096,000,000, beyond the int range.
     */
    public long getFreeStorageSpace() {
        StatFs contentStats = new StatFs(AppSettings.storageRoot);
        return (long) contentStats.getAvailableBlocks() * contentStats.getBlockSize();
    }

    @SuppressWarnings("unchecked")
	public <T> T getRegistrableSingleton(Class<T> clazz) {
        init();
        return (T) registeredRegistrableSingletons.get(clazz);
    }

    @SuppressWarnings("unchecked")
	public <T> T getRegistrableSingletonWOCheck(Class<T> clazz) {
        return (T)registeredRegistrableSingletons.get(clazz);
    }

    public AppSettings getSettings() {
        init();
        return settings;
    }

    /**
     * Runs at most once per process. Exceptions are logged and swallowed, so the app carries on
     * with whatever preInit managed to set up.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Log.i(getClass().getName(), "Init app!");
        try {
            preInit();
            // POIs are loaded only after preInit has registered PoiManager and copied pois.db.
            PoiManager poiManager = getRegistrableSingleton(PoiManager.class);
            poiManager.loadAllPois();
            poiManager.loadPoiFiles();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Cannot initialize application!", ex);
        } 
    }

    /**
     * Computed once and cached; an exception during detection also caches false.
     */
    public boolean isScreenReaderActive() {
        if (screenReaderActive != null) return screenReaderActive;
        try {
            // Finds installed accessibility services that declare the spoken-feedback category.
            Intent intent = new Intent("android.accessibilityservice.AccessibilityService");
            intent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
            
            List<ResolveInfo> localServices = this.getPackageManager().queryIntentServices(intent, 0);
            ContentResolver res = this.getContentResolver();

            List<String> runningPackages = new ArrayList<>();
            // Package names of running services, used below when a package gives no status through
            // its provider.
            List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager)GuideAtHandApplication.this.getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                runningPackages.add(serviceInfo.service.getPackageName());
            }

            for (ResolveInfo service : localServices) {
                String providerPackage = service.serviceInfo.packageName;
                // Queries each such package's status provider; a first row whose first column is 1
                // counts as an active screen reader.
                Uri uri = Uri.parse("content://" + providerPackage + ".providers.StatusProvider");

                Cursor cursor = res.query(uri, null, null, null, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int accessibilityEnabled = cursor.getInt(0);

                        if (accessibilityEnabled == 1) {
                            Log.i("screenReaderActive", "true");
                            screenReaderActive = true;
                            return true;
                        }
                    } else {
                        // Only when the cursor is null or empty does a running service from that
                        // package count as active; a row holding a value other than 1 moves on to
                        // the next package.
                        if (runningPackages.contains(service.serviceInfo.packageName)) {
                            Log.i("screenReaderActive", "true");
                            screenReaderActive = true;
                            return true;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("screenReaderActive", "false");
        screenReaderActive = false;
        return false;
    }

    /**
     * Puts two defaults first so the configuration can override them. The bundled config.json is
     * used unless the content directory holds ghconfig.gh, which is decrypted and used instead.
     * Each "config" entry is stored as a key/value string; a later entry with the same key
     * overwrites an earlier one.
     */
    public void loadConfig() {
        try {
            
            settings.values.put("defaultGroupTitleKeyInEventPOIDataVC", "EventsMorePoi");
            settings.values.put("defaultGroupTitleKeyInNonEventPOIDataVC", "PoiMoreEvents");
            InputStream decryptedValueStream = getAssets().open("config.json");
            String decryptedValue = new String(ResourceDecryptor.readAllBytes(decryptedValueStream));
            File contentFile = new File(AppSettings.getContentDir() + "ghconfig.gh");
            if (contentFile.exists()) {
                decryptedValueStream = new FileInputStream(contentFile);
                decryptedValue = ResourceDecryptor.decryptToString(decryptedValueStream);
            }
            decryptedValue = StringUtils.stripBeforeBrace(decryptedValue);
            JSONArray jsonArray = new JSONObject(decryptedValue).getJSONArray("config");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i); 
                settings.values.put(json.getString("key"), json.getString("value"));
            }
            // A non-numeric max_zoom throws into the catch, skipping the remaining flags and the
            // log line; the entries already put stay in settings.
            if (settings.values.containsKey("max_zoom")) {
                AppSettings.maxZoom = Integer.valueOf(settings.values.get("max_zoom")); 
            }
            // Only the exact string "1" turns the overlay on; any other value leaves the static
            // flag as it was.
            if ("1".equals(settings.values.get("displayOriginalImageDLIconInUpperRightPOIImageCorners"))) {
                AppSettings.overlayVisible = true;
            }
            if (settings.values.containsKey("poiWriteReviewUrl")) {
                AppSettings.writeReviewUrlFormat = settings.values.get("poiWriteReviewUrl");
            }
            Log.i("config", settings.values.toString());
        } catch (Exception e) {
            Log.e(getClass().getName(), "Cannot load config.json!", e);
        }
    }
    
    /**
     * Heavy initialization is left to the first init call; here only the static instance is set
     * and, in kiosk mode, KioskService is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        
        if(KioskModePrefs.isKioskModeEnabled(this)){
            startService(new Intent(this, KioskService.class));
        }
    }

    /**
     * Order matters: settings must exist before the directories are created; temp is cleared
     * before content is refreshed; loadConfig runs after the asset copy so it sees any
     * ghconfig.gh; services are registered before checkLanguage because it fetches PersistentStore
     * from the registry.
     */
    public void preInit() {
        settings = new AppSettings(getResources(), this);
        new File(AppSettings.storageRoot).mkdirs();
        new File(settings.tempDir).mkdirs();
        new File(settings.momentsDir).mkdirs();
        clearTemp();
        copyAssetsToContent();
        loadConfig();
        copyTracksDB();
        copyMapsDB();
        copyPoisDB();
        registerRegistrableSingletons();
        checkLanguage();



        try {

            // Restores the language saved under "default_language2"; without it LocalizedStrings
            // keeps its own default.
            LocalizedStrings localizedStrings = getRegistrableSingleton(LocalizedStrings.class);
            PersistentStore ps = getRegistrableSingleton(PersistentStore.class);
            if (ps.contains("default_language2")) {
            	
            		String defaultLanguage = (String)ps.get("default_language2");
            		localizedStrings.setLanguage(defaultLanguage);
            		
            }
           
        } catch (Exception ex) {
            logger.error("Cannot set default language!", ex);
        }


    }

    @SuppressWarnings("unchecked")
	public void registerRegistrableSingletons() {
        if (registrableSingletonsAlreadyRegistered) {
            return;
        }
        
        registerRegistrableSingleton(app.settings.PersistentStore.class, new app.settings.PersistentStore(this));
        registerRegistrableSingleton(hu.miraria.guideathand.poi_module.PoiManager.class, new hu.miraria.guideathand.poi_module.PoiManager(this));
        registerRegistrableSingleton(hu.miraria.guideathand.tour_module.TourLoader.class, new hu.miraria.guideathand.tour_module.TourLoader(this));
        registerRegistrableSingleton(app.calvevia.ModeManager.class, new app.calvevia.ModeManager(this));
        registerRegistrableSingleton(audioplayer.AudioPlayer.class, new audioplayer.AudioPlayer(this));
        registerRegistrableSingleton(localization.LocalizedStrings.class, new localization.LocalizedStrings(this));
        registerRegistrableSingleton(hu.miraria.guideathand.gps_module.GpsTracker.class, new hu.miraria.guideathand.gps_module.GpsTracker(this));
        registerRegistrableSingleton(app.http.HttpUtil.class, new app.http.HttpUtil(this));
        registerRegistrableSingleton(hu.miraria.guideathand.download_module.ContentDownloader.class, new hu.miraria.guideathand.download_module.ContentDownloader(this));
        registerRegistrableSingleton(app.ui.LicenseManager.class, new app.ui.LicenseManager(this));
        registerRegistrableSingleton(hu.miraria.guideathand.moments_module.MomentDao.class, new hu.miraria.guideathand.moments_module.MomentDao(this));
        registerRegistrableSingleton(track.TrackManager.class, new track.TrackManager(this));
        registerRegistrableSingleton(app.maps.MapManager.class, new app.maps.MapManager(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            registerRegistrableSingleton(push.PushRegistration.class, new push.PushRegistration(this));
        }
        registerRegistrableSingleton(hu.miraria.guideathand.cards.CardManager.class, new hu.miraria.guideathand.cards.CardManager(this));
        registrableSingletonsAlreadyRegistered = true;
    }

    /**
     * Builds a fresh set of service instances in a new map; the old instances are dropped without
     * calling clear, unlike in free. The saved default language is then applied again to the new
     * LocalizedStrings.
     */
    public void resetRegistrableSingletons() {
        registeredRegistrableSingletons = new HashMap<>();
        registrableSingletonsAlreadyRegistered = false;
        registerRegistrableSingletons();
        try {

            LocalizedStrings localizedStrings = getRegistrableSingleton(LocalizedStrings.class);
            PersistentStore ps = getRegistrableSingleton(PersistentStore.class);
            if (ps.contains("default_language2")) {
                String defaultLanguage = (String)ps.get("default_language2");
                localizedStrings.setLanguage(defaultLanguage);
            }

        } catch (Exception ex) {
            logger.error("Cannot set default language!", ex);
        }
    }
}
