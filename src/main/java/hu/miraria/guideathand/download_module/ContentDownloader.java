/*
 * Downloads guide content and asks the update server what to fetch. requestContent gathers the
 * version strings kept in PersistentStore and the versions of registered POI content packages,
 * posts them with fixed device fields to the update URL, and turns the reply into entry lines
 * inside a DownloadResult. downloadContent fetches one item into a random temp file, unzips or
 * copies it into a directory chosen by content category, and on success records the version taken
 * from the URL's file name under the same store keys that requestContent reads back.
 * cancelDownloads sets a flag that downloadContent checks around the transfer, and also aborts the
 * HTTP helper.
 */
package hu.miraria.guideathand.download_module;

import app.http.HttpUtil;
import app.maps.MapManager;
import app.poi.ContentPackageStore;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;
import app.ui.AppLogger;
import app.ui.FileUtil;
import app.ui.ZipUtil;

import android.util.Log;
import android.util.SparseArray;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ContentPackage;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class ContentDownloader implements CacheClearable {

    /**
     * Parsed server reply: the content entry lines left after the header, version and filter steps
     * of requestContent, plus the Android version the server announced.
     */
    public static class DownloadResult
    {
        public String[] lines;
        /**
         * Stays 0 when the server sent no ANDROID line or its digits could not be parsed.
         */
        public int androidVersion = 0;
        public DownloadResult()
        {
            lines = new String[0];
        }
        /**
         * A null or non-numeric androidVersion only logs a warning; for example the empty-reply
         * path passes null, parseInt throws, and androidVersion keeps its default 0.
         */
        public DownloadResult(String[] lines, String androidVersion)
        {
            this.lines = lines;
            try
            {
                this.androidVersion = Integer.parseInt(androidVersion);
            }
            catch(Exception e){ Log.w("DownloadUtil", "Cannot parse android version! - "+ androidVersion); }
        }
    }

    /**
     * Callbacks for downloadContent: onDownloaded gets the temp file right after the transfer and
     * before extraction, and onFinished runs once the content is in place; neither is called when
     * the download fails or is cancelled first.
     */
    public interface DownloadListener{
        /**
         * The file passed here is deleted in downloadContent's finally block, so a listener must
         * copy or read it before returning.
         */
        void onDownloaded(File downloadedFile);
        void onFinished();
    }

    private GuideAtHandApplication application;

    private AppLogger logger = new AppLogger(ContentDownloader.class.getName());
    /**
     * Set by cancelDownloads and reset to false at the start of every downloadContent call, so a
     * cancel only affects the download already running.
     */
    private boolean cancelled = false;

    /**
     * Besides setting the flag, it asks the application's registered HttpUtil to abort, so a
     * transfer in progress can stop instead of running until the next flag check.
     */
    public synchronized void cancelDownloads(){
        this.cancelled = true;
        application.getRegistrableSingleton(HttpUtil.class).abort();
    }

    public ContentDownloader(GuideAtHandApplication application)
    {
        this.application = application;
    }

    /*
     * 0: CONTENT_CATEGORY_PACKAGE - csomag
     * 1: CONTENT_CATEGORY_MUSEABLOCKS - múzeablock csomag
     * 2: CONTENT_CATEGORY_MAP - térkép
     * 3: CONTENT_CATEGORY_POIUTVONAL - poi sétautak
     * 4: CONTENT_CATEGORY_LANG - fordítás
     * 5: CONTENT_CATEGORY_WALK - sétautak
     * 6: CONTENT_CATEGORY_POIS - poi tartalom
     * 7: CONTENT_CATEGORY_OBJECT - múzeablock objektumok
     * 8: CONTENT_CATEGORY_MUSEABLOACK_METADATA - múzeablock metaadatok
     * 9: CONTENT_CATEGORY_EVENTS - rendezvények
     * 10: CONTENT_CATEGORY_ACTIONS - aktuális intézmények
     */

    private boolean isPoiEntry(String s)
    {
        // Entries are '#'-separated and the third field carries the category prefix; a third field
        // starting with "6_" marks POI content, for example "a#b#6_12" matches and "a#b#2_3" does
        // not. The entry needs at least three fields.
        return (s.split("#")[2].startsWith("6_"));
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test.
     */
    private static boolean isInsideDirectory(String baseDir, String path)
    {
        try
        {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so a sibling sharing a prefix does not pass: with base
            // "/data/maps", "/data/maps/x" is inside but "/data/maps2/x" is not.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be canonicalized counts as outside, so callers reject it.
            return false;
        }
    }

    @Override
    public void clear() {}

    /**
     * Returns true only when the file was downloaded, placed and its version stored; any cancel,
     * bad path or exception returns false and leaves the stored versions unchanged. walkId is used
     * only for category 5, and poiPackageId only for category 6, where a negative id stores the
     * version in PersistentStore and a non-negative one stores it in the content package store.
     */
    public boolean downloadContent(String url, int contentCategory, String languageCode, String walkId, int poiPackageId,
                     HttpUtil.ProgressListener progressListener, DownloadListener downloadedListener) {
        cancelled = false;
        HttpUtil httpUtil = application.getRegistrableSingleton(HttpUtil.class);
        PersistentStore store = application.getRegistrableSingleton(PersistentStore.class);
        String targetDirectory;
        // For most categories the URL is fetched as given; category 0 replaces it with the part
        // after '@'.
        String realUrl = url;

        // Maps go to a "maps" folder under the content directory; categories without their own
        // branch use the content directory itself.
        if (contentCategory == 2) // térkép
        {
            targetDirectory = AppSettings.getContentDir() + "maps";
            new File(targetDirectory).mkdirs();
        }
        else if (contentCategory == 0) // csomag
        {
            // Package URLs have the form "<directory>@<real url>": the part before '@' names a
            // folder under mapsDir and the part after it is what gets downloaded.
            String[] parts = url.split("@");
            targetDirectory = AppSettings.mapsDir + "/" + parts[0];
            // Rejects directory names that resolve outside mapsDir, for example "../x".
            if (!isInsideDirectory(AppSettings.mapsDir, targetDirectory))
            {
                Log.w("ContentDownloader", "Invalid package directory: " + parts[0]);
                return false;
            }
            new File(targetDirectory).mkdirs();
            realUrl = parts[1];
        }
        else if (contentCategory == 5) // sétautak
        {
            // The walk id becomes a folder name, so it is checked like the package folder to keep
            // it inside walksDir.
            targetDirectory = AppSettings.walksDir + "/" + walkId;
            if (!isInsideDirectory(AppSettings.walksDir, targetDirectory))
            {
                Log.w("ContentDownloader", "Invalid walk directory: " + walkId);
                return false;
            }

            // create lock file
            new File(targetDirectory).mkdirs();
            // The lock file is named after the current set id; if it cannot be created the error
            // is only printed and the download still goes ahead.
            File lock_file = new File(targetDirectory + "/lock_" + AppSettings.setId);
            try
            {
                lock_file.createNewFile();
            }
            catch(Exception e){e.printStackTrace();}
            // endof create lock file
        }
        else if (contentCategory == 8) // extrák
        {
            targetDirectory = AppSettings.getContentDir();
            new File(targetDirectory).mkdirs();
        }
        else
        {
            targetDirectory = AppSettings.getContentDir();
        }

        // A random UUID name keeps concurrent or repeated downloads from writing over each other's
        // temp files.
        File tempFile = new File(application.getSettings().tempDir+"/"+UUID.randomUUID().toString());

        try
        {
            // Checking before and after the transfer lets a cancel skip both the network call and
            // the unpacking; the finally block still removes any temp file.
            if (cancelled) return false;
            httpUtil.download(realUrl, tempFile, progressListener);
            if (downloadedListener != null)
                downloadedListener.onDownloaded(tempFile);
            if (cancelled) return false;

            // Zip archives are extracted into the target directory; any other file is copied there
            // under the last path segment of the URL.
            if (realUrl.endsWith("zip"))
                ZipUtil.unzip(tempFile, targetDirectory, null, true);
            else
            {
                // Only the text after the last '/' is used, so the name itself contains no
                // separator, but a name such as ".." would still resolve upward, which the check
                // below rejects.
                String filePath = realUrl.substring(realUrl.lastIndexOf('/')+1); // csak a fájlnév
                if (!isInsideDirectory(targetDirectory, targetDirectory+"/"+filePath))
                {
                    Log.w("ContentDownloader", "Invalid file name: " + filePath);
                    return false;
                }
                FileUtil.copyFile(tempFile.getAbsolutePath(), targetDirectory+"/"+filePath);

                // base map import
                if(filePath.endsWith("db"))
                {
                    MapManager mapManager = application.getRegistrableSingleton(MapManager.class);
                    mapManager.importBaseMap(targetDirectory+"/"+filePath);
                }
            }

            if (downloadedListener != null)
                downloadedListener.onFinished();
        }
        catch (Exception ex)
        {
            logger.error("Cannot download/unzip "+realUrl, ex);
            return false;
        }
        finally {
            // Runs on every path, including the early returns and the catch, so the temp file
            // never outlives the call.
            if (tempFile.exists())
            {
                try {
                    tempFile.delete();
                }
                catch(Exception ex)   {
                    logger.error("Cannot delete "+tempFile.getAbsolutePath(), ex);
                }
            }
        }

        int extensionIndex = realUrl.lastIndexOf(".");
        int afterSlashIndex = realUrl.lastIndexOf("/");
        // The version is the file name without its extension, for example "a/b/42.zip" gives "42";
        // it is only used once the content has been stored.
        String newVersion = realUrl.substring(afterSlashIndex + 1, extensionIndex);
        // Update version
        if (AppSettings.isGlobal)
        {
            if (contentCategory == 1
                    || contentCategory == 8
                    || contentCategory == 9
                    || contentCategory == 10
                    || contentCategory == 13)
            {
                // tartalom csomag verziója
                store.put("current_version_" + contentCategory, newVersion);
            }
            if (contentCategory == 2 || contentCategory == 12)
            {
                // térkép verziója
                store.put("current_version_"+contentCategory+"_"+AppSettings.setId,newVersion);
            }
            if (contentCategory == 4)
            {
                // nyelvi fájlok verziója
                store.put("current_version_"+contentCategory+"_"+languageCode,newVersion);
            }
            // Category 6 is stored here only for a negative poiPackageId; a package download
            // instead updates its ContentPackageStore entry below.
            if ((contentCategory == 3) || ((contentCategory == 6) && (poiPackageId< 0))
                    || (contentCategory == 7)
                    || (contentCategory == 11))
            {
                // poi tartalom verziója
                store.put("current_version_"+contentCategory+"_"+languageCode+"_"+AppSettings.setId,newVersion);
            }
            if (contentCategory == 5)
            {
                // sétautak verziója
                store.put("current_version_"+contentCategory+"_"+languageCode+"_"+walkId,newVersion);
            }
        }
        else
        {
            // Same categories as the global branch, with keys that leave out the set id.
            if (contentCategory == 1
                    || contentCategory == 8
                    || contentCategory == 9
                    || contentCategory == 10
                    || contentCategory == 13)
            {
                // tartalom csomag verziója
                store.put("current_version_" + contentCategory, newVersion);
            }
            if (contentCategory == 2 || contentCategory == 12)
            {
                // térkép verziója
                store.put("current_version_"+contentCategory, newVersion);
            }
            if (contentCategory == 4)
            {
                // nyelvi fájlok verziója
                store.put("current_version_"+contentCategory+"_"+languageCode,newVersion);
            }
            if ((contentCategory == 3) || ((contentCategory == 6) && (poiPackageId< 0))
                    || (contentCategory == 7)
                    || (contentCategory == 11))
            {
                // poi tartalom verziója
                store.put("current_version_"+contentCategory+"_"+languageCode,newVersion);
            }
            if (contentCategory == 5)
            {
                // sétautak verziója
                store.put("current_version_"+contentCategory+"_"+languageCode+"_"+walkId,newVersion);
            }
        }
        // After any POI content download the POI data is reloaded even when the package store
        // update fails, because both steps share one try block whose exception is only printed.
        if (contentCategory == 6)  {
            try {
                PoiManager poiManager = application.getRegistrableSingleton(PoiManager.class);
                if (poiPackageId >= 0)
                {
                    ContentPackageStore ctpstore = new ContentPackageStore(application, languageCode);
                    ctpstore.updatePackageString(poiPackageId, newVersion);
                    ctpstore.savePackages();
                }
                poiManager.loadAllPois();
                poiManager.loadPoiFiles();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        logger.info("categroy: "+ contentCategory + " version: "+ newVersion);
        return true;
    }

    /**
     * Fills the caller's map in place with the locally stored versions, each under a plain key
     * such as "current_version_3" whatever suffix it is stored with, adds fixed device fields,
     * posts the form and parses the reply. A first reply number above 100 throws
     * InvalidVersionException.
     */
    public DownloadResult requestContent(Map<String, String> parameters) throws InvalidVersionException {
        HttpUtil httpUtil = application.getRegistrableSingleton(HttpUtil.class);
        PersistentStore store = application.getRegistrableSingleton(PersistentStore.class);

        // Category 1 is stored without language or set, so it is sent in both modes.
        if (store.contains("current_version_1"))
            parameters.put("current_version_1",(String) store.get("current_version_1"));

            ///////////////////////////////////////////////////////////
            // map
            if (AppSettings.isGlobal)
            {
                // Reads the same set-specific keys downloadContent writes in global mode; for
                // example "current_version_2_<set>" is sent as "current_version_2".
                if (store.contains("current_version_2_"+AppSettings.setId))
                    parameters.put("current_version_2",(String) store.get("current_version_2_"+AppSettings.setId));
                if (store.contains("current_version_12_"+AppSettings.setId))
                    parameters.put("current_version_12",(String) store.get("current_version_12_"+AppSettings.setId));
                ////////////////////////////////////////////////////////////////////////
                // key, poi package: current_version_<integer>_<lang code>_<set>
                if (parameters.containsKey("lang") ) {
                    // POI utvonal
                    if (store.contains("current_version_3_" + parameters.get("lang")+"_"+AppSettings.setId))
                        parameters.put("current_version_3", (String) store.get("current_version_3_" + parameters.get("lang")+"_"+AppSettings.setId));
                    // lang
                    if (store.contains("current_version_4_" + parameters.get("lang")))
                        parameters.put("current_version_4", (String) store.get("current_version_4_" + parameters.get("lang")));
                    // tartalomcsomagok nélkül
                    if (store.contains("current_version_6_" + parameters.get("lang")+"_"+AppSettings.setId))
                        parameters.put("current_version_6", (String) store.get("current_version_6_" + parameters.get("lang")+"_"+AppSettings.setId));
                    // objektumok
                    if (store.contains("current_version_7_" + parameters.get("lang")+"_"+AppSettings.setId))
                        parameters.put("current_version_7", (String) store.get("current_version_7_" + parameters.get("lang")+"_"+AppSettings.setId));
                    if (store.contains("current_version_11_" + parameters.get("lang")+"_"+AppSettings.setId))
                        parameters.put("current_version_11", (String) store.get("current_version_11_" + parameters.get("lang")+"_"+AppSettings.setId));
                }
            }
            else        // nincsenek a verziók set-hez kötve
            {
                if (store.contains("current_version_2"))
                    parameters.put("current_version_2",(String) store.get("current_version_2"));
                if (store.contains("current_version_12"))
                    parameters.put("current_version_12",(String) store.get("current_version_12"));
                ////////////////////////////////////////////////////////////////////////
                // key, poi package: current_version_<integer>_<lang code>
                if (parameters.containsKey("lang") ) {
                    // POI utvonal
                    if (store.contains("current_version_3_" + parameters.get("lang")))
                        parameters.put("current_version_3", (String) store.get("current_version_3_" + parameters.get("lang")));
                    // lang
                    if (store.contains("current_version_4_" + parameters.get("lang")))
                        parameters.put("current_version_4", (String) store.get("current_version_4_" + parameters.get("lang")));
                    // tartalomcsomagok nélkül
                    if (store.contains("current_version_6_" + parameters.get("lang")))
                        parameters.put("current_version_6", (String) store.get("current_version_6_" + parameters.get("lang")));
                    // objektumok
                    if (store.contains("current_version_7_" + parameters.get("lang")))
                        parameters.put("current_version_7", (String) store.get("current_version_7_" + parameters.get("lang")));
                    if (store.contains("current_version_11_" + parameters.get("lang")))
                        parameters.put("current_version_11", (String) store.get("current_version_11_" + parameters.get("lang")));
                }
            }


            /////////////////////////////////////////////////////////////////////////
            // static poi package kigyűjtése és lekérés
             if (parameters.containsKey("lang"))
             {
                 // Every registered content package is sent as "cp<id>" with its version, for
                 // example id 7 becomes "cp7".
                 SparseArray<ContentPackage> packages = application.getRegistrableSingleton(PoiManager.class).getContentPackages();
                 for (int i = 0 ; i < packages.size(); i++)
                 {
                     ContentPackage contentPackage = packages.valueAt(i);
                     if (contentPackage.isRegistered())
                         parameters.put("cp"+contentPackage.getId(), contentPackage.getVersion());
                 }
             }

            // walk key, current_version_<integer>_<lang code>_<walk id> pl.: current_version_5_hu_10
            if (parameters.containsKey("lang") && parameters.containsKey("walk_id") )
            {
                if (store.contains("current_version_5_"+parameters.get("lang")+"_"+parameters.get("walk_id")))
                    parameters.put("current_version_5", (String) store.get("current_version_5_"+parameters.get("lang")+"_"+parameters.get("walk_id")));
            }

            // These categories are stored without language or set, so they are looked up by the
            // plain key; a later put replaces any value already in the map under the same name.
            if (store.contains("current_version_8"))
                parameters.put("current_version_8", (String) store.get("current_version_8"));
            if (store.contains("current_version_9"))
                parameters.put("current_version_9", (String) store.get("current_version_9"));
            if (store.contains("current_version_10"))
                parameters.put("current_version_10", (String) store.get("current_version_10"));
            if (store.contains("current_version_12"))
                parameters.put("current_version_12", (String) store.get("current_version_12"));
            if (store.contains("current_version_13"))
                parameters.put("current_version_13", (String) store.get("current_version_13"));

            //////////////////////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////

            if (!parameters.containsKey("set"))
                parameters.put("set", AppSettings.setId);

            parameters.put("content", "encoded");
            parameters.put("device", "android");
            parameters.put("include_version", "1");
            parameters.put("screen_width", Integer.toString(AppSettings.screenWidth));
            parameters.put("screen_height",Integer.toString(AppSettings.screenHeight));

            Log.i("PARAMS", parameters.toString());

            String content = httpUtil.postFormData(application.getSettings().updateUrl,parameters);
            Log.i("CONTENT",content);

            // An empty reply yields a result with no lines and android version 0.
            if ("".equals(content)) return new DownloadResult(new String[0], null);
            else
            {
                // The reply is one HTML-style text whose lines are separated by "<br/>"; each
                // piece is trimmed before any prefix check.
                String[] lines = content.split("<br/>");
                for (int i = 0; i < lines.length; i++) lines[i] = lines[i].trim();

                // GUIDE_AT_HAND_ANDROID
                if (lines[0].startsWith("GUIDE@HAND"))
                {
                    // Drops the leading header line so the next checks see the following line at
                    // index 0.
                    String[] newList = new String[lines.length - 1];
                    for (int i = 0; i < newList.length; i++)
                        newList[i] = lines[i + 1];
                    lines = newList;
                }
                // endof GUIDE_AT_HAND_ANDROID

                // android version check
                String androidVersion = null;
                if (lines[0].startsWith("ANDROID"))
                {
                    // Keeps only the digits of the ANDROID line, for example "ANDROID v12" gives
                    // "12", then drops that line.
                    androidVersion = lines[0].replaceAll("[^0-9]", "");
                    String[] newList = new String[lines.length - 1];
                    for (int i = 0; i < newList.length; i++)
                        newList[i] = lines[i + 1];
                    lines = newList;
                }
                // endof android version check

                // Version check.
                if (lines.length > 0)
                {
                    // The first remaining line is the reply version; if it does not parse, version
                    // stays 0 and no exception is thrown.
                    int version = 0;
                    String parse = "";
                    try {
                        parse = lines[0].trim();
                        version = Integer.parseInt(parse);
                    }
                    catch (Exception e){
                        Log.e("parseInt","Cannot parse version! -> '"+ parse+ "'");
                    }
                    if (version > 100)
                        throw new InvalidVersionException();
                }
                // endof version check.

                if (lines.length == 0) lines = new String[1];

                // poi package?
                int nsize = 0;
                if (parameters.containsKey("content_package"))
                {
                    // With "content_package" set, POI entries are compacted forward in place from
                    // index 1, keeping index 0 for the version line; for example [v, a#b#6_x,
                    // c#d#2_y] leaves nsize 2.
                    nsize = 1;
                    for (int i = 1; i < lines.length; i++)
                    {
                        if (isPoiEntry(lines[i]))
                        {
                            lines[nsize ++] = lines[i];
                        }
                    }
                }
                else
                    nsize = lines.length;
                // endof poi package

                String[] newList = new String[nsize-1];
                // Copies everything after the version line, so in the example above the result is
                // [a#b#6_x].
                for (int i = 0; i < newList.length; i++)
                    newList[i] = lines[i + 1];
                return new DownloadResult(newList, androidVersion);
            }
    }
}
