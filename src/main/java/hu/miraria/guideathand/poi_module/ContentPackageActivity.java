/*
 * Shows the content packages as a checkbox list, lets the user choose which ones are registered,
 * and waits until the screen is destroyed to act on the choices. onStartedDeferred reloads the
 * packages from PoiManager and rebuilds the list. Each checkbox toggle sets the package's
 * registered flag and marks the screen as changed through notifyChanged. If onDestroy finds that
 * mark, it saves the packages, clears and reloads the POIs, and starts a download flow that
 * returns to MoreActivity.
 */
package hu.miraria.guideathand.poi_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.poi.ContentPackageStore;
import app.ui.HeaderButtons;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.poi_module.model.ContentPackage;
import hu.miraria.infoathand_csit.R;

import java.util.HashMap;

import localization.LocalizedStrings;

public class ContentPackageActivity extends GAHActivity {
	private GuideAtHandApplication application = GuideAtHandApplication.getInstance();
	private PoiManager packageManager = application.getRegistrableSingleton(PoiManager.class);
	private LocalizedStrings languageManager = application.getRegistrableSingleton(LocalizedStrings.class);
	
	/**
	 * Set by any checkbox toggle and cleared by every list rebuild; onDestroy reads it to decide
	 * whether to save packages and reload POIs.
	 */
	private boolean reloadNeeded;

	/**
	 * Static entry point used by the checkbox listener; it only forwards to markChanged on the
	 * given instance.
	 */
	static void notifyChanged(ContentPackageActivity contentPackageActivity) {
		contentPackageActivity.markChanged();
		
	}

	private void populateList() {
		final SparseArray<ContentPackage> packs = packageManager.getContentPackages();
		// Rebuilding from the manager's current data resets the flag, so only toggles made after
		// the latest rebuild cause the save in onDestroy.
		reloadNeeded = false;
		
		LinearLayout packageContainer = (LinearLayout)findViewById(R.id.content_package_container);
		// populateList runs on each onStartedDeferred call, so the old rows are removed first to
		// keep them from piling up.
		packageContainer.removeAllViews();
		
        // Holds the last inflated row once the loop ends; it stays null when there are no
        // packages, which skips the separator step below.
        View currentView = null;

		for(int i = 0; i < packs.size(); i++){

			final ContentPackage contentPackage = packs.valueAt(i);
			currentView = getLayoutInflater().inflate(R.layout.content_packages_list_item, null);
			packageContainer.addView(currentView);
			
			CheckBox cb = (CheckBox) currentView.findViewById(R.id.content_packages_list_checkBox);
			
			cb.setText(contentPackage.getName());
			cb.setChecked(contentPackage.isRegistered());
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				// The change mark is set first, then the registration is written into the
				// ContentPackage object taken from the array; nothing is persisted until
				// onDestroy.
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					ContentPackageActivity.notifyChanged(ContentPackageActivity.this);
					contentPackage.setRegistered(checked);
					
				}
			});
			
		}
		
		// the last item has no separator line
		if (null != currentView) currentView.findViewById(R.id.content_packages_list_item_gray_line).setVisibility(View.GONE);
	}

	private void markChanged() {
		reloadNeeded = true;
	}

	@Override
	protected void onStartedDeferred()
	{		
		super.onStartedDeferred();
		// Packages are reloaded before populateList so the checkboxes show the stored registration
		// state.
		packageManager.loadContentPackages();
		populateList();
		HeaderButtons.showBackHeader(this);
	}

    /** Called when the activity is first created.  */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_packages);
        ((TextView) findViewById(R.id.content_package_title)).setText(languageManager.getString("ContentPackageListHeader"));
        
        
    }
    
    @Override
    protected void onDestroy() {
    	// With no toggles since the last rebuild, destruction does no saving, reloading or
    	// downloading.
    	if (reloadNeeded) {
        	// Order matters: the package choice is saved first, and only then is the POI cache
        	// cleared and every POI reloaded.
        	new ContentPackageStore(application, languageManager.getLanguage()).savePackages();
            packageManager.clearCache();
            packageManager.loadAllPois();


        	// String parameters for the download flow: current language, an event tag and a
        	// content_package marker.
        	HashMap<String, String> bundle = new HashMap<String, String>();
        	bundle.put("lang", languageManager.getLanguage());
        	bundle.put("event", "second_run");
        	bundle.put("content_package", "1");
        	
        	DownloadActivity.startDownloadFlow(this, MoreActivity.class, bundle, null, false, 0, false, false);

    	}

    	// super.onDestroy runs last, after this activity has been passed as the starting context
    	// of the download flow.
    	super.onDestroy();
	}
}
