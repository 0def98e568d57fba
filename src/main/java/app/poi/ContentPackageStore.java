package app.poi;

import android.util.SparseArray;

import app.settings.AppSettings;
import app.settings.PersistentStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ContentPackage;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;

import java.util.ArrayList;
import java.util.List;

/**
 * preserves content package status (registered/unregistered) in persistent storage
 * across sessions.
 */
public class ContentPackageStore {
    /** the persistent store */
    private PersistentStore store;

    /** the POI manager, intermediate storage for current content pack status */
    private PoiManager poiManager;

    /** where they are stored persistently */
    private String cacheKey;

    public ContentPackageStore(final GuideAtHandApplication app, final String moduleName) {
        store      = app.getRegistrableSingleton(PersistentStore.class);
        poiManager = app.getRegistrableSingleton(PoiManager.class);
        cacheKey   = "contentPackages_" + moduleName;
        if(AppSettings.isGlobal){
            cacheKey += "_" + AppSettings.setId;
        }
    }

    /**
     * loads the contents from the persistent store
     * @return content
     */
    public List<ContentPackagePersistent> loadPersistedPackages(){
        if(store.contains(cacheKey)){
            return (List<ContentPackagePersistent>) store.get(cacheKey);
        }
        return new ArrayList<>();
    }

    /**
     * retrieves the list from the POI manager and saves it into persistent storage
     */
    public void savePackages() {
        final SparseArray<ContentPackage> contentPackages = poiManager.getContentPackages();
        final ArrayList<ContentPackagePersistent> toSave = new ArrayList<>();
        for(int i = 0; i < contentPackages.size(); i++){
            final ContentPackage pold = contentPackages.valueAt(i);
            if(pold.isRegistered()){
                final ContentPackagePersistent pnew = new ContentPackagePersistent(pold.getId(), pold.getVersion());
                toSave.add(pnew);
            }
        }

        store.put(cacheKey, toSave);
    }

    public void updatePackageString(int packageId, String s){
    	SparseArray<ContentPackage> contentPackages = poiManager.getContentPackages();
    	for(int i = 0; i < contentPackages.size(); i++){
            final ContentPackage pold = contentPackages.valueAt(i);
            if (pold.getId() == packageId) {
            	pold.setVersion(s);
            }
    	}
    }

}
