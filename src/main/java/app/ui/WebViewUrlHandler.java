/*
 * Routes URLs clicked or requested inside the app's WebViews: each app-scheme link opens a screen,
 * changes a setting, exchanges data with the page or starts a share, camera or video intent, and
 * other links fall through to browser, store or in-page loading rules. setupWebViewWithCallback
 * installs a WebViewClient that sends every navigation through shouldOverrideUrl to handleUrl, and
 * a WebChromeClient that shows JavaScript alerts and confirms as native dialogs. handleUrl tests
 * its cases top to bottom and the first match wins, so a longer prefix must be tested before a
 * shorter one it begins with. Pages keep key/value data in one map stored in PersistentStore under
 * "wvInitMap", which the set, remove, upload and init handlers read and rewrite. Results go back
 * to the page by loading "javascript:" URLs into the WebView.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import app.http.HttpUtil;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import com.jwetherell.quick_response_code.CaptureActivity;

import hu.miraria.guideathand.AboutActivity;
import hu.miraria.guideathand.AlarmsActivity;
import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.DistanceUnitActivity;
import hu.miraria.guideathand.KetoszActivity;
import hu.miraria.guideathand.MapsActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.SocialConnectionsActivity;
import hu.miraria.guideathand.StorageSettingsActivity;
import hu.miraria.guideathand.TwitterCallbackActivity;
import hu.miraria.guideathand.UnlockActivity;
import hu.miraria.guideathand.VodafoneAjanlatokActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.bidl.CollectionsActivity;
import hu.miraria.guideathand.cards.CardsWebActivity;
import hu.miraria.guideathand.download_module.ContentDownloader;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.InvalidVersionException;
import hu.miraria.guideathand.foretaste_module.ForetasteActivity;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.howto_module.HowToUseActivity;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.MomentsActivity;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.ContentPackageActivity;
import hu.miraria.guideathand.poi_module.EventCalendarActivity;
import hu.miraria.guideathand.poi_module.EventListActivity;
import hu.miraria.guideathand.poi_module.LocalStore;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.settings_module.UpdateActivity;
import hu.miraria.guideathand.tour_module.TourListActivity;
import hu.miraria.guideathand.track_module.TracksActivity;
import track.TrackManager;
import trackdata.PoiRecord;
import localization.LocalizedStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewUrlHandler {

	/**
	 * Must match the whole URL; group 1 is the video id made of letters, digits, dots, underscores
	 * and dashes, and an optional "&closeHtml=1" suffix is accepted but not captured, e.g.
	 * "...play_video?id=intro_1.mp4&closeHtml=1" gives "intro_1.mp4".
	 */
	private static Pattern videoLinkPattern = Pattern.compile("guideathand\\:\\/\\/play_video\\?id=([0-9\\.a-zA-Z_\\-]+)(&closeHtml=1)?");

	/**
	 * Package-level entry used by the WebViewClient; returning true means the WebView must not
	 * load the URL itself, false lets it load normally.
	 */
	static boolean shouldOverrideUrl(WebView webView, Activity activity, String customScheme, boolean catchUrls, WebViewCallback callback,
									 WebView viewToLoadUrls, String url) {
		return WebViewUrlHandler.handleUrl(webView, activity, customScheme, catchUrls, callback, viewToLoadUrls, url);
	}

	/**
	 * webView is the configured view that receives injected JavaScript, while viewToLoadUrls is
	 * the view that reported the navigation and is used only when catchUrls is set.
	 */
	private static boolean handleUrl(final WebView webView, final Activity activity, String customScheme, boolean catchUrls, WebViewCallback callback,
									 WebView viewToLoadUrls, String url) {
		final LocalizedStrings ls = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
		final HttpUtil httpUtil = GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);

		// A callback that claims the URL consumes it before any built-in routing runs.
		if (callback != null && callback.shouldHandle(url)) {
			return true;
		}

		if (url.startsWith("guideathand://html_back")) {
			activity.finish();
			return true;
		}

		// Tested before the "goto_web" prefix below, which would otherwise also match this URL and
		// open it internally.
		if (url.startsWith("guideathand://goto_web_external")) {
			String address = UrlQueryParser.parseQuery(url).get("page");
			try {
				// The page parameter arrives percent-encoded; if decoding fails the still-encoded
				// value is opened.
				address = URLDecoder.decode(address, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(address));
			activity.startActivity(i);
			return true;
		}

		if (url.startsWith("guideathand://goto_web")) {
			try {
				int m = url.indexOf("?");
				// Skips the six characters "?page=", so "goto_web?page=help.html" yields
				// "help.html"; the value is not URL-decoded here.
				String address = url.substring(m + 6);
				if (address.startsWith("http://")
						|| address.startsWith("https://")) {
					// Remote pages are only opened when HttpUtil reports the network reachable;
					// otherwise an error dialog appears and the current page stays.
					if (!httpUtil.isReachable()) {
						new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(
										ls.getString("ConnectionError2"))
								.setNeutralButton(ls.getString("Close"), null).show();
						return true;
					}
				} else {
					// Any address without an http or https prefix is treated as a bundled file and
					// resolved through AppSettings.
					address = "file://"
							+ AppSettings.resolveFile(address);
				}

				Intent i = new Intent(activity, BrowserActivity.class);
				i.putExtra("url", address);
				i.putExtra("catch_urls", true);
				activity.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		// These fixed links open a screen file chosen by the current language, e.g. language "en"
		// turns "megkozelites_" into "megkozelites_en.html".
		if ("guideathand://goto_1".equals(url)) {
			Intent i = new Intent(activity, BrowserActivity.class);
			i.putExtra("url",
					"file://"
							+ AppSettings.resolveScreenFile("megkozelites_"
							+ ls.getLanguage() + ".html"));
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_2".equals(url)) {
			Intent i = new Intent(activity, BrowserActivity.class);
			i.putExtra("url",
					"file://"
							+ AppSettings.resolveScreenFile("nyitvatartas_"
							+ ls.getLanguage() + ".html"));
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_3".equals(url)) {
			Intent i = new Intent(activity, BrowserActivity.class);
			i.putExtra("url",
					"file://"
							+ AppSettings.resolveScreenFile("jegyarak_"
							+ ls.getLanguage() + ".html"));
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_4".equals(url)) {
			Intent i = new Intent(activity, BrowserActivity.class);
			i.putExtra("url",
					"file://"
							+ AppSettings.resolveScreenFile("kapcsolat_"
							+ ls.getLanguage() + ".html"));
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_orokbefogadas".equals(url)) {
			Intent i = new Intent(activity, BrowserActivity.class);
			i.putExtra("url",
					"file://"
							+ AppSettings.resolveScreenFile("orokbefogadas_"
							+ ls.getLanguage() + ".html"));
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_notificationcenter".equals(url)) {
			Intent i = new Intent(activity, AlarmsActivity.class);
			activity.startActivity(i);
			return true;
		}

		// Both map links only store the offline flag and open nothing; the choice is read
		// elsewhere through the "map_offline" key.
		if ("guideathand://goto_online_map".equals(url)) {
			GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).put("map_offline", Boolean.FALSE);
			return true;
		}

		if ("guideathand://goto_offline_map".equals(url)) {
			GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).put("map_offline", Boolean.TRUE);
			return true;
		}

		if ("guideathand://goto_about".equals(url)) {
			Intent i = new Intent(activity, AboutActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_unlock".equals(url)) {
			Intent i = new Intent(activity, UnlockActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_mycollections".equals(url)) {
			Intent i = new Intent(activity, CollectionsActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_updatemanager".equals(url)) {
			ContentDownloader loader = GuideAtHandApplication.getInstance()
					.getRegistrableSingleton(ContentDownloader.class);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("event", "update_screen");
			params.put("lang", ls.getLanguage());

			ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();

			try {
				// requestContent runs in this call, so the dialog or the update screen appears
				// only after the request returns.
				result = loader.requestContent(params);
			} catch (InvalidVersionException e) {
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								ls.getString("InvalidVersion"))
						.setNeutralButton(ls.getString("OK"), null).show();
				return true;
			} catch (java.lang.Exception e) {
				Log.e(DownloadActivity.class.getName(),
						"Cannot download update list!", e);
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								ls.getString("ConnectionError2"))
						.setNeutralButton(ls.getString("Close"), null).show();
				return true;
			}

			// Both a missing list and an empty one count as no updates; otherwise the lines are
			// handed to UpdateActivity together with the same event name used in the request.
			if (result.lines == null || result.lines.length == 0) {
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								ls.getString("NoUpdates"))
						.setNeutralButton(ls.getString("OK"), null).show();

			} else {
				Intent i = new Intent(activity, UpdateActivity.class);
				i.putExtra("lines", result.lines);
				i.putExtra("event", "update_screen");
				activity.startActivity(i);
			}
			return true;
		}

		if ("guideathand://goto_unitmanager".equals(url)) {
			Intent i = new Intent(activity, DistanceUnitActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_storagemanager".equals(url)) {
			Intent i = new Intent(activity, StorageSettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_socialprofiles".equals(url)) {
			Intent i = new Intent(activity, SocialConnectionsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}
		if ("guideathand://goto_languageselector".equals(url)) {
			Intent i = new Intent(activity, SelectLanguageActivity.class);
			i.putExtra("change_language", true);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_partner".equals(url)) {
			Intent i = new Intent(activity, VodafoneAjanlatokActivity.class);
			activity.startActivity(i);
			return true;
		}

		// Two spellings of the link open the same map manager screen.
		if ("guideathand://goto_mapmanager".equals(url) || "guideathand://goto_map_manager".equals(url)) {
			System.gc();
			Intent intent = new Intent(activity, MapsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		if ("guideathand://goto_qrreader".equals(url)) {
			System.gc();
			Intent i = new Intent(activity, CaptureActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}

		if (url.startsWith("guideathand://goto_events")) {
			System.gc();
			// The query is either "root=N" or "chooseGroup"; with no "?" the list opens with
			// parent category 0.
			int m = url.indexOf("?");
			Intent intent = new Intent(activity, EventListActivity.class);
			int root = 0;
			if(m > -1){
				String chStr =  url.substring(m + 1);
				try {
					if(chStr.startsWith("root"))
						root = Integer.valueOf(url.substring(m + 6));
					if(chStr.startsWith("chooseGroup"))
						intent.putExtra("non_grouped", 1);
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			intent.putExtra("parent_category", root);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		// The exact link is tested before the prefix form so a bare link opens explore mode
		// without a trackType extra.
		if ("guideathand://goto_explore".equals(url)) {
			System.gc();
			Intent intent = new Intent(activity, GAHMapActivity.class);
			intent.putExtra("mode", "explore");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		if (url.startsWith("guideathand://goto_explore")) {
			System.gc();
			// Only the "mode" query value is forwarded, as trackType; if it is absent the extra is
			// null.
			Map<String, String> params = UrlQueryParser.parseQuery(url);
			Intent intent = new Intent(activity, GAHMapActivity.class);
			intent.putExtra("mode", "explore");
			intent.putExtra("trackType", params.get("mode"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		if ("guideathand://goto_walks".equals(url)) {
			System.gc();
			Intent intent = new Intent(activity, TourListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		// Tested before the "goto_walk" prefix below, because every "goto_walks" URL also starts
		// with "goto_walk".
		if (url.startsWith("guideathand://goto_walks")) {
			System.gc();

			Intent intent = new Intent(activity, TourListActivity.class);

			try {
				Map<String, String> params = UrlQueryParser.parseQuery(url);
				if (params.containsKey("category"))
					intent.putExtra("category", params.get("category"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		// Opens the same tour list as above, but with the query id forwarded as tourId instead of
		// a category.
		if (url.startsWith("guideathand://goto_walk")) {
			System.gc();
			Intent intent = new Intent(activity, TourListActivity.class);
			try {
				Map<String, String> params = UrlQueryParser.parseQuery(url);
				if (params.containsKey("id"))
					intent.putExtra("tourId", params.get("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		if (url.startsWith("guideathand://goto_places")) {
			// Get if there is parent param
			int parent = 0;
			int events = 0;
			try {
				Map<String, String> params = UrlQueryParser.parseQuery(url);
				if (params.containsKey("parent"))
					parent = Integer.valueOf(params.get("parent"));
				// Checked after parent, so root wins when both are given: "parent=3&root=7" ends
				// with 7. A bad number stops parsing and keeps the values read so far.
				if (params.containsKey("root"))
					parent = Integer.valueOf(params.get("root"));
				if (params.containsKey("events"))
					events = Integer.valueOf(params.get("events"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Call poi_module category list screen
			if (parent > 0) {
				// Category 852 is sent to the event list, and the events value is not passed on
				// there.
				if (parent == 852) {
					// forward to the event list
					Intent i = new Intent(activity, EventListActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
				} else {
					Intent i = new Intent(activity, POICategoryListActivity.class);
					i.putExtra("parent_category", parent);
					i.putExtra("events", events);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
				}
			} else {
				// Without a positive parent the category list opens with no parent_category extra,
				// leaving the starting level to that screen.
				Intent i = new Intent(activity, POICategoryListActivity.class);
				i.putExtra("events", events);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			}
			return true;
		}

		if ("guideathand://goto_favorites".equals(url)) {
			Intent i = new Intent(activity, POICategoryListActivity.class);
			i.putExtra("parent_category", 5); // 5 is the ID of the favorite
			// category
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_howto".equals(url)) {
			Intent i = new Intent(activity, HowToUseActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_taster".equals(url)) {
			Intent i = new Intent(activity, ForetasteActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_moments".equals(url)) {
			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			// The stored map is shared with set_data, remove_data and init_complete; a missing
			// entry gives a new empty map.
			final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());

			int ketoszModeEnabled = 0;
			try {
				if (wvInitMap.containsKey("ketoszModeEnabled")) {
					// Only the stored string "1" selects the web screen; a missing or non-numeric
					// value is caught and leaves 0, which opens TracksActivity.
					ketoszModeEnabled = Integer.parseInt(wvInitMap.get("ketoszModeEnabled"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent;

			if (ketoszModeEnabled == 1) {
				intent = new Intent(activity, BrowserActivity.class);
				intent.putExtra("url", "file://" + AppSettings.resolveScreenFile("ketosz/index_" + ls.getLanguage() + ".html"));
			} else {
				intent = new Intent(activity, TracksActivity.class);
			}

			activity.startActivity(intent);
			return true;
		}

		if ("guideathand://goto_elmenylista".equals(url)) {
			Intent intent = new Intent(activity, MomentsActivity.class);
			activity.startActivity(intent);
			return true;
		}

		// Two spellings of the link open the same screen.
		if ("guideathand://goto_mmore".equals(url) || "guideathand://goto_more".equals(url)) {
			Intent intent = new Intent(activity, MoreActivity.class);
			activity.startActivity(intent);
			return true;
		}

		if ("guideathand://goto_more_regions".equals(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri
					.parse("market://search?q=Sample+Travel+Apps&c=apps"));
			activity.startActivity(i);
			return true;
		}

		if (url.startsWith("guideathand://goto_poi")) {
			try {
				final int index = url.indexOf("?");
				int poiId = -1;
				if (index > -1) {
					// index + 4 skips "?id=", so "goto_poi?id=42" opens POI 42; with no query,
					// poiId stays -1 and nothing opens.
					poiId = Integer.valueOf(url.substring(index + 4));
				}
				if (poiId > -1) {
					final PoiManager pm = ((GuideAtHandApplication) activity.getApplication()).getRegistrableSingleton(PoiManager.class);
					// Both loads run before the lookup so getExtraPoiById can find the POI; a
					// missing or bad id is only logged.
					pm.loadAllPois();
					pm.loadPoiFiles();
					POIViewActivity.openPoi(pm.getExtraPoiById(poiId), activity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		if ("guideathand://goto_timeline".equals(url)) {
			Intent i = new Intent(activity, EventCalendarActivity.class);
			activity.startActivity(i);
			return true;
		}

		if ("guideathand://goto_purchases".equals(url)) {
			LicenseManager licenseManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class);
			licenseManager.restorePurchases(activity);
			return true;
		}

		if ("guideathand://goto_cards".equals(url)) {
			Intent intent = new Intent(activity, CardsWebActivity.class);
			activity.startActivity(intent);
			return true;
		}

		if ("guideathand://create_photo".equals(url)) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				// Without an output Uri from the callback, no EXTRA_OUTPUT is set and the camera
				// app decides where the picture goes.
				if (callback != null && callback.getOutputUri() != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							callback.getOutputUri());
				}

				// Request code 1 lets the activity tell the camera result apart from the email
				// result, which uses 2.
				activity.startActivityForResult(takePictureIntent, 1);
			}
			return true;
		}

		if (url.startsWith("guideathand://send_email")) {
			// Parameters are split on "&" without a general parser, so values must be URL-encoded
			// to keep their own "&" and "=" intact.
			String[] params = url.substring("guideathand://send_email?".length()).split("&");
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("text/html");

			ArrayList<Uri> fileUris = new ArrayList<>();

			for (String p : params) {
				if (p.startsWith("to")) {
					// The recipient is passed as written, without URL decoding, as the only entry
					// of the address array.
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[]{p.substring("to=".length())});
				}
				if (p.startsWith("subject")) {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(p.substring("subject=".length())));
				}
				if (p.startsWith("body")) {
					emailIntent
								.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(URLDecoder.decode(p.substring("body=".length()))));
				}
				if (p.startsWith("images")) {
					try {
						String imagesString = URLDecoder.decode(p.substring("images=".length()));
						// Expects a JSON object such as {"images":[...]} with URI strings; any
						// parse error skips the images but the email still opens.
						JSONObject jobj = new JSONObject(imagesString);
						JSONArray images = jobj.optJSONArray("images");

						for (int i = 0; i < images.length(); i++) {
							Uri fileUri = Uri.parse(images.optString(i));
							if ("file".equals(fileUri.getScheme())) {
								// file: URIs are turned into content URIs through the app's
								// FileProvider (authority is package name plus ".provider") so the
								// mail app can read them; other schemes are attached as given.
								fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(fileUri.getPath()));
							}
							fileUris.add(fileUri);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (p.startsWith("texts")) {
					try {
						String textsString = URLDecoder.decode(p.substring("texts=".length()));

						Log.i("texts", textsString);

						// Expects {"texts":[{"name":...,"content":...}]}; each entry becomes a
						// file in the moments directory that is attached to the email.
						JSONObject jobj = new JSONObject(textsString);
						JSONArray texts = jobj.optJSONArray("texts");

						for (int i = 0; i < texts.length(); i++) {
							JSONObject textPackJObj = texts.optJSONObject(i);
							String fileName = textPackJObj.optString("name");
							String fileText = textPackJObj.optString("content");

							String momentsDir = String.valueOf(GuideAtHandApplication.getInstance().getSettings().momentsDir);
							String filePath = momentsDir + "/" + fileName;
							File file = new File(filePath);
							// Skips names such as "../x.txt" whose canonical path would leave the
							// moments directory, so only files inside it are written.
							if (!isInsideDirectory(new File(momentsDir), file)) {
								continue;
							}
							FileOutputStream stream = new FileOutputStream(file);
							try {
								// Content is written in the Cp1250 encoding, and an existing file
								// of the same name is overwritten.
								stream.write(fileText.getBytes("Cp1250"));
							} finally {
								stream.close();
							}

							fileUris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			// Grants the receiving app read access to the content URIs attached in EXTRA_STREAM.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			activity.startActivityForResult(emailIntent, 2);
			return true;
		}

		// Exact match only; the same prefix with a query string is handled by the next block.
		if (url.equals("guideathand://init_complete")) {
			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());

			final JSONObject jInitData = new JSONObject(wvInitMap);
			// Passes the stored page data to the page's init function, e.g.
			// {"ketoszModeEnabled":"1"}.
			webView.loadUrl("javascript: init(" + jInitData.toString() + ")");

			final GpsTracker gpsTracker = GuideAtHandApplication.getInstance().getRegistrableSingleton(GpsTracker.class);

			final Location location = gpsTracker.getLocation();
			if (location != null) {
				// Location is sent only when the tracker has one, so pages must cope with setGPS
				// never being called.
				webView.loadUrl("javascript: setGPS(" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + ")");
			}

			if (callback != null) {
				// Runs after the injected calls are queued, so a callback can rely on init having
				// been requested.
				callback.onPageInitialized();
			}
			return true;
		}
		if (url.startsWith("guideathand://init_complete")) {
			long trDistance = 0;
			long trTime = 0;
			long trActivities = 0;

			final TrackManager trackManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);

			List<PoiRecord> tracks = trackManager.loadAllTracks();
			// Sums distance and duration over every stored track and counts them.
			for (PoiRecord t : tracks) {
				trDistance += t.getDistance();
				trTime += t.getDuration();
				trActivities++;
			}

			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			final Integer valueCommunityKm = (Integer) ps.getOrDefault("valueCommunityKm", 0);
			final Integer valueRank = (Integer) ps.getOrDefault("valueRank", 0);

			// Integer division by 10 then division by 100.0 gives two decimals: 12345 becomes 1234
			// and then 12.34; values are passed as quoted strings.
			final String javascript = "javascript: init({valueCommunityKm: '" + valueCommunityKm / 10 / 100.0F + "', " +
					"valueTotalKm: '" + trDistance / 10L / 100.0F + "', " +
					"valueSumTime: '" + StringUtils.formatDuration(trTime) + "', " +
					"valueSumActivities:'" + trActivities + "', " +
					"valueRank:'" + valueRank + "'});";
			webView.loadUrl(javascript);
			return true;
		}

		if (url.startsWith("gameportalofflineapi://init_complete")) {
			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());
			final JSONObject jInitData = new JSONObject(wvInitMap);

			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);
			// The callback name comes from the "cb" query parameter.
			String callbackName = parameters.get("cb");

			// only plain function names are injected into the page
			if (callbackName != null && callbackName.matches("[A-Za-z_$][\\w$.]*")) {
				webView.loadUrl("javascript: " + callbackName + "(" + jInitData.toString() + ")");
			}
			return true;
		}
		if (url.startsWith("guideathand://set_data") || url.startsWith("gameportalofflineapi://set_data")) {
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);

			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());

			// A missing value stores nothing, but the map is still written back; a present value
			// is URL-decoded before storing.
			if (parameters.get("value") != null) {
				wvInitMap.put(parameters.get("key"), URLDecoder.decode(parameters.get("value")));
			}

			ps.put("wvInitMap", wvInitMap);
			return true;
		}
		if (url.startsWith("guideathand://remove_data") || url.startsWith("gameportalofflineapi://remove_data")) {
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);

			final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
			final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());

			// Removing a missing key leaves the map unchanged before it is written back.
			wvInitMap.remove(parameters.get("key"));

			ps.put("wvInitMap", wvInitMap);
			return true;
		}

		if (url.startsWith("guideathand://upload_data") || url.startsWith("gameportalofflineapi://upload_data")) {
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);
			final String uploadUrl = parameters.get("url");
			final String key = parameters.get("key");

			// A missing url or key, or a key with no stored value, is silently ignored and the
			// link is still consumed.
			if (uploadUrl != null && key != null) {
				final PersistentStore ps = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
				final HashMap<String, String> wvInitMap = (HashMap<String, String>) ps.getOrDefault("wvInitMap", new HashMap<String, String>());
				final String fileName = wvInitMap.get(key);
				if (fileName != null) {
					// The stored value is the picture's path or file:// URI (see photoAdded); if it lies in the
					// moments directory it is posted to the given url on a worker thread, under the key as the field name.
					final File file = new File(Uri.parse(fileName).getPath());
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final String momentsDir = String.valueOf(GuideAtHandApplication.getInstance().getSettings().momentsDir);
								// The canonical-path check runs on the worker thread, and a file
								// outside the moments directory is skipped without an upload.
								if (!isInsideDirectory(new File(momentsDir), file)) {
									return;
								}
								httpUtil.uploadFile(URLDecoder.decode(uploadUrl), key, file, new HashMap<String, String>(), null);
							} catch (Exception e) {
								Log.e(WebViewUrlHandler.class.getName(), "Cannot upload " + fileName, e);
							}
						}
					}).start();
				}
			}
			return true;
		}

		if (url.startsWith("guideathand://save_poi?")) {
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);

			final String id = parameters.get("id");
			final MomentDao dao = GuideAtHandApplication.getInstance().getRegistrableSingleton(MomentDao.class);

			Moment moment = null;
			// An id is given when an existing moment is edited; an unknown or missing id creates a
			// new moment.
			if (id != null) moment = dao.getMoment(Integer.parseInt(id));
			if (moment == null) moment = new Moment();

			// The decoded description is itself parsed as JSON below, so it holds the moment's
			// data and image list.
			moment.setDescription(URLDecoder.decode(parameters.get("desc")));

			List<MomentPicture> pictures = new ArrayList<MomentPicture>();
			try {
				JSONObject startObject = new JSONObject(moment.getDescription());

				JSONArray images = startObject.optJSONArray("images");
				for (int i = 0; i < images.length(); i++) {
					MomentPicture picture = new MomentPicture();
					// Keeps the text before the first dot, so "pic_3.jpg" gives "pic_3"; without
					// an images array the loop fails, the error is only logged and the moment is
					// saved with no pictures.
					picture.setFileName(images.optString(i).split("\\.")[0]);
					pictures.add(picture);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			dao.saveMoment(moment, "ketosz", pictures);
			return true;
		}

		if (url.startsWith("guideathand://get_moments")) {
			final TrackManager trackManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
			final List<PoiRecord> tracks = trackManager.loadAllTracks();

			StringBuilder sb = new StringBuilder();
			for (PoiRecord track : tracks) {
				sb.append("{");
				sb.append(" id: " + track.getId() + ",");
				// Takes the first ten characters of the creation date string.
				sb.append(" date: '" + track.getCreateDate().substring(0, 10) + "',");
				sb.append(" description: {");
				// A track with no sent time is reported as sent 0, any other as 1.
				final String sent = track.getSentAt() == null ? "0" : "1";
				sb.append("  sent: " + sent + ",");
				sb.append("  futoType: '" + track.getType() + "',");
				// Same scaling as in init_complete: a distance of 12345 becomes 12.34.
				float futoDistance = track.getDistance() / 10 / 100.0F;
				sb.append("  futoDistance: '" + futoDistance + "',");
				sb.append("  futoTime: '" + StringUtils.formatDuration(track.getDuration()) + "',");
				// Tempo is duration divided by the scaled distance, formatted like a duration.
				sb.append("  futoTempo: '" + StringUtils.formatDuration(track.getDuration() / futoDistance) + "'");
				sb.append(" }");
				sb.append("},");
			}

			// Entries are written as JavaScript object literals, not JSON, and passed as one array
			// to the page's getMoments.
			webView.loadUrl("javascript: getMoments([" + sb.toString() + "]);");
			return true;
		}

		if (url.startsWith("guideathand://goto_moment?")) {
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);
			Intent intent = new Intent(activity, KetoszActivity.class);
			intent.putExtra("url", "file://" + AppSettings.resolveScreenFile("ketosz/index_" + ls.getLanguage() + ".html"));
			intent.putExtra("id", parameters.get("id"));
			activity.startActivity(intent);
			return true;
		}

		if (url.startsWith("guideathand://goto_contentpackages")) {
			Intent intent = new Intent(activity, ContentPackageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		if (url.startsWith("guideathand://delete_track")) {
			// The track id is parsed only after the user confirms; choosing no closes the dialog
			// with no further action.
			DialogUtil.showTwoButtonDialog(activity, ls.getString("DeleteActivity"), ls.getString("MapAlertYes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Map<String, String> parameters = UrlQueryParser.parseQuery(url);
							final TrackManager trackManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
							trackManager.deleteTrack(Integer.parseInt(parameters.get("id")));
							// Tells the page to refresh after the deletion has been done.
							webView.loadUrl("javascript: onDeleteTrackComplete();");
						}
					},
					ls.getString("MapAlertNo"), null);

			return true;
		}

		if (url.startsWith("guideathand://goto_track_map")) {
			System.gc();
			final Map<String, String> parameters = UrlQueryParser.parseQuery(url);
			Intent intent = new Intent(activity, GAHMapActivity.class);
			intent.putExtra("mode", "track");
			// The id query value must be an integer, otherwise parseInt throws out of this
			// handler.
			intent.putExtra("track_id", Integer.parseInt(parameters.get("id")));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}

		final Matcher m = videoLinkPattern.matcher(url);
		if (m.matches()) {
			playVideo(activity, m.group(1));
			return true;
		}

		if (customScheme != null && url.startsWith(customScheme + "://")) {
			final Intent intent = new Intent();
			intent.putExtra("url", url.substring(customScheme.length() + 3));
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
			return true;
		}

		// Consumes this access-token redirect so the WebView does not try to load it.
		if (url.startsWith("http://fsq.tourapp.example/#access_token=")) {
			return true;
		}

		// the Twitter OAuth redirect (it carries the oauth_verifier that TwitterCallbackActivity reads)
		if (url.startsWith("app") && url.contains("oauth_verifier=")) {
			Intent myIntent = new Intent(activity, TwitterCallbackActivity.class);
			myIntent.setData(Uri.parse(url));
			activity.startActivity(myIntent);

			return true;
		}

		if (url.startsWith("market")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Repeats the data already set in the constructor; the store URL goes to whichever app
			// handles it.
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);

			return true;
		}


		// Tested before catchUrls so PDFs always open in BrowserActivity rather than in the
		// current view.
		if (url.endsWith("pdf")) {
			openUrl(activity, url, true);

			return true;
		}

		// When links are caught, every remaining URL, http or not, loads in the reporting view, so
		// the mp4 and external-browser rules below apply only when catchUrls is false.
		if (catchUrls) {
			viewToLoadUrls.loadUrl(url);
			return true;
		}

		if (url.endsWith("mp4")) {
			WebViewUrlHandler.playVideo(activity, url);
			return true;
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			openUrl(activity, url, false);
			return true;
		}

		// Unknown app-scheme links are swallowed so the WebView never tries to load them.
		if (url.startsWith("guideathand:")) {
			return true;
		}

		return false;
	}

	/**
	 * Compares canonical paths, which resolve "..", and appends a separator so "/data/moments2/a"
	 * is not treated as inside "/data/moments"; throws IOException when a path cannot be resolved.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws java.io.IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * With catchUrls the URL opens in the in-app BrowserActivity, otherwise in whatever app
	 * handles ACTION_VIEW for it.
	 */
	public static void openUrl(Activity activity, String url, boolean catchUrls) {
		final Intent intent;
		if (!catchUrls) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			intent = new Intent(activity, BrowserActivity.class);
			intent.putExtra("url", url);
		}
		activity.startActivity(intent);
	}

	public static void playVideo(Context context, String url) {
		final Intent i = new Intent(Intent.ACTION_VIEW);
		Uri outVideo;
		Log.i("playVideo", "playVideo: " + url);
		final String videoMime;
		// Only a "3gp" ending selects the 3gp type; every other URL is sent as mp4.
		if (url.endsWith("3gp")) {
			videoMime = "video/3gp";
		} else {
			videoMime = "video/mp4";
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			outVideo = Uri.parse(url);
		} else {
			String filePath = null;
			if (url.startsWith("file://")) {
				int idx = url.indexOf("/content/");
				if (idx < 0) {
					return;
				}
				filePath = AppSettings.defaultContentDir + url.substring(idx + 9);
			} else {
				// Any other value, such as a bare id from the play_video link, is resolved as a
				// content file path.
				filePath = AppSettings.resolveFile(url);
			}

			File file = new File(filePath);

			// A FileProvider content URI is used because the player is another app and needs the
			// read grant added below.
			outVideo = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		}

		i.setDataAndType(outVideo, videoMime);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(i);
	}

	/**
	 * Plain setup: no custom scheme, links not caught and no callback.
	 */
	public static void setupWebView(final WebView webView, final Activity activity) {
		setupWebViewWithCallback(webView, activity, null, false, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void setupWebViewWithCallback(final WebView webView, final Activity activity, final String customScheme, final boolean catchUrls,
												final WebViewCallback callback) {
		// The pages rely on JavaScript and DOM storage for the init, setGPS and getMoments calls
		// made from handleUrl.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.clearCache(true);
		webView.clearHistory();
		// Exposes a LocalStore object to page scripts under the global name "ghLocalStore".
		webView.addJavascriptInterface(new LocalStore(
				GuideAtHandApplication.getInstance()), "ghLocalStore");
		webView.setInitialScale(0);
		webView.getSettings().setAllowFileAccess(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
													final String url) {
				Uri.parse(url);
				// The configured webView receives injected JavaScript, while the view that
				// reported the navigation is the one that loads caught URLs.
				return WebViewUrlHandler.shouldOverrideUrl(webView, activity, customScheme, catchUrls, callback, view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// On older versions this overload returns false and routing relies on the String
				// overload above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					return WebViewUrlHandler.shouldOverrideUrl(webView, activity, customScheme, catchUrls, callback, view, request.getUrl().toString());
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 final JsResult result) {
				// The dialog cannot be cancelled, so OK is the only way out and the script's alert
				// always gets confirm; the page waits until the JsResult is answered.
				new AlertDialog.Builder(webView.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
									   final JsResult result) {
				// OK confirms and Cancel cancels, returning true or false to the page's confirm
				// call.
				new AlertDialog.Builder(webView.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).create().show();

				return true;
			}
		});
		webView.clearCache(true);
	}

	/**
	 * Default hooks do nothing; a subclass overrides shouldHandle to take URLs before routing,
	 * getOutputUri to choose where the camera saves, and onPageInitialized to run after the init
	 * call is sent to the page.
	 */
	public static class WebViewCallback {
		public boolean shouldHandle(String url) {
			return false;
		}

		public Uri getOutputUri() {
			return null;
		}

		public void onPageInitialized() {

		}
	}


}
