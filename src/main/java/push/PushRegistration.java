/*
 * Registers the device for Firebase Cloud Messaging push. If Play services are present and no
 * token is stored for the current app version, register fetches a token. It stores the token with
 * that version code, then posts it to a registration endpoint from a background thread.
 * subscribeToTopics runs register and then subscribes to the topic for the current set. A failed
 * post clears the stored token, so the next register fetches and sends it again.
 */
package push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.http.HttpUtil;
import app.settings.AppSettings;
import app.settings.CacheClearable;
import app.settings.PersistentStore;
import app.ui.LicenseManager;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.HashMap;
import java.util.Map;

public class PushRegistration implements CacheClearable {
	private static final String tag = "b";

	private GuideAtHandApplication application;
	private PersistentStore preferences;

	/**
	 * The store comes from the application's registered singleton and keeps gcm_regid and
	 * app_version between runs.
	 */
	public PushRegistration(GuideAtHandApplication app) {
		this.application = app;
		this.preferences = app.getRegistrableSingleton(PersistentStore.class);
	}

	/**
	 * Clearing the cache leaves the stored token and version untouched.
	 */
	@Override
	public void clear() {
	}

	/**
	 * Any result other than SUCCESS returns false; the log includes the numeric code only when the
	 * error is user-recoverable.
	 */
	private boolean isPlayServicesAvailable() {
		int code = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(this.application);
		if (code != ConnectionResult.SUCCESS) {
			Log.i("GH", GooglePlayServicesUtilLight.isUserRecoverableError(code) ? ("GCM: error " + code)
					: ("GCM: This device is not supported."));
			return false;
		}
		return true;
	}

	/**
	 * Produces the string compared with the stored app_version; if the package lookup throws, it
	 * returns an empty string.
	 */
	private String getAppVersionCode() {
		try {
			PackageInfo packageInfo = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
			return Integer.toString(packageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the stored token only when it is non-empty and was saved under the current version
	 * code; otherwise it logs why and returns empty. For example, a token saved at version 12 with
	 * the app now at 13 returns empty, so register fetches a new one.
	 */
	private String getStoredRegistrationId() {
		String message = "GCM: Registration not found.";

		String registrationId = preferences.getString("gcm_regid");
		if (!"".equals(registrationId)) {
			String storedAppVersion = preferences.getString("app_version");
			if (getAppVersionCode().equals(storedAppVersion))
				return registrationId;

			message = "GCM: App version changed.";
		}

		Log.i("SampleTool", message);
		return "";
	}

	public void register() {
		if (!isPlayServicesAvailable())
			return;

		String registrationId = getStoredRegistrationId();
		// A token stored for this version skips the fetch, and nothing is sent to the server
		// again.
		if ((registrationId == null) || ("".equals(registrationId))) {
			try {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// On failure nothing is stored, so the next register call tries the fetch
						// again.
						if (!task.isSuccessful())
						{
							Log.w(tag, "Fetching FCM registration token failed", task.getException());
							return;
						}

						final String token = task.getResult();
						preferences.put("gcm_regid", token);
						// Pairing the token with the version code means a later version change
						// makes getStoredRegistrationId reject it.
						preferences.put("app_version", getAppVersionCode());
						Log.i(tag, "FCM: regid received");

						// The server is sent the token only after it has been stored locally.
						// The send is network I/O, which can't run on the main thread where this listener runs.
						new Thread(new Runnable() {
							@Override
							public void run() {
								sendRegistrationId(application, token);
							}
						}).start();
					}
				});
			}
			catch (Exception e) {
			}
		}
	}

	public void subscribeToTopics() {
		try {
			// register's token fetch is asynchronous, and the topic subscription does not wait for
			// it.
			register();
			// The name used is "destination_" followed by AppSettings.setId; the outcome is only
			// logged.
			FirebaseMessaging.getInstance().subscribeToTopic("destination_" + AppSettings.setId).addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					String msg = "FCM topic subscription succeeded";
					if (!task.isSuccessful()) {
						msg = "FCM topic subscription failed";
					}
					Log.d(tag, msg);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Posts the set id, device id, token, language and fixed developer and deviceType values as
	 * form data.
	 */
	public void sendRegistrationId( Context context, String regid) {
		try {
			HttpUtil http = new HttpUtil(context);
			PersistentStore store = new PersistentStore(context);
			Map<String, String> params = new HashMap<>();
			params.put("set", AppSettings.setId);

			LicenseManager licenseManager = new LicenseManager(context);
			params.put("deviceId", licenseManager.getPhoneId());
			params.put("deviceToken", regid);
			// The language is default_language2 when that key is stored, otherwise "en".
			params.put("language", store.contains("default_language2") ? (String)store.get("default_language2") : "en");
			params.put("developer", "0");
			params.put("deviceType", "1");

			http.postFormData("https://apn.example/register_for_apn.php", params);
			Log.i(PushRegistration.class.toString(), "sendreg devId: " + licenseManager.getPhoneId());
		} catch (Exception e) {
			// Failures are logged and the stored id is cleared, so the next register() sends it again.
			Log.e(PushRegistration.class.getName(), "Cannot send regid!", e);
			preferences.put("gcm_regid", "");
		}
	}
}
