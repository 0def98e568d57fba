/*
 * Handles activation codes that are typed in or passed as the code extra. A code that PoiManager
 * already knows is cached in the persistent store and opens its point of interest. Any other code
 * is posted with the phone id to the server, and every walk id in the reply is downloaded as a
 * license file before a result dialog appears. The cancel and OK handlers also recognize fixed
 * codes that toggle stored settings instead. Network work runs on a background thread and reports
 * back through handler.
 */
package hu.miraria.guideathand;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.settings.PersistentStore;

import app.ui.AppLogger;
import app.ui.DialogUtil;
import app.ui.KioskModePrefs;
import app.ui.LicenseManager;

public class UnlockActivity extends GAHActivity
{
	private AppLogger 			logger  = new AppLogger(UnlockActivity.class.getName());
	/**
	 * Created along with the activity, so runnables posted from the download thread run on the
	 * thread that built it.
	 */
	private Handler             handler = new Handler();

	/**
	 * Writes the code into the input field first, so a code arriving from the intent is visible to
	 * the user.
	 */
	private void unlockWithCode(String code)
	{
		EditText ut = (EditText )findViewById(R.id.unlock_code);
		ut.setText(code);

		final String unlock_code = code;

		final PoiManager	   pm 			 = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(PoiManager.class);
		final LocalizedStrings strs 		 = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(LocalizedStrings.class);
		final HttpUtil		   http_util	 = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(HttpUtil.class);
		final LicenseManager   license_mngr  = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(LicenseManager.class);

		// Known codes need no network: the code is added to the unlock_codes map, the map is
		// saved, and PoiManager's cache is cleared.
		if (pm.hasUnlockCode(code)) {
			// cache it
			PersistentStore store = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			HashMap<String, Boolean> codes = (HashMap<String, Boolean>)store.getOrDefault("unlock_codes", new HashMap<String, Boolean>());
			codes.put(code, true);
			store.put("unlock_codes", codes);
			pm.clearCache();

			final int poiId = pm.getPoiIdForUnlockCode(code);

			Log.i("unlock", code + " - " + poiId);

			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(strs.get("ValidKeyTitle"))
				.setPositiveButton(strs.get("OK"), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						finish();

						try
						{
							// For poiId 0 nothing is opened after the dialog closes.
							if (poiId == 0)
								return;

							GuideAtHandApplication app  = (GuideAtHandApplication)getApplication();
				            PoiManager             pm   = app.getRegistrableSingleton(PoiManager.class);

				            // Both load calls run before the lookup so getExtraPoiById works on
				            // freshly loaded data.
				            pm.loadAllPois();
				            pm.loadPoiFiles();
				            ExtraPOI				poi	= pm.getExtraPoiById(poiId);

			                POIViewActivity.openPoiDetails(poi, UnlockActivity.this, null, poi.hasPanorama());

			                // The opened POI is also added to favorites.
			                pm.addFavorite(poi);
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				}).show();

		} else {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(strs.get("Unlock"));
		    pd.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						java.util.Map<String, String> post_data = new HashMap<String, String>();
						post_data.put("phone_id",   license_mngr.getPhoneId());
						post_data.put("unlock_code", unlock_code);

						final String response = http_util.postFormData("https://content.walkapp.example/unlock.php", post_data);

						// An empty response means the code was rejected (no walk to download); the
						// dialog below reports that.
						String[] walk_ids = response.length() == 0 ? new String[0] : response.split(",");

						// The reply is a comma-separated list of walk ids, e.g. 12,15 downloads
						// license_12.gh and license_15.gh to paths resolved by AppSettings.
						for (String walk_id: walk_ids) {
							String dwn_url = "https://content.walkapp.example/get.php?phone_id=" + license_mngr.getPhoneId() + "&walk_id=" + walk_id;
							String name    = "license_" + walk_id + ".gh";
							// Skips ids that would add a path component: for an id like a/b the
							// file name's last segment differs from the whole name, so that id is
							// not downloaded.
							if (!name.equals(new File(name).getName()))
								continue;
							File   file    = new File(AppSettings.resolveFile(name));
							http_util.download(dwn_url, file, null);
						}

						// hide progress
						handler.post(new Runnable() { public void run() {
							// Dialogs appear on the handler's thread only after every download has
							// returned.
							pd.dismiss();

							// show whether the license was accepted
							if (response.length() == 0)
								new AlertDialog.Builder(UnlockActivity.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(strs.get("InvalidKeyTitle"))
									.setPositiveButton(strs.get("OK"), null)
									.show();
							else
								new AlertDialog.Builder(UnlockActivity.this)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setMessage(strs.get("ValidKeyTitle"))
										.setPositiveButton(strs.get("OK"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										})
										.show();
						}});							
					} catch (Exception e) {
						// A failure in the post or in any download ends with the same error
						// dialog; licenses downloaded before the failure stay on disk.
						e.printStackTrace();
						// show error dialog
						handler.post(new Runnable() { public void run() {
							pd.dismiss();
                            new AlertDialog.Builder(UnlockActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage("Error downloading content! Please try again later!")
                                    .setPositiveButton(strs.get("OK"), null)
                                    .show();
						}});
					}
				}
			}).start();
		}
	}

	@Override
	protected void onCreatedDeferred()
	{
		setContentView(R.layout.unlock);

		final GuideAtHandApplication app   = (GuideAtHandApplication)getApplication();
		LocalizedStrings 	   strs  = app.getRegistrableSingleton(LocalizedStrings.class);
		final PersistentStore  store = app.getRegistrableSingleton(PersistentStore.class);

		((Button  )findViewById(R.id.unlock_ok))	   .setText(strs.get("Unlock"));
		((Button  )findViewById(R.id.unlock_cancel))   .setText(strs.get("Cancel"));
		((TextView)findViewById(R.id.unlock_title))    .setText(strs.get("ActivationCode"));

		// The cancel button also checks the typed text against fixed codes: 8888 adds or removes
		// gps_sim_enabled, 7777 resets the application's registrable singletons, and 666666 flips
		// kiosk mode.
		findViewById(R.id.unlock_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// finish only schedules the close, so the input field is still readable below.
				finish();

				String code = ((EditText)findViewById(R.id.unlock_code)).getText().toString();

				Log.i("unlock", "code: " + code);

				if ("8888".equals(code)) {
					if (store.contains("gps_sim_enabled")) {
						store.remove("gps_sim_enabled");
					}
					else {
						store.put("gps_sim_enabled", true);
					}
				}

				if ("7777".equals(code)) {
					app.resetRegistrableSingletons();
				}

                if ("666666".equals(code)) {
                    new AlertDialog.Builder(UnlockActivity.this)
                            .setMessage("kiosk mode")
                            .setPositiveButton("OK", null).show();
                    final boolean kioskModeEnabled = KioskModePrefs.isKioskModeEnabled(UnlockActivity.this);
                    KioskModePrefs.setKioskModeEnabled(UnlockActivity.this, !kioskModeEnabled);
                }
			}
		});

		findViewById(R.id.unlock_ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					String code = ((EditText)findViewById(R.id.unlock_code)).getText().toString();

					Map<String, String> config_fields = GuideAtHandApplication.getInstance().getSettings().values;

					// 3705 is handled here only when the settings contain ketosz_enabled;
					// otherwise it goes to unlockWithCode like any other code.
					if ("3705".equals(code) && config_fields.containsKey("ketosz_enabled"))
					{
						PersistentStore store = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(PersistentStore.class);
						LocalizedStrings strs = (GuideAtHandApplication.getInstance()).getRegistrableSingleton(LocalizedStrings.class);

						HashMap<String, String> watermelonInit = (HashMap<String, String>)store.getOrDefault("wvInitMap", new HashMap<String, String>());

						boolean ketoszModeEnabled = false;
						// The flag is stored as a string; a missing or unparsable value counts as
						// off, so the toggle below then turns it on.
						try {
							ketoszModeEnabled =
								(watermelonInit.containsKey("ketoszModeEnabled") && Integer.parseInt(watermelonInit.get("ketoszModeEnabled")) == 1);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (ketoszModeEnabled) {
							Log.i("ketosz", "KetoszModeDisabled");
							DialogUtil.showMessage(UnlockActivity.this, strs.get("KetoszModeDisabled"));
							watermelonInit.put("ketoszModeEnabled", "0");
						}
						else {
							Log.i("ketosz", "KetoszModeEnabled");
							DialogUtil.showMessage(UnlockActivity.this, strs.get("KetoszModeEnabled"));
							watermelonInit.put("ketoszModeEnabled", "1");
						}

						// The whole map is written back so the toggled flag is stored.
						store.put("wvInitMap", watermelonInit);
					} else {
						unlockWithCode(code);
					}

				} catch (Exception e) {
					logger.error("Error in unlock!", e);
				}
			}
		});

		// A code passed as an extra unlocks at once; without one, set id 150 shows an activation
		// prompt.
		Intent i = getIntent();
		if (i.hasExtra("code")) {
			unlockWithCode(i.getStringExtra("code"));
		} else {
			if ("150".equals(AppSettings.setId)) {
				new AlertDialog.Builder(this)
					.setMessage(strs.get("ActivationCodeAlertMessage"))
					.setPositiveButton(strs.get("OK"), null)
					.create().show();
			}
		}
	}
}
