/*
 * Fetches a list of content updates, checks free storage and downloads them before moving on to a
 * follow-up activity. The static startDownloadFlow asks ContentDownloader for the list. With no
 * lines it opens the next activity directly. In background mode it downloads every item on the
 * calling thread. Otherwise it starts this activity, whose onStart requests the list again, sums
 * the sizes, checks space and shows a confirm popup. Confirming runs runDownloads on a worker
 * thread that reports progress through a Handler, while runToken and cancelled let cancelDownload,
 * called from onStop, stop an older run before it opens the next activity.
 */
package hu.miraria.guideathand.download_module;

import app.maps.MapManager;
import app.http.HttpUtil;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.ui.AppLogger;
import app.ui.EmptyInitializer;
import app.ui.KioskModePrefs;
import app.ui.StringUtils;
import app.ui.UrlUtils;
import app.ui.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localization.LocalizedStrings;

public class DownloadActivity extends GAHActivity {

	/**
	 * When this is set, openNextActivity finishes that activity together with this one and resets
	 * the field to null.
	 */
	public static Activity current;

	private LocalizedStrings strings;
	/**
	 * Read from the "intentParams" extra in onStart; openNextActivity copies every entry onto the
	 * next activity's intent.
	 */
	private HashMap<String, Serializable> intentParams;
	private Class nextActivityClass;

	/**
	 * totalBytes is the sum of the size fields of the update list, set in onStart. downloadedBytes
	 * adds up progress chunks from the worker thread and is reset to 0 at the start of each run.
	 */
	private long totalBytes, downloadedBytes;
	private AppLogger logger = new AppLogger(getClass().getName());
	/**
	 * Set by cancelDownload and reset in onStart; the worker thread checks it before each item.
	 */
	private volatile boolean cancelled = false;
	// Identifies the current download thread; cleared by cancelDownload so an older thread stops.
	private volatile Object runToken;
	/**
	 * Set between onDownloaded and onFinished, so onStop can delete a file whose install was
	 * interrupted.
	 */
	private File downloadedFile;


	/**
	 * errorAction only matters in the invalid-version dialog: 1 goes back (or finishes), 2 opens
	 * nextActivity, and any other value just closes the dialog. Returns false on an invalid
	 * version shown in the foreground, on another request error when abortOnError is set, or on a
	 * failed background download. Otherwise it returns true, even when a background run is skipped
	 * for lack of space or throws.
	 */
	public static boolean startDownloadFlow(final Activity activity, final Class nextActivity, HashMap<String, String> params, final HashMap<String, Serializable> intentParams, boolean inBackground, final int errorAction, boolean abortOnError, boolean exitOnBack) {
		GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
		ContentDownloader downloader = app.getRegistrableSingleton(ContentDownloader.class);
		LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);

		// If the request fails and the flow is not aborted, processing goes on with this default
		// result.
		ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();
		try {
			result = downloader.requestContent(params);
		} catch (InvalidVersionException e) {
			// In background mode the invalid-version case shows nothing and falls through with the
			// default result.
			if (!inBackground) {
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(strings.getString("InvalidVersion"))
						.setNeutralButton(strings.getString("OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (errorAction == 1) {
									if (activity instanceof GAHActivity) {
										((GAHActivity) activity).goBack();
									} else {
										activity.finish();
									}
								}

								if (errorAction == 2) {
									Intent intent = new Intent(activity, nextActivity);

									if (intentParams != null) {
										Set<Map.Entry<String, Serializable>> entrySet = intentParams.entrySet();
										for (Map.Entry<String, Serializable> entry : entrySet) {
											intent.putExtra(entry.getKey(), entry.getValue());
										}
									}
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(intent);
								}
							}
						}).show();
				// The dialog is non-blocking, so the caller gets false at once and the button
				// decides what happens next.
				return false;
			}
		} catch (Exception e) {
			Log.e(DownloadActivity.class.getName(), "Cannot download update list!", e);

			if (abortOnError) {
				return false;
			}
		}

		// Each line has the form "name#size#id", and only the size and id fields are parsed later.
		if (result.lines.length > 0) {

			if (intentParams != null && intentParams.containsKey("tour")) {
				Tour tour = (Tour) intentParams.get("tour");
				if (tour.getPreferedMap() != null) {
					// The preferred map must have at least three '#' parts, and the third must be
					// a byte count. For example, "m#x#500" becomes "m@<encoded x>#500#0". That
					// line later parses as size 500, category 0 and package id -1.
					String[] mapSplit = tour.getPreferedMap().split("#");
					if (mapSplit.length >= 3) {
						String[] newTemp = new String[result.lines.length + 1];
						int index = 0;
						for (int i = 0; i < result.lines.length; i++) {
							newTemp[i] = result.lines[i];
							index++;
						}

						newTemp[index] = mapSplit[0] + "@" + UrlUtils.encodeSegment(mapSplit[1]) + "#" + mapSplit[2] + "#0";
						result.lines = newTemp;
					}
				}
			}

			// In the foreground only the line count is used here. DownloadActivity.onStart
			// requests the list again and appends the preferred map itself.
			if (!inBackground) {
				GuideAtHandApplication.getInstance().loadConfig();
				Intent intent = new Intent(activity, DownloadActivity.class);
				intent.putExtra("nextActivity", nextActivity);
				intent.putExtra("params", params);
				intent.putExtra("intentParams", intentParams);
				intent.putExtra("exitOnBack", exitOnBack);
				activity.startActivity(intent);

			} else {
				Log.i("DownloadActivity", "Download content in background!");
				try {
					// For example, "a#300#2" and "b#200#6_7" give a total of 500 bytes.
					long totalSize = 0;
					List<String[]> downloads = new ArrayList<String[]>();
					for (String item : result.lines) {
						String[] splitted = item.split("#");
						downloads.add(splitted);
						totalSize += Long.parseLong(splitted[1]);
					}

					// finishOnFail is false here, so on too little space the dialog's button only
					// closes it, and nothing is downloaded.
					boolean skip = !hasEnoughStorage(activity, totalSize, false);
					if (!skip) {
						// The downloads run one after another on the caller's thread. The first
						// failure returns false and skips any later items and the next activity.
						for (String[] update : downloads) {
							String updateName = update[0].trim();
							int[] ids = parseUpdateId(update[2].trim());
							int contentCategory = ids[0];
							int poiPackageId = ids[1];
							if (!downloader.downloadContent(updateName, contentCategory, params.get("lang"), params.get("walk_id"), poiPackageId, null, null)) {
								return false;
							}
						}
						// The map index is synced once, after all items are downloaded, so new map
						// files are picked up.
						MapManager mapManager = app.getRegistrableSingleton(MapManager.class);
						mapManager.syncMapIndex();

						Intent intent = new Intent(activity, nextActivity);
						if (intentParams != null) {
							Set<Map.Entry<String, Serializable>> entrySet = intentParams.entrySet();
							for (Map.Entry<String, Serializable> entry : entrySet) {
								intent.putExtra(entry.getKey(), entry.getValue());
							}
						}

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);

						app.clearTemp();
					}
				} catch (Exception e) {
					Log.e("DownloadActivity", "Cannot download updates in background!", e);
				}
			}

		} else {
			// An empty list means there is nothing to update, so the next activity is opened at
			// once.
			Intent intent = new Intent(activity, nextActivity);
			if (intentParams != null) {
				Set<Map.Entry<String, Serializable>> entrySet = intentParams.entrySet();
				for (Map.Entry<String, Serializable> entry : entrySet) {
					intent.putExtra(entry.getKey(), entry.getValue());
				}
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


			activity.startActivity(intent);
		}

		return true;
	}

	/**
	 * Requires free space of at least 2.2 times the download size. For example, a 1,000,000-byte
	 * download needs 2,200,000 bytes free. The failure message is fixed English text; only the
	 * button label is localized.
	 */
	private static boolean hasEnoughStorage(final Activity activity, long downloadSize, final boolean finishOnFail) {
		GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
		LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);

		float freeSpace = app.getFreeStorageSpace();
		float minRequired = downloadSize * 2.2f;

		if (freeSpace < minRequired) {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Not enough free space to install updates!" + " (required: " + formatSizeMb((long) (minRequired)) + ", free: " + formatSizeMb((long) app.getFreeStorageSpace()) + ")")
					.setPositiveButton(strings.getString("OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (finishOnFail) {
								activity.finish();
							}
						}
					}).show();

			return false;
		}

		return true;
	}

	/**
	 * Divides by 1024, then by 1000, and keeps one truncated decimal. For example, 5,242,880 bytes
	 * gives 5120, which is shown as "5.1 MB".
	 */
	private static String formatSizeMb(long size) {
		size /= 1024;
		return (size / 1000) + "." + ((size % 1000) / 100) + " MB";
	}


	/**
	 * A zero with isFirst set maps to the empty image, which blanks leading zeros. Values outside
	 * 0–9 also map to the empty image.
	 */
	private int digitDrawable(long digit, boolean isFirst) {
		if (digit == 0 && !isFirst) return R.drawable.d0;
		if (digit == 1) return R.drawable.d1;
		if (digit == 2) return R.drawable.d2;
		if (digit == 3) return R.drawable.d3;
		if (digit == 4) return R.drawable.d4;
		if (digit == 5) return R.drawable.d5;
		if (digit == 6) return R.drawable.d6;
		if (digit == 7) return R.drawable.d7;
		if (digit == 8) return R.drawable.d8;
		if (digit == 9) return R.drawable.d9;

		return R.drawable.empty;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		applyCustomColors();
	}


	/**
	 * Each call makes a new token, so a thread from an earlier run sees runToken change and stops
	 * at its next check.
	 */
	private void runDownloads(final Activity activity, final List<String[]> downloads, final HashMap<String, String> params) {
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final ContentDownloader downloader = app.getRegistrableSingleton(ContentDownloader.class);
		final Handler handler = new Handler();

		hidePopup(activity);

		final Object token = new Object();
		runToken = token;
		downloadedBytes = 0;
		new Thread(new Runnable() {
			public void run() {
				for (String[] item : downloads) {
					// Checked before each item, so a cancel takes effect at the next item
					// boundary, and the downloader is told to cancel separately.
					if (cancelled || runToken != token) return;
					String updateName = item[0].trim();
					int[] ids = parseUpdateId(item[2].trim());
					int contentCategory = ids[0];
					int poiPackageId = ids[1];

					if (!downloader.downloadContent(updateName, contentCategory, params.get("lang"), params.get("walk_id"), poiPackageId, new HttpUtil.ProgressListener() {
						public void onProgress(long progress) {
							// Progress from a stale run is dropped, so it cannot add to the new
							// run's byte count.
							if (runToken != token) return;
							downloadedBytes += progress;

							handler.post(new Runnable() {
								public void run() {
									// Show the percentage as three digit images
									long downloadPercentage = downloadedBytes * 100 / totalBytes;
									long targetNumber1 = downloadPercentage / 100;
									long targetNumber2 = (downloadPercentage / 10) % 10;
									long targetNumber3 = downloadPercentage % 10;

									ImageView numberImage = findViewById(R.id.download_digit1);
									numberImage.setImageResource(digitDrawable(targetNumber1, true));
									numberImage = findViewById(R.id.download_digit2);
									numberImage.setImageResource(digitDrawable(targetNumber2, targetNumber1 == 0));
									numberImage = findViewById(R.id.download_digit3);
									numberImage.setImageResource(digitDrawable(targetNumber3, false));
								}
							});
						}
					}, new ContentDownloader.DownloadListener() {
						// onDownloaded switches the label to installing, and onFinished switches
						// it back for the next item.
						public void onDownloaded(File file) {
							downloadedFile = file;
							handler.post(new Runnable() {
								public void run() {
									TextView textView = (TextView) findViewById(R.id.download_download_text);
									textView.setText(strings.getString("InstallingUpdate"));
								}
							});
						}

						public void onFinished() {
							downloadedFile = null;
							handler.post(new Runnable() {
								public void run() {
									TextView textView = (TextView) findViewById(R.id.download_download_text);
									textView.setText(strings.getString("DownloadInProgress"));
								}
							});
						}
					})) {
						// On failure this run ends without opening the next activity. It finishes
						// only if it is still the current run.
						if (runToken == token) finish();
						return;
					}
				}

				// In global mode the first-run flag is stored per region (set id) and language.
				if ("first_run".equals(params.get("event"))) {
					PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
					store.put(AppSettings.isGlobal ? "was_first_run_" + AppSettings.setId + "_" + params.get("lang") : "was_first_run", true);
				}

				MapManager mapManager = app.getRegistrableSingleton(MapManager.class);
				mapManager.syncMapIndex();

				// Errors while reloading POIs are only printed, so the next activity still opens.
				try {
					PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
					poiManager.clearCache();
					poiManager.loadAllPois();
					// a downloaded walk's places (its poidata) are the map's tour stops
					poiManager.loadPoiFiles();
					poiManager.loadCategories();
				} catch (Exception ee) {
					ee.printStackTrace();
				}

				// A cancel during the map sync or POI reload still stops the run here.
				if (runToken != token) return;
				openNextActivity();

			}
		}).start();
	}

	/**
	 * Reloads the config, forwards intentParams as extras with CLEAR_TOP, clears temp files and
	 * finishes this activity. It is also called from the download worker thread.
	 */
	private void openNextActivity() {
		GuideAtHandApplication.getInstance().loadConfig();

		Intent intent = new Intent(DownloadActivity.this, nextActivityClass);
		if (intentParams != null) {
			Set<Map.Entry<String, Serializable>> entrySet = intentParams.entrySet();
			for (Map.Entry<String, Serializable> entry : entrySet) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		((GuideAtHandApplication) getApplication()).clearTemp();
		finish();
		if (DownloadActivity.current != null) {
			DownloadActivity.current.finish();
			DownloadActivity.current = null;
		}
	}

	// "6_<n>" yields {6, n}; any other value yields {value, -1}
	private static int[] parseUpdateId(String str) {
		int[] result = new int[2];
		if (str.startsWith("6_")) {
			result[0] = 6;
			result[1] = Integer.parseInt(str.substring(2));
		} else {
			result[0] = Integer.parseInt(str);
			result[1] = -1;
		}

		return result;
	}


	private void hidePopup(Activity activity) {
		activity.findViewById(R.id.download_popup_container).setVisibility(View.GONE);
	}

	/**
	 * The raw types from showConfirmPopup are passed straight to runDownloads.
	 */
	private void onPopupSave(Activity activity, List downloads, HashMap params, View view) {
		this.runDownloads(activity, downloads, params);
	}

	private void onPopupCancel(View view) {
		this.goBack();
	}

	/**
	 * A zero from parseColorOrZero leaves the layout's colours unchanged, so each setting applies
	 * only when it is present.
	 */
	private void applyCustomColors() {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> colors = app.getSettings().values;

		int color = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
		if (color != 0) findViewById(R.id.download).setBackgroundColor(color);

		color = ViewUtils.parseColorOrZero(colors, "customTitleColor");
		if (color != 0) {
			((TextView) findViewById(R.id.about_developedByLabel)).setTextColor(color);
			ViewUtils.tintBackground(findViewById(R.id.about_miraria_logo), color);

			((TextView) findViewById(R.id.download_download_text)).setTextColor(color);
			((TextView) findViewById(R.id.download_size)).setTextColor(color);
			ViewUtils.tintBackground(findViewById(R.id.download_cancel_button_image), color);
			((TextView) findViewById(R.id.download_cancel_button)).setTextColor(color);
		}
	}

	/**
	 * Fills the popup texts with totalSize appended to the description. Save starts runDownloads
	 * with the given list, and Cancel calls goBack.
	 */
	private void showConfirmPopup(Activity activity, String totalSize, List downloads, HashMap params) {
		GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		((TextView) activity.findViewById(R.id.download_popup_title_text)).setText(strings.getString("3GConfirmTitle"));
		((TextView) activity.findViewById(R.id.download_popup_message)).setText(String.format("%s %s", strings.getString("3GConfirmDescription"), totalSize));
		((TextView) activity.findViewById(R.id.download_popup_save)).setText(strings.getString("Download"));
		((TextView) activity.findViewById(R.id.download_popup_cancel)).setText(strings.getString("Cancel"));
		activity.findViewById(R.id.download_popup_save).setOnClickListener(view -> onPopupSave(activity, downloads, params, view));
		activity.findViewById(R.id.download_popup_cancel).setOnClickListener(view -> onPopupCancel(view));

		View popupContainer = activity.findViewById(R.id.download_popup_container);
		popupContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing runToken makes any running worker and its pending progress callbacks stale. The
	 * downloader is asked to cancel the transfer in progress.
	 */
	public synchronized void cancelDownload() {
		cancelled = true;
		runToken = null;

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		ContentDownloader downloader = app.getRegistrableSingleton(ContentDownloader.class);
		downloader.cancelDownloads();
	}

	@Override
	public void goBack() {
		super.goBack();

		if (getIntent().getBooleanExtra("exitOnBack", false)) {
			if (KioskModePrefs.isKioskModeEnabled(this)) {
				return;
			}
			((GuideAtHandApplication) getApplication()).free();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		cancelled = false;

		EmptyInitializer.initialize(this);

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		ContentDownloader downloader = app.getRegistrableSingleton(ContentDownloader.class);

		this.strings = app.getRegistrableSingleton(LocalizedStrings.class);
		((TextView) findViewById(R.id.download_download_text)).setText(strings.getString("DownloadInProgress"));
		((TextView) findViewById(R.id.download_cancel_button)).setText(strings.getString("Cancel"));
		((TextView) findViewById(R.id.about_developedByLabel)).setText(strings.getString("DevelopedBy"));

		Intent intent = getIntent();
		boolean hideCancel = intent.getBooleanExtra("hide_cancel", false);

		if (hideCancel) {
			findViewById(R.id.download_cancel_button).setVisibility(View.GONE);
			findViewById(R.id.download_cancel_button_image).setVisibility(View.GONE);
		}

		findViewById(R.id.download_cancel_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.download_cancel_button_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		intent = getIntent();
		// These extras are the ones put by startDownloadFlow.
		nextActivityClass = (Class) intent.getExtras().get("nextActivity");
		intentParams = (HashMap) intent.getExtras().get("intentParams");

		HashMap params = (HashMap) intent.getExtras().get("params");
		
	    try {
			// On the "first_run" event a statistics form is posted. The operator code is split
			// into its first three digits as MCC and the rest as MNC, padded to 3 and 2 digits.
			// For example, "12345" gives "123" and "45", and "1234" gives "123" and "04". Without
			// an operator both stay 0, giving "000" and "00".
			if ("first_run".equals(params.get("event"))) {
				TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				int mcc = 0, mnc = 0;
				
				String networkOperator = manager.getNetworkOperator();
				if (networkOperator != null && networkOperator.length() >= 3) {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3));
				}

				HttpUtil http = app.getRegistrableSingleton(HttpUtil.class);
				Map postParams = new HashMap();
				postParams.put("type", "app");
				postParams.put("language", params.get("lang"));
				postParams.put("phoneType", Build.MODEL);
				postParams.put("osType", "Android " + Build.VERSION.RELEASE);
				postParams.put("MCC", StringUtils.padLeft(String.valueOf(mcc), 3, '0'));
				postParams.put("MNC", StringUtils.padLeft(String.valueOf(mnc), 2, '0'));
				postParams.put("objectSetId", AppSettings.setId);
				Log.i("stat_params", postParams.toString());

				http.postFormData("https://stats.example/statistics", postParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();

		final List<String[]> downloads = new ArrayList<String[]>();
		totalBytes = 0;
		try {
			result = downloader.requestContent(params);

			// A preferred map with fewer than three '#' parts is not appended.
			if (intentParams != null && intentParams.containsKey("tour")) {
				Tour tour = (Tour) intentParams.get("tour");
				if (tour.getPreferedMap() != null) {
					String[] mapSplit = tour.getPreferedMap().split("#");
					if (mapSplit.length >= 3) {
						String[] newTemp = new String[result.lines.length + 1];
						int index = 0;
						for (int i = 0; i < result.lines.length; i++) {
							newTemp[i] = result.lines[i];
							index++;
						}

						newTemp[index] = mapSplit[0] + "@" + UrlUtils.encodeSegment(mapSplit[1]) + "#" + mapSplit[2] + "#0";
						result.lines = newTemp;
					}
				}
			}

			// Sums the size fields into totalBytes. A line without a numeric second field throws,
			// which ends the activity below.
			for (String item : result.lines) {
				String[] splitted = item.split("#");
				downloads.add(splitted);
				totalBytes += Long.parseLong(splitted[1]);
			}
		} catch (Exception e) {
			logger.error("Cannot download update list!", e);
			finish();
			return;
		}

		// The same formatted size is shown on the screen and in the confirm popup.
		String totalSize = formatSizeMb(totalBytes);
		((TextView) findViewById(R.id.download_size)).setText(formatSizeMb(totalBytes));

		if (totalBytes > 0) {
			// On too little space, the dialog finishes this activity when its button is pressed,
			// and goBack runs right away.
			if (hasEnoughStorage(DownloadActivity.this, totalBytes, true)) {
				showConfirmPopup(DownloadActivity.this, totalSize, downloads, params);
			} else {
				goBack();
			}
		} else {
			// A total of 0 bytes skips the popup and opens the next activity directly.
			openNextActivity();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			cancelDownload();
			if (downloadedFile != null) {
				downloadedFile.delete();
			}
			((GuideAtHandApplication) getApplication()).clearTemp();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Cannot delete zip file!", e);
		}
	}
}
