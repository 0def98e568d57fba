/*
 * Shows one point of interest in a portrait detail layout, a landscape picture slider, or an
 * embedded WebView for HTML content, and ties it to the shared guide-audio player. The static
 * openPoi, openPoiDetails and startPoiActivity methods choose the target screen and build its
 * intent extras. The lifecycle hooks then run in order: onCreatedDeferred picks the layout, builds
 * the audio control and wires sharing; onStartedDeferred fills text, gallery, contacts, reminders,
 * voices and child POIs, and routes the custom links raised by the HTML page. initContent, onPause
 * and onStop keep the static AudioPlayer.active flag, the pending seek and the saved completion
 * listener in step across screen changes.
 */
package hu.miraria.guideathand.poi_module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.calvevia.AudioControl;
import app.calvevia.AudioControl.ActionCallback;
import app.calvevia.LocationHost;
import app.calvevia.ModeManager;
import app.http.HttpUtil;
import app.poi.PoiPictureGalleryAdapter;
import app.poi.PoiPictureLandscapeAdapter;
import app.geo.TileMath;
import app.ui.AppLogger;
import app.ui.DesEncryptor;
import app.ui.EmptyInitializer;
import app.ui.HashUtils;
import app.ui.HeaderButtons;
import app.ui.LicenseManager;
import app.ui.ShareHelper;
import app.ui.SliderHelper;
import app.ui.StringUtils;
import app.ui.UrlQueryParser;
import app.ui.ViewUtils;
import app.ui.WebViewUrlHandler;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import audioplayer.AudioPlayer;
import audioplayer.AudioPlayer.PlaybackCompletionListener;
import track.TrackManager;
import category.PoiCategory;
import localization.LocalizedStrings;
import images.CachedBitmap;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.map_module.interior_map.InteriorMapActivity;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.panorama3d_module.Panorama3dActivity;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.guideathand.poi_module.model.POIVoice;
import hu.miraria.guideathand.reminder_module.ReminderActivity;
import hu.miraria.guideathand.reminder_module.model.Reminder;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Activity to display a POI.
 */
@SuppressLint("NewApi")
public class POIViewActivity extends GAHActivity  {
	
	/**
	 * Matches an in-page video link. Group 1 captures the id, made of letters, digits, dot,
	 * underscore and hyphen, and an optional trailing "&closeHtml=1" is accepted but not captured.
	 * Because matches() is used, the whole URL must fit the pattern, so any other query part makes
	 * it fail.
	 */
	private static Pattern playVideoPattern = Pattern.compile("guideathand\\:\\/\\/play_video\\?id=([0-9\\.a-zA-Z_\\-]+)(&closeHtml=1)?");

	/**
	 * Logger named after the runtime class. It is used in the contact handlers to report failed
	 * email, dial and web intents.
	 */
	private AppLogger log = new AppLogger(getClass().getName());
	
	/**
	 * listens to the location changes 
	 */
	private ModeManager navigationHolder=null;
	
	/**
	 * Audio control bar for this screen. It is created only when the portrait layout is built in
	 * onCreatedDeferred, so it stays null in the landscape slider layout, and several later calls
	 * check for null first.
	 */
	public AudioControl audioPlayer = null;
	
	/** POI guide audio details */
	public String guideAudioId;
	
	/** displayed POI*/
	private POI poi;

	/** is voice playing? */
	protected boolean voiceLocked = false;
	
	/**
	 * Drives the picture slider in both layouts. setupSlider is called with a portrait or
	 * landscape adapter depending on which layout onStartedDeferred fills.
	 */
	private SliderHelper galleryHelper = new SliderHelper(); 
	
	/**
	 * Static, so it is shared by every instance of this screen. startPoiActivity and initContent
	 * clear it unless the intent carries "foretaste", and goBack and onHtmlBack set it back to
	 * true. The completion override and the play_voice/foretaste autoplay step read it.
	 */
	private static boolean autoPlay = true;
	
	/**
	 * Also checked in goBack, where it clears the player like the "scroll_down" extra does.
	 */
	boolean scrollDown = false;
	
	/** locates the device */
    private GpsTracker locationService;
	
    /** WebView to display POI's HTML content*/
    private WebView htmlView = null;
    
    /**
     * Completion listener the player held when onStartedDeferred ran. onStop puts it back for HTML
     * POIs, because this screen replaces the player's listener while it is shown.
     */
    private PlaybackCompletionListener playbackCallback = null;

	/**
	 * Set when an HTML POI's audio finishes or when that POI has no guide audio. goBack and
	 * onHtmlBack then stop playback instead of letting it carry over.
	 */
	private boolean refreshOnResume = false;

	/** Indicates if user went to MapActivity from this view */
	public boolean openedMap;

	/**
	 * Nesting depth from the "level" extra, 0 by default. Child POI lists are built only below 1,
	 * and each child opened from the list gets level+1, so lists nest at most one step deep.
	 */
	private int level = 0;
	
	/**
	 * Static because it must survive the trip to ReminderActivity and back. The reminder button
	 * sets it, and initContent shows the saved alert time once and then clears it.
	 */
	private static boolean reminderInfoPending = false; 
	
	/**
	 * Reminder highlight color parsed from the "assetsYellowColor" setting. Zero means none, and
	 * callers then fall back to the fixed 0xffd6df27.
	 */
	private int reminderColor = 0;
	/**
	 * Sound file id and playback position saved when the page follows a goto_poi link. initContent
	 * resumes that audio at the saved position only when both values are above zero, and then
	 * resets both to zero.
	 */
	private int pendingPoiId = 0;
	private int pendingPosition = 0;
	
	/**
	 * Set by onActivityResult when the full-screen viewer (request 1337) returns.
	 * onCreatedDeferred then uses the portrait layout even in landscape orientation.
	 */
	private boolean returnedFromFullScreen = false;
	 
	/**
	 * Downloads the full-size picture on a background thread while a non-cancelable progress
	 * dialog shows the running byte count. On success the viewer opens through
	 * showDownloadedImage. On any exception the partial file is deleted, the dialog is dismissed
	 * and an error dialog shows the exception text.
	 */
	private void downloadOriginalImage(final File file, final String imgPathFull, final String imgName, Context context) {
		// Kept in a field so that showDownloadedImage, which runs later on the UI thread, can
		// dismiss the same dialog.
		progressDialog = new ProgressDialog(POIViewActivity.this);
		progressDialog.setMessage("Download starts...");
		progressDialog.setCancelable(false);
		progressDialog.show();

        	new Thread(new Runnable() { 
        		@Override
				public void run() {
        			// The remote file name is the picture name plus ".jpg", matching the local
        			// path built by the caller.
        			String url = "https://img.sightseeing.example/giant/"+imgName+".jpg";
        			GuideAtHandApplication app  = (GuideAtHandApplication) getApplication();
                    try {
                    	HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
                    	httpUtil.download(url, file, new HttpUtil.ProgressListener() {
                    		
                			// Running total over all progress callbacks. For example, chunks of
                			// 4096 and 2048 bytes make the dialog show 6144.
                			long downloaded = 0;
                			
							@Override
							public void onProgress(long n) {
								downloaded+=n;
	                            // Progress arrives on the download thread, so the dialog text is
	                            // changed on the UI thread.
	                            runOnUiThread(new Runnable() {

									@Override
									public void run() {
										progressDialog.setMessage(String.valueOf(downloaded));
									}
								});
								
							}
						});
                        // Reached only when download returned without throwing, and the file at
                        // imgPathFull is then opened.
                        showDownloadedImage(imgPathFull);
                    } catch (final Exception e) {
                    	// Removes the incomplete file, so the zoom icon's existence check does not
                    	// treat it as already downloaded next time.
                    	new File(imgPathFull).delete();
                        // A null path only dismisses the progress dialog and opens no viewer.
                        showDownloadedImage(null);
                    	runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
			                	new AlertDialog.Builder(POIViewActivity.this).setTitle("Error")
			                	  .setMessage("Error during download: "+String.valueOf(e)).setNegativeButton("OK", null)
			                	  .setIcon(android.R.drawable.ic_dialog_alert)
			                	  .show();
							}
						});
                    }
        		}
        	}).start();
    }
    
	/**
	 * Runs on the UI thread because it is called from the download thread. The dialog is always
	 * dismissed, and the viewer is opened only for a non-null path.
	 */
	private void showDownloadedImage(final String path) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        progressDialog.dismiss();
		        if (path != null) {
			        POIViewActivity activity = POIViewActivity.this;
			        openFullScreenImage(path, activity);
		        }
			}
		});
	}

	/**
	 * Request code 1337 lets onActivityResult recognise the return from the viewer and set
	 * returnedFromFullScreen.
	 */
	private void openFullScreenImage(String imgPathFull, Context context) {
		Intent i = new Intent(context, FullScreenImageViewerActivity.class);
		i.putExtra("img_file_path", imgPathFull);
        startActivityForResult(i,1337);
	}

	private ProgressDialog progressDialog;

	/**
	 * Hands either a bare video id or a full URL to the shared WebView helper. Callers pass the id
	 * captured by playVideoPattern, a URL ending in "mp4", or a picture's video field.
	 */
	private void playVideo(String url) {
		WebViewUrlHandler.playVideo(this, url);
	}

	/**
	 * Collects child POIs under one caption so the child list can show one header per caption. The
	 * order in which groups and their members are added is the order in which they are shown.
	 */
	private class PoiGroup {
		
		private String title;
		
		private List<ExtraPOI> pois = new ArrayList<ExtraPOI>();
		
		public PoiGroup(String title) {
			this.title = title;
		}

		/**
		 * Static accessor used while searching the group list for a matching caption.
		 */
		static String getTitle(PoiGroup group) {
			return group.title;
		}

		public List<ExtraPOI> getPois() {
			return pois;
		}
		
	}
	
	/** open poi by easy to call way */
	public static void openPoi(ExtraPOI poi, Activity context) {
		// Shortcut that records no opening source and lets the POI's own panorama flag choose the
		// 3D viewer.
		openPoiDetails(poi, context, null, poi.hasPanorama());
	}

	/** open poi by easy to call way */
	public static void openPoiDetails(ExtraPOI poi, Activity context, String openedFrom, boolean panorama) {
		if (poi != null){
			if (poi.getMainCategory() == PoiCategory.POI_TYPE_EXTRA) {
				Intent i = new Intent();
				// The panorama path passes the given object as is. The other path replaces it with
				// the copy held by PoiManager for the same id.
				if (panorama){
					i.putExtra("poi", poi);
				}else{
					POI o = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getPoi(poi.getId());
					/* play audio */
					try {
						// Starts the guide audio before the screen opens, but only for a non-zero
						// sound id on a POI visible under the licence. Any exception, including a
						// null lookup result, is printed and the screen still opens.
						int guideAudioId = o.getSoundFileId();
						// A tour POI without a licence keeps its guide locked (POI.isVisible), as on its page.
						if (guideAudioId != 0 && o.isVisible(GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class))) {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(AudioPlayer.class).playGuideAudio(Integer.toString(guideAudioId));
							// Marks playback as active so the next screen's initContent and audio
							// control treat audio as running.
							AudioPlayer.active = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					i.putExtra("poi", o);
				}
				// These three extras make the target screen behave as if opened from a list:
				// list-style autoplay, no location callbacks, and the further-voices section
				// allowed.
				i.putExtra("from_poi_list", true);
				i.putExtra("without_navigation", true);
				i.putExtra("showExtraVoices", true);
				if(openedFrom != null) {
					i.putExtra("openedFrom", openedFrom);
				}
				startPoiActivity(context, i, poi.getHtmlFile() != null, panorama);

			} else {
				Intent i;
				if (poi.getMainCategory() == 1) {
					i = new Intent(context, CreatePoiActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("modifyPoiData", true);
					i.putExtra("poi_id", poi.getId());
					// Resets the slider index held by SliderHelper so the edit screen's gallery
					// starts from its first picture.
					SliderHelper.resetSelectedIndex();
					if(openedFrom != null) {
						i.putExtra("openedFrom", openedFrom);
					}
				} else {
					// A size of zero, or less, means there are no child events, so the POI opens
					// in this screen and the method returns before building the calendar intent.
					if (poi.getChildEvents().size() <= 0) {
						i = new Intent(context, POIViewActivity.class);
						i.putExtra("poi", poi);
						i.putExtra("from_poi_list", true);
						i.putExtra("without_navigation", true);
						i.putExtra("showExtraVoices", true);
						if(openedFrom != null) {
							i.putExtra("openedFrom", openedFrom);
						}
						startPoiActivity(context, i, poi.getHtmlFile() != null, false);
						return;
					}
					i = new Intent(context, EventCalendarActivity.class);
					i.putExtra("poi", poi);
					Date d = new Date();
					List<OpenIntervall> openIntervals = poi.getIntervalls();
					// The calendar opens at the first interval's start plus 15 minutes (15*60*1000
					// = 900000 ms). With no intervals it opens at the current time.
					if (openIntervals != null){
						if (openIntervals.size() > 0){
							Date d1 = openIntervals.get(0).getFromDate();
							d = new Date(d1.getTime()+15*60*1000);
						}
					}
					i.putExtra("date", d);
					if(openedFrom != null) {
						i.putExtra("openedFrom", openedFrom);
					}
				}
				context.startActivity(i);
			}
		}
	}
	
	/**
	 * Chooses the screen class for a prepared intent: panorama first, then HTML, then this
	 * activity. Unless the intent has "foretaste", the shared autoPlay flag is cleared before the
	 * screen starts.
	 */
	public static void startPoiActivity(Activity context, Intent i, boolean html, boolean panorama) {
		if(!i.hasExtra("foretaste")) {
			autoPlay = false;
		}
		Class<?> cls;
		if (panorama){
			try{
				// The panorama screen receives an ExtraPOI, so a plain POI is swapped for the
				// ExtraPOI with the same id. Failures are printed and the intent is started
				// unchanged.
				POI poi = (POI) i.getExtras().get("poi");
				if(!(poi instanceof ExtraPOI)){
					PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
					i.putExtra("poi", poiManager.getExtraPoiById(poi.getId()));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			cls = Panorama3dActivity.class;
		}else if (html) {
			// The HTML viewer is started with its static htmlModeEnabled flag reset to false.
			HTMLPoiViewActivity.htmlModeEnabled = false;
			cls = HTMLPoiViewActivity.class;
		} else
			cls = POIViewActivity.class;
		i.setClass(context, cls);
		context.startActivity(i);
	}

	/**
	 * Formats a date as a leading newline, then "year. month-name day. HH:MM". Hours and minutes
	 * are padded to two digits, so 9:05 becomes "09:05". A null date gives an empty string.
	 */
	protected String formatDateTime(Date d) {
		if (d == null) return "";
		
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		int year=c.get(Calendar.YEAR);
		int month=c.get(Calendar.MONTH);
		int day=c.get(Calendar.DAY_OF_MONTH);
		
		String result = "\n"+year+". "+StringUtils.getMonthName(month)+" "+day+". ";
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		result+=StringUtils.twoDigits(hour)+":"+StringUtils.twoDigits(minute);
		
		return result;
	}

	/**
	 * Back action raised by the HTML page. It differs from goBack in that it stops playback before
	 * clearing the player and does not look at scrollDown.
	 */
	public void onHtmlBack() {
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		autoPlay = true;
		// Saves whether audio is still running, so a screen that resumes later can restart it in
		// initContent.
		AudioPlayer.active = !player.isPaused();
		SliderHelper.resetSelectedIndex();
		if(refreshOnResume){
			player.stopPlayback();
		}
		Intent intent = getIntent();
		// Screens opened from a list or with "scroll_down" release the player's audio when the
		// user leaves.
		if(intent.hasExtra("from_poi_list") || intent.hasExtra("scroll_down")){
			player.clear();
		}
		super.goBack();
	}
	
	
	/**
	 * Called when guide audio ends. It unlocks the play button, tells the page through a
	 * JavaScript onSoundEnded() call, and sets the bar back to its idle state. setPlaying gets
	 * false right after playback starts and true when it ends or pauses.
	 */
	public void onSoundEnded() {
		voiceLocked = false;
		if (htmlView != null) {
			htmlView.loadUrl("javascript:onSoundEnded()");
		}
		if (audioPlayer != null) audioPlayer.setPlaying(true);
	}
	
	/**
	 * Same cleanup as onHtmlBack in the opposite order: clear first, then stop when
	 * refreshOnResume is set. It also clears the player when the scrollDown field is set.
	 */
	@Override
	public void goBack() {
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		autoPlay = true;
		AudioPlayer.active = !player.isPaused();
		SliderHelper.resetSelectedIndex();
		Intent intent = getIntent();
		if(intent.hasExtra("from_poi_list") || intent.hasExtra("scroll_down") || scrollDown){
			player.clear();
		}
		if(refreshOnResume){
			player.stopPlayback();
		}
		super.goBack();
	}

	
	/**
	 * Shows a full or empty star. A non-zero color draws the tinted star as background and returns
	 * early. Zero falls back to the plain drawable resource.
	 */
	void setStarIcon(int imageviewId, boolean full, int emptyColor, int fullColor) {
		ImageView img = findViewById(imageviewId);
		int imgId;
		if (full) {
			imgId = R.drawable.fullstar;
			if (fullColor != 0) {
				ViewUtils.setTintedBackground(img, R.drawable.fullstar, fullColor);
				return;
			}
		} else {
			imgId = R.drawable.star;
			if (emptyColor != 0) {
				ViewUtils.setTintedBackground(img, R.drawable.star, emptyColor);
				return;
			}
		}
		img.setImageResource(imgId);
	}
	
	/**
	 * Applies the optional settings colors to the portrait layout. The background color also tints
	 * the rating, distance, navigate and map elements, the title color tints headers and separator
	 * lines, and the description color tints body and event-time text. Each color whose parse
	 * gives zero is skipped, leaving the layout's own color.
	 */
	private void applyCustomColorsPoi() {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> settingsMap = app.getSettings().values;

		// bg color
		int bg_color = ViewUtils.parseColorOrZero(settingsMap, "customBackgroundColor");
		if (bg_color != 0) {
			findViewById(R.id.poiview_scroll).setBackgroundColor(bg_color);
			
			TextView tv = (TextView) findViewById(R.id.poiview_rate_text);
			tv.setTextColor(bg_color);
			
			tv = (TextView) findViewById(R.id.poiview_rate_num);
			tv.setTextColor(bg_color);
			
			ViewUtils.tintBackground(findViewById(R.id.poiview_rate_next), bg_color);
			ViewUtils.tintBackground(findViewById(R.id.poiview_more), bg_color); 
			
			tv = (TextView) findViewById(R.id.poiview_distance);
			tv.setTextColor(bg_color);
			
			tv = (TextView) findViewById(R.id.poiview_navigate);
			tv.setTextColor(bg_color);
			
			tv = (TextView) findViewById(R.id.poiview_map);
			tv.setTextColor(bg_color);
			
			ViewUtils.tintBackground(findViewById(R.id.poiview_distance_icon), bg_color);
			ViewUtils.tintBackground(findViewById(R.id.poiview_navigate_icon), bg_color);
			ViewUtils.tintBackground(findViewById(R.id.poiview_map_icon), bg_color);
		}

		// title color
		int titleColor = ViewUtils.parseColorOrZero(settingsMap, "customTitleColor");
		if (titleColor != 0) {
			((TextView) findViewById(R.id.poiview_title)).setTextColor(titleColor);
			
			findViewById(R.id.poiview_rate).setBackgroundColor(titleColor);
			ViewUtils.tintBackground(findViewById(R.id.poiview_more_places), titleColor);
			
			TextView tv = (TextView) findViewById(R.id.poiview_more_text);
			tv.setTextColor(titleColor);
			
			tv = (TextView) findViewById(R.id.poiview_more_voices);
			tv.setTextColor(titleColor);
			
			ViewUtils.tintBackground(findViewById(R.id.poiview_more_voices_line), titleColor);
			ViewUtils.tintBackground(findViewById(R.id.poiview_more_text_line), titleColor);
			ViewUtils.tintBackground(findViewById(R.id.poiview_poidata), titleColor);
		}

		// description color
		int descrColor = ViewUtils.parseColorOrZero(settingsMap, "customDescriptionColor");
		if (descrColor != 0) {
			((TextView) findViewById(R.id.poiview_content)).setTextColor(descrColor);
			((TextView) findViewById(R.id.poiview_event_time)).setTextColor(descrColor);
		}
	}

	/**
	 * Landscape version, which only sets the slider page background and the slider indicator text
	 * color.
	 */
	private void applyCustomColorsLandscape() {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> settingsMap = app.getSettings().values;
		
		// bg color
		int bg_color = ViewUtils.parseColorOrZero(settingsMap, "customBackgroundColor");
		if (bg_color != 0) {
			findViewById(R.id.poiview_landscape_new).setBackgroundColor(bg_color);
		}
		
		int txt_color = ViewUtils.parseColorOrZero(settingsMap, "customTitleColor");
		if (txt_color != 0) { 
			TextView tv = (TextView) findViewById(R.id.slider_indicator_text);
			tv.setTextColor(txt_color);
		}
	}

	/**
	 * Colors one child-group header inflated for the child POI list. It uses the category text
	 * color for text and icon and the title color for the header background.
	 */
	private void applyCustomColorsMorePois(View view) {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> settingsMap = app.getSettings().values;
		
		int txt_color = ViewUtils.parseColorOrZero(settingsMap, "assetsPoiListCategoryTextColor");
		if (txt_color != 0) {
			TextView tv = (TextView) view.findViewById(R.id.poiview_more_pois_text);
			tv.setTextColor(txt_color);
			ViewUtils.tintBackground(view.findViewById(R.id.poiview_more_pois_icon), txt_color);
		}

		int bg_color = ViewUtils.parseColorOrZero(settingsMap, "customTitleColor");
		if (bg_color != 0) {
			view.findViewById(R.id.poiview_more_pois).setBackgroundColor(bg_color);
		}
	}

	/**
	 * Colors one further-voice row: the title color for caption and icon, and the background color
	 * for the row.
	 */
	private void applyCustomColorsVoices(View view) {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> settingsMap = app.getSettings().values;
		
		int title_color = ViewUtils.parseColorOrZero(settingsMap, "customTitleColor");
		if (title_color != 0) {
			TextView tv = (TextView) view.findViewById(R.id.poi_extra_voice_caption);
			tv.setTextColor(title_color);
			ViewUtils.tintBackground(view.findViewById(R.id.poi_extra_voice_icon), title_color);
		}

		int bg_color = ViewUtils.parseColorOrZero(settingsMap, "customBackgroundColor");
		if (bg_color != 0) {
			view.findViewById(R.id.poi_extra_voices).setBackgroundColor(bg_color);
		}
	}

	/**
	 * A set title color wins over the passed highlight color for the child item's title. The
	 * highlight is used only when no title color is set, and the date line uses the description
	 * color.
	 */
	private void applyCustomColorsEventItem(View view, int highlightColor) {
		GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		Map<String, String> settingsMap = app.getSettings().values;

		int txt_color = ViewUtils.parseColorOrZero(settingsMap, "customTitleColor");
		if (txt_color != 0) {
			TextView tv = (TextView) view.findViewById(R.id.event_poi_item_title);
			tv.setTextColor(txt_color);
		} else

		if (highlightColor != 0) {
			TextView tv = (TextView) view.findViewById(R.id.event_poi_item_title);
			tv.setTextColor(highlightColor);
		}

		txt_color = ViewUtils.parseColorOrZero(settingsMap, "customDescriptionColor");
		if (txt_color != 0) {
			TextView tv = (TextView) view.findViewById(R.id.event_poi_item_date);
			tv.setTextColor(txt_color);
		}
	}
	
	/**
	 * Builds the view tree. The landscape slider layout is used only when the device is in
	 * landscape, the POI has pictures or an HTML file, and the screen is not returning from the
	 * full-screen viewer. Otherwise the portrait layout is built with audio bar, interior-map
	 * button and share panel.
	 */
	@Override
	protected void onCreatedDeferred() {
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
        Intent i = getIntent();
        // A POI is required in the intent extras. Later code dereferences it without a null check.
        poi = (POI) i.getExtras().get("poi");
        level  = (int) i.getExtras().getInt("level", 0);
        locationService = app.getRegistrableSingleton(GpsTracker.class);
        LicenseManager licenseManager  = app.getRegistrableSingleton(LicenseManager.class);
        // Every detail open is counted through PoiManager before any layout is chosen.
        GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementDetailView(poi.getId());
        // Only POIs with pictures or HTML content have a landscape presentation. All others, and
        // every POI while a screen reader is active, are locked to portrait.
        boolean landscape = (poi.getPictures().size() > 0 || poi.getHtmlFile() != null);
        if (!landscape || GuideAtHandApplication.getInstance().isScreenReaderActive()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && landscape && !returnedFromFullScreen) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.poiview_landscape_new);
            applyCustomColorsLandscape();
    	} else {
			final LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
	        setContentView(createLayoutView(R.layout.poiview));
	        applyCustomColorsPoi();
	        // The slider is hidden when there is nothing to slide or a screen reader is active.
	        if (GuideAtHandApplication.getInstance().isScreenReaderActive() || !landscape) findViewById(R.id.slider_container).setVisibility(View.GONE);
	        
	        // A coordinate of exactly 0,0 is treated as missing, so the location data row is
	        // hidden.
	        if (poi.getCoordinate().getLatitude() == 0f && poi.getCoordinate().getLongitude() == 0f) {
				findViewById(R.id.poiview_poidata).setVisibility(View.GONE);
			}
	        
	        final Map<String, Integer> mapData = poi.getInteriorMapData();
	        
	        if (mapData != null) {
	        	findViewById(R.id.poiview_interior_map).setVisibility(View.VISIBLE);
	        	
	        	Integer layerMapId = mapData.get("layer_map_id");
	        	
				// With no layer id the button opens the whole interior map by map_id. With a layer
				// id it opens the map centred on this POI.
				if (layerMapId == null || layerMapId == 0) {
					((TextView)findViewById(R.id.poiview_interior_map_text)).setText(localizedStrings.get("InteriorMapShowMap"));
					findViewById(R.id.poiview_interior_map).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(POIViewActivity.this, InteriorMapActivity.class);
							i.putExtra("map_id", mapData.get("map_id"));
							startActivity(i);
						}
					});
				} else {
					((TextView)findViewById(R.id.poiview_interior_map_text)).setText(localizedStrings.get("InteriorMapShowOnMap"));
					findViewById(R.id.poiview_interior_map).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(POIViewActivity.this, InteriorMapActivity.class);
							i.putExtra("poi", poi);
							startActivity(i);
						}
					});
				}
			}

			/* Initializing audio controller */
			findViewById(R.id.audio_control_container).setVisibility(View.VISIBLE);
	        // The control wraps the shared AudioPlayer singleton, so every POI screen drives the
	        // same playback.
	        audioPlayer = new AudioControl(POIViewActivity.this, player);
	        // Controls are hidden for a POI not visible under the licence, unless it is opened as
	        // a foretaste. A sound id of 0 hides them in any case.
	        if (!poi.isVisible(licenseManager) && !i.hasExtra("foretaste")) {
	        	audioPlayer.hideControls();
	        }
	        
	        // if there is no guide audio function
	        if (poi.getSoundFileId() == 0) {
	        	audioPlayer.hideControls();
	        }

	        if (poi.getHtmlFile() != null) {
				// One-shot override: it removes itself on first completion, marks the screen for
				// stop-on-back, and notifies the page. It stops playback only when autoPlay is
				// still set.
				player.setCompletionOverride(new PlaybackCompletionListener() {
					@Override
					public void onPlaybackComplete() {
						player.setCompletionOverride(null);
						refreshOnResume = true;
						onSoundEnded();
						if (autoPlay)
							player.stopPlayback();
					}
				});
				
				// if there is no guide audio function
		        if (poi.getSoundFileId() == 0) {
		        	refreshOnResume = true;
		        }
	        }
			
			//setting up the "share the poi" panel
	        ShareHelper.setupSharePanel(this, localizedStrings.get("FacebookSharePoi"), poi.getTitle()+" - GUIDE@HAND", "http://sightseeing.example/"+localizedStrings.getLanguage()+"/sight/"+poi.getId(), null);
	        ShareHelper.bindShareButton(this, poi.getTitle()+" http://sightseeing.example/"+localizedStrings.getLanguage()+"/sight/"+poi.getId());
	        ShareHelper.bindEmailButton(this, poi.getTitle(), StringUtils.truncateText(poi.getDescription(), 150)+"\n\n"+localizedStrings.get("FacebookSharePoi")+"\nhttp://sightseeing.example/"+localizedStrings.getLanguage()+"/sight/"+poi.getId(), null);

        }
    }
	
	/**
	 * Runs after the content is built. It reattaches the seek bar, restarts paused audio if the
	 * last screen left it active, replays any audio saved by a goto_poi link at its saved
	 * position, and refreshes the reminder state.
	 */
	@Override
    protected void initContent() {
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		player.bindSeekBar(POIViewActivity.this);
		// AudioPlayer.active is written by onPause, onStop and the back handlers. A paused player
		// with the flag set was interrupted by leaving the screen, so it is started again.
		if (player.isPaused() && AudioPlayer.active){
			player.start();
			if (this.audioPlayer != null){
				this.audioPlayer.setPlaying(false);
			}
		}
		if (pendingPoiId > 0 && pendingPosition > 0) {
			// The seek position is set before playGuideAudio, so playback starts at the saved
			// offset.
			player.setPendingSeekPosition(pendingPosition);
			player.playGuideAudio(Integer.toString(pendingPoiId));
			pendingPoiId = 0;
			pendingPosition = 0;
		}		
        if (!getIntent().hasExtra("foretaste")) {
        	autoPlay = false;
        }
        
		PoiManager poiManager  = app.getRegistrableSingleton(PoiManager.class);
		// Favorites and reminders are reloaded on each call, so a reminder added in
		// ReminderActivity shows up when the user comes back.
		poiManager.loadFavoritesAndReminders();
			
		if (poiManager.isReminder(poi)) {
			ImageView reminderIcon = findViewById(R.id.poiview_reminder_icon);
			TextView reminderText = findViewById(R.id.poiview_reminder_text);
	        
	        reminderIcon.setImageResource(R.drawable.reminder_enabled);
	        reminderText.setTextColor(reminderColor != 0 ? reminderColor : 0xffd6df27);
	        
			LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);

			Reminder userReminder = null;
			// Set only by the reminder button before ReminderActivity opens. The dialog appears
			// once for a saved reminder, and the flag is cleared even if none was found.
			if (reminderInfoPending) {
				userReminder = poiManager.getReminder(poi.getId());
				if (userReminder != null) { 
					new AlertDialog.Builder(this)
			  	    .setIcon(android.R.drawable.ic_dialog_alert) 
			  	    .setMessage(localizedStrings.get("RemainderInfo").replace("%1 ", "")+"\n"+formatDateTime(userReminder.getAlertTime()))
			  	    .setNeutralButton(localizedStrings.get("Close"), null) 
			  	    .show();
				}
				reminderInfoPending  = false;
			}
		}
    }
    
    /**
     * Fills the built layout. For HTML POIs it sets up the WebView and its custom link routing
     * first. In portrait it then fills every detail section, and in landscape it only sets up the
     * picture slider for non-HTML POIs.
     */
    @Override
    protected void onStartedDeferred() {
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		final AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		final LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
		final PoiManager poiManager  = app.getRegistrableSingleton(PoiManager.class);

		final LicenseManager licenseManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class);
		final HttpUtil httpUtil = GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);

		if (poi.getHtmlFile() != null) {
			findViewById(R.id.poiview_html_wv).setVisibility(View.VISIBLE);
			// Landscape keeps its layout as is. In portrait the scroll content is hidden and the
			// POI's mode values decide which panels stay.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else {
				findViewById(R.id.poiview_scroll).setVisibility(View.GONE);
				// A navigation bar mode of 0 hides the header. A sound player mode below 2 hides
				// the share panel, and below 1 also hides the audio panel.
				if (poi.getHtmlNavBarMode() == 0)
					findViewById(R.id.header).setVisibility(View.GONE);
				if (poi.getHtmlSoundPlayerMode() < 2)
					findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
				if (poi.getHtmlSoundPlayerMode() < 1)
					findViewById(R.id.audio_control_panel).setVisibility(View.GONE);
			}
			
			/* WebView to display HTML content */
			htmlView = (WebView)findViewById(R.id.poiview_html_wv);
			htmlView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			WebSettings s = htmlView.getSettings();
			s.setJavaScriptEnabled(true);
			// Exposes a LocalStore bound to the application to page scripts as "ghLocalStore".
			htmlView.addJavascriptInterface(new LocalStore(app), "ghLocalStore");
			htmlView.setInitialScale(1);
			s.setUseWideViewPort(true);
			s.setPluginState(WebSettings.PluginState.ON);
			s.setAllowFileAccess(true);
			s.setAllowContentAccess(true);
			// File-URL access rules are relaxed only for local HTML files. Remote http(s) pages
			// keep them off.
			boolean localContent = !(poi.getHtmlFile().startsWith("http://") || poi.getHtmlFile().startsWith("https://"));
			s.setAllowFileAccessFromFileURLs(localContent);
			s.setAllowUniversalAccessFromFileURLs(localContent);
			
			htmlView.requestFocus(View.FOCUS_DOWN);
			s.setBuiltInZoomControls(true);

			// The callback returns true for each link it handles itself. Checks run in order, so
			// an earlier prefix wins over a later one.
			WebViewUrlHandler.setupWebViewWithCallback(htmlView, this, null, false, new WebViewUrlHandler.WebViewCallback() {
				@Override
				public boolean shouldHandle(final String url) {
					// Both navigate and address links open the navigation dialog for this POI's
					// coordinate.
					if (url.startsWith("guideathand://action_navigate?") || url.startsWith("guideathand://action_address?")) {
						locationService.showNavigationDialog(POIViewActivity.this, poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
						return true;
					}
					if (url.startsWith("guideathand://action_showonmap?")) {
						openedMap = true;
						Intent i = new Intent(POIViewActivity.this, GAHMapActivity.class);
						i.putExtra("mode", "one_poi");
						// The map screen takes the POI under "extra_poi" or "poi" depending on its
						// runtime type.
						i.putExtra(poi instanceof ExtraPOI ? "extra_poi" : "poi", poi);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						return true;
					}

					if (url.startsWith("guideathand://goto_poireview?")) { 

						// prepare review link
						String uri = String.format(AppSettings.writeReviewUrlFormat, poi.getId(), localizedStrings.getLanguage(), poiManager.getReviewDbId(poi.getId()), "guideathand");

						// show 
						Intent i = new Intent(POIViewActivity.this, BrowserActivity.class);
						i.putExtra("url", uri);
						i.putExtra("schema", "guideathand");
						startActivityForResult(i, 1);

						return true;
					}
					
					if (url.startsWith("guideathand://action_email?")) {
						try {
							// Counts the email open, then starts a send intent addressed to the
							// POI's email. A cast or intent failure is only logged.
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
								.incrementOpenEmail(POIViewActivity.this.poi.getId());
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { ((ExtraPOI)POIViewActivity.this.poi).getEmail() });
							POIViewActivity.this.startActivity(intent);
						} catch (Exception ex) {
							POIViewActivity.this.log.error("Cannot send email!", ex);
						}
						return true;
					}

					if (url.startsWith("guideathand://action_call?")) {
						try {
							// The "target" query value picks the number: "phone2", "mobile", or
							// phone1 for anything else.
							Map<String, String> parms = UrlQueryParser.parseQuery(url);
							String phone = ((ExtraPOI)POIViewActivity.this.poi).getPhone1();
							if ("phone2".equals(parms.get("target"))) {
								phone = ((ExtraPOI)POIViewActivity.this.poi).getPhone2();
							}
							if ("mobile".equals(parms.get("target"))) {
								phone = ((ExtraPOI)POIViewActivity.this.poi).getMobile();
							}
							
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
							.incrementOpenPhone(POIViewActivity.this.poi.getId());
							String ph = "";
							// Keeps only '+' and digits for the dial URI. For example "+1 (23)
							// 456-78" becomes "tel:+12345678".
							for (int i = 0; i < phone.length(); i++) {
								if ("+0123456789".indexOf(phone.charAt(i)) != -1) {
									ph += phone.charAt(i);
								}
							}
							String uri = "tel:" + ph;
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse(uri));
							POIViewActivity.this.startActivity(intent);
						} catch (Exception ex) {
							POIViewActivity.this.log.error("Cannot call number!", ex);
						}
						return true;
					}
					
					if ("guideathand://html_back".equals(url)) {
						onHtmlBack();
						return true;
					}
							
					if ("guideathand://stop_sound".equals(url)) {
						player.clear();
						return true;
					}
					
					if (url.startsWith("guideathand://vote")) {
						// The Handler is created on the UI thread so that the reply dialog can be
						// posted back to it from the worker thread.
						final Handler handler = new Handler();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Map<String, String> prms = UrlQueryParser.parseQuery(url);
									// The payload "token=...&target=...&score=1" is DES-encrypted
									// with the page's token as key and Base64-encoded. It is
									// posted with device id, voting id and a fixed "hu" language
									// to the decoded base URL plus "rest/vote".
									String str = "token="+prms.get("token")+"&target="+prms.get("target")+"&score=1";
									byte[] bytes = DesEncryptor.encrypt(str.getBytes(), prms.get("token").getBytes());
									String u = URLDecoder.decode(prms.get("url"))+"rest/vote";
									Map<String, String> parms = new HashMap<String, String>();
									parms.put("data", HashUtils.encodeBase64(bytes));
									parms.put("device", licenseManager.getPhoneId());
									parms.put("voting", prms.get("voting"));
									parms.put("lang", "hu");
									String result = httpUtil.postUrlEncoded(u, parms);
									Log.i("voting", result);
									final JSONObject response = new JSONObject(result);
									handler.post(new Runnable() {
										@Override
										public void run() {
									new AlertDialog.Builder(POIViewActivity.this)
								  	    .setIcon(android.R.drawable.ic_dialog_info) 
								  	    .setMessage(response.optString("message", ""))
								  	    .setNeutralButton(localizedStrings.get("Close"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Closing the reply dialog finishes this screen.
												POIViewActivity.this.finish();
											}
										}) 
								  	    .show();
									}});
								} catch (Exception ex) {
									// Network, parse and encryption errors are only printed, and
									// no dialog is shown.
									ex.printStackTrace();
								}
							}
						}).start();
						return true;
					}
					
					if (url.startsWith("guideathand://play_sound?id=")) {
						// The prefix is 28 characters long, so the rest of the URL is the audio
						// id.
						String audioId = url.substring(28);
						player.playGuideAudio(audioId);
						POIViewActivity.this.audioPlayer.setPlaying(false);
						return true;
					}
					

					if ("guideathand://pause_sound".equals(url)) {
						player.pause();
						POIViewActivity.this.audioPlayer.setPlaying(true);
						return true;
					}

					if ("guideathand://resume_sound".equals(url)) {
						player.start();
						POIViewActivity.this.audioPlayer.setPlaying(false);
						return true;
					}

					if (url.startsWith("guideathand://html_can_rotate=")) {
						// The prefix is 30 characters long. Only "0" locks to portrait, and any
						// other value leaves orientation unchanged.
						String rot = url.substring(30);
						if ("0".equals(rot)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						return true;
					}
					
					if (url.startsWith("guideathand://create_moment?text=")) {
						// The prefix is 33 characters long. The decoded remainder becomes a moment
						// text in TrackManager.
						String text  = URLDecoder.decode(url.substring(33));
						TrackManager tm = app.getRegistrableSingleton(TrackManager.class);
						tm.createMoment(text, false);
						return true;
					}
					
					if (url.startsWith("guideathand://query_missing_pois?")) {
						try {
							// The text from character 40 on is split on commas into numeric ids.
							// Empty entries are skipped, and any non-numeric entry ends the whole
							// request through the catch.
							String params = url.substring(40);
							String[] ids = params.split(",");
							
							List<Integer> missing = new ArrayList<Integer>();
							
							for (String id: ids) {
								if (id == null) continue;
								if (id.isEmpty()) continue;
								int ii = Integer.parseInt(id);
								POI poi = poiManager.getExtraPoiById(ii);
								if (poi == null) {
									missing.add(ii);
								}
							}
							
							// Replies with the ids PoiManager does not know, as JavaScript that
							// calls queryMissingPois only if the page defines it. For example,
							// missing 12 and 40 give "queryMissingPois([12,40])".
							String result  = "if(typeof queryMissingPois == 'function') { queryMissingPois([";
							boolean first = true;
							for (int ii: missing) {
								if (first) {
									first = false;
								} else {
									result += ",";
								}
								result+=ii;
							}
							result+="]); }";
							htmlView.loadUrl("javascript:" + result);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}
					
					if (url.startsWith("guideathand://query_distance")) {
						try {
				            // Replies only when a location fix exists. The distance is truncated
				            // to whole meters and formatted in the stored unit.
				            if (locationService.getLocation() != null) {
					        	int distance = (int) TileMath.distanceMeters(poi.getCoordinate(), 
					        			new GAHGeoPoint(locationService.getLocation()));
					        	String unit = (String) app.getRegistrableSingleton(PersistentStore.class).get("distance_unit");
					        	String distStr = StringUtils.formatDistance(distance, unit);
								String result  = "if(typeof queryDistance == 'function') { queryDistance('" +distStr+ "'); }";
								htmlView.loadUrl("javascript:" + result);
				            }
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}

					// Consumed without any action.
					if (url.startsWith("guideathand://save_poi_stat")) {
						return true;
					}
					
					if (url.startsWith("guideathand://query_ratings")) {
						final Handler handler = new Handler();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Map<String, String> parms = new HashMap<String, String>();
									parms.put("id", Integer.toString(poi.getId()));
									parms.put("lang", localizedStrings.getLanguage());
									parms.put("stat", poiManager.getStatisticsJson());
									Log.i("stat", parms.get("stat"));
									// Both ratings start at -1, which is what the page receives
									// when the request or parsing fails. A reply "4,12" gives
									// queryRatings(4, 12), and statistics are cleared only after a
									// successful parse.
									int r1 = -1, r2 = -1;
									try {
										HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
										final String result = httpUtil.postFormData(
												"https://sightseeing.example/get_poi_review",
												parms);
										Log.i("res", result);
										String[] res = result.split(",");
										r1 = Integer.valueOf(res[0]);
										r2 = Integer.valueOf(res[1]);
										poiManager.clearStatistics();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									final int rating1 = r1, rating2 = r2;
									handler.post(new Runnable() {

										@Override
										public void run() {
											htmlView.loadUrl("javascript:if(typeof queryRatings == 'function') { queryRatings("+rating1+", "+rating2+"); }");
									}});
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
						return true;
					}
					
					if (url.startsWith("guideathand://goto_web_external")) {
						String u = UrlQueryParser.parseQuery(url).get("page");
						try {
							// If decoding throws, the still-encoded page value is opened.
							u = URLDecoder.decode(u, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						WebViewUrlHandler.openUrl(POIViewActivity.this, u, false);						
						return true;
					}

					// The video pattern is tried before the generic "mp4" suffix check.
					Matcher playVideoMatcher = playVideoPattern.matcher(url);
					if (playVideoMatcher.matches()) {
						playVideo(playVideoMatcher.group(1));
						return true;
					}

					if (url.endsWith("mp4")) {
						playVideo(url);
						return true;
					}
					
					// Saves the current guide audio and position for initContent but returns
					// nothing. Control falls through to the later checks, so the link ends with
					// false unless it is also an http(s) or pdf URL.
					if (url.startsWith("guideathand://goto_poi")) {
						openedMap = true;
						POIViewActivity.this.pendingPoiId = poi.getSoundFileId();
						POIViewActivity.this.pendingPosition = player.getCurrentPosition();
					}
					// Other http(s) links open through the shared URL handler. Links ending in
					// "pdf" are opened with the helper's flag set to true.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						WebViewUrlHandler.openUrl(POIViewActivity.this, url, false);
						return true;
					}
					else if (url.endsWith("pdf")) {
						WebViewUrlHandler.openUrl(POIViewActivity.this, url, true);
						return true;
					}
					return false;
				}
			});
			// The cache is cleared before each load so edited HTML files are read again.
			htmlView.clearCache(true);
			if (poi.getHtmlFile().startsWith("http://") || poi.getHtmlFile().startsWith("https://")) {
				if (httpUtil.isReachable()) {
					// Remote pages get the device id in place of "<DEVICE_ID>" and load only if
					// HttpUtil reports the network reachable. Otherwise a connection error dialog
					// is shown.
					String url = poi.getHtmlFile().replace("<DEVICE_ID>", licenseManager.getPhoneId());
					htmlView.loadUrl(url);
				} else {
		        	new AlertDialog.Builder(POIViewActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(localizedStrings.get("ConnectionError3"))
							.setNeutralButton(localizedStrings.get("Close"), null)
							.show();
				}
			} else {
	        	String additionalParams = null;
	        	String f = poi.getHtmlFile();
	        	String url = null;
	        	if (f.indexOf('?') > -1) {
	        		String[] parts = f.split("\\?");
	        		f = parts[0];
	        		additionalParams = parts[1];
	        	}
	        	f = AppSettings.resolveFile(f);
	        	url = "file://"+f;
	        	if (additionalParams != null) {
	        		additionalParams = additionalParams.replace("<DEVICE_ID>", 
	        				licenseManager.getPhoneId());
	        		additionalParams = additionalParams.replace("<DEVICE_TYPE>", "android");
	        		// "<OPENED_FROM>" is replaced only when the intent carries "openedFrom".
	        		// Without it the placeholder text stays in the URL.
	        		if (getIntent().hasExtra("openedFrom")) {
	        			additionalParams = additionalParams.replace("<OPENED_FROM>", getIntent().getStringExtra("openedFrom"));
	        		}

	        		String u = url + "?" + additionalParams;
					htmlView.loadUrl(u);
	        	} else {
					htmlView.loadUrl(url);
	        	}
			}
		} else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.poiview_html_wv).setVisibility(View.GONE);
			findViewById(R.id.poiview_scroll).setVisibility(View.VISIBLE);
		}
        
        // Saved before this screen installs its own completion listeners, so onStop can restore
        // it.
        this.playbackCallback = player.getCompletionListener(); 
        
        EmptyInitializer.initialize(this);
        Intent i = getIntent();
		final POI poi = (POI) i.getExtras().get("poi");
		guideAudioId = Integer.toString(poi.getSoundFileId());
		final LicenseManager poiLicenseManager = app.getRegistrableSingleton(LicenseManager.class);
		// Audio is treated as locked whenever the player already holds a track, so the play button
		// does not restart it.
		voiceLocked = player.hasPlayer();
        
		// Location callbacks go to this activity only when the caller did not pass
		// "without_navigation". onStop detaches it again.
		if (!i.hasExtra("without_navigation")) {
	        /* setting up location callbacks */ 
			navigationHolder = app.getRegistrableSingleton(ModeManager.class);
			LocationHost navigation = navigationHolder.getController();
			if (navigation != null) {
				navigation.attachActivity(POIViewActivity.this);
			}
		}
		
		/* setting title */
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        	findViewById(R.id.poiview_more).setVisibility(View.GONE);
        	// A hidden status above zero removes sharing, rating and element panels.
        	if (poi.getHiddenStatus() > 0) {
        		findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
				findViewById(R.id.poiview_rate).setVisibility(View.GONE);
				findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE);
			}
        	((TextView)findViewById(R.id.poiview_title)).setText(poi.getTitle().toUpperCase());
        	// For set id "102" two fixed phrases in the description are wrapped in bold, enlarged
        	// markup, and newlines become line breaks before HTML parsing.
        	if ("102".equals(AppSettings.setId)) {
        		String text = poi.getDescription().replaceAll("Tudtad?", "<b><big>Tudtad?</big></b>")
        		.replaceAll("Figyeld meg!", "<b><big>Figyeld meg!</big></b>")
        		.replaceAll("\n", "<br/>");
            	((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(text));
        	} else {
        		TextView poiviewContent = (TextView) findViewById(R.id.poiview_content);
        		Spanned content = Html.fromHtml(poi.getDescription());
        		String value = null;
        		if (content != null) {
        			value = content.toString(); 
        		}
        		// A description that parses to empty text hides the content view.
        		if ((value == null) || (value.isEmpty())) {
        			poiviewContent.setVisibility(View.GONE);
        		}else{
        			poiviewContent.setText(value);
        		}
        		((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(poi.getDescription()));
        	}
        	
        	// the audio bar that onCreatedDeferred hid for a locked POI stays hidden
        	if (poi.isVisible(poiLicenseManager) || i.hasExtra("foretaste")) {
        		audioPlayer.showControls();
        	}
			/* picture gallery */
			if (poi.getPictures().size() > 0) {
				// The zoom icon appears only when the overlay setting is on and the screen is in
				// portrait.
				if (AppSettings.overlayVisible && (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
					findViewById(R.id.imageZoomIcon).setVisibility(View.VISIBLE);
					findViewById(R.id.imageZoomIcon).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final POIViewActivity activity = POIViewActivity.this;
							final Context context = activity;
							// The full image name comes from the picture currently selected in the
							// slider.
							final int currentIndex = ((GAHGallery)findViewById(R.id.slider_gallery)).getSelectedItemPosition();
					        final String picName = ((POIPicture) poi.getPictures().get(currentIndex)).getName();
					        final String imgPathFull = AppSettings.fullImagesDir+"/"+picName+".jpg";
					        final File file = new File(imgPathFull);
							// An existing local file opens straight away. A missing one is
							// downloaded, and before the first download a dialog asks once per run
							// of the app, through the static AppSettings flag. Cancel also turns
							// the overlay off and hides the icon.
							if (file.exists()==false) {
						        if(!AppSettings.originalImageDownloadAsked){
						        	LocalizedStrings localizedStrings  = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
						        	new AlertDialog.Builder(activity)
						        			.setCancelable(false)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setMessage(localizedStrings.get("DownloadOriginalImagesAlert"))
											.setPositiveButton(localizedStrings.get("OK"), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													AppSettings.originalImageDownloadAsked = true;
													downloadOriginalImage(file, imgPathFull, picName, context);
												}
											})
											.setNegativeButton(localizedStrings.get("Cancel"), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													AppSettings.originalImageDownloadAsked = true;
													AppSettings.overlayVisible = false;
													findViewById(R.id.imageZoomIcon).setVisibility(View.GONE);
												}
											}).show();
						        }else{
									downloadOriginalImage(file, imgPathFull, picName, context);
						        }
					        } else {
								openFullScreenImage(imgPathFull, activity);
					        }
						}
					});
				}

		        galleryHelper.setupSlider(POIViewActivity.this, 
						new PoiPictureGalleryAdapter(POIViewActivity.this,
								poi.getPictures(), bitmapCache));

				// Starts the slider at the picture index passed by the caller.
				if(i.hasExtra("picture_index")){
					((GAHGallery)findViewById(R.id.slider_gallery)).setSelection(i.getIntExtra("picture_index", 0));
				}
				
				final List<POIPicture> pictures = poi.getPictures(); 
				((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Tapping a picture plays its video when it has one. Pictures without
						// video do nothing.
						POIPicture pic = pictures.get(arg2);
						if (pic.getVideo() != null) {
							playVideo(pic.getVideo());
						}
					}
				});
			} else {
				// Without pictures the slider itself is hidden.
				findViewById(R.id.slider_gallery).setVisibility(View.GONE);
			}
			

			findViewById(R.id.poiview_navigate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					locationService.showNavigationDialog(POIViewActivity.this, poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
				}
			});
			// The map button returns to the previous screen through goBack, unless the
			// from_poi_list branch below replaces the listener.
			findViewById(R.id.poiview_map).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			

	        // The distance line is filled only when a location fix exists.
	        if (locationService.getLocation() != null) {
		        int distance = (int) TileMath.distanceMeters(poi.getCoordinate(), 
		        		new GAHGeoPoint(locationService.getLocation()));
		        PersistentStore pstore = app.getRegistrableSingleton(PersistentStore.class);
		        String unit = (String)pstore.get("distance_unit");
				((TextView)findViewById(R.id.poiview_distance)).setText(StringUtils.formatDistance(
						distance, unit));
	        }
				
			// Only play/pause is offered here: forward, rewind and close are disabled.
			audioPlayer.setForwardEnabled(false);
			audioPlayer.setCloseEnabled(false);
			audioPlayer.setRewindEnabled(false);
			audioPlayer.setPlaying(!AudioPlayer.active);
			audioPlayer.setUpDownEnabled(player.hasPlayer());
			// Play starts the guide audio only when not locked. A completion listener that unlocks
			// the button is installed only if the player had no track or was paused before this
			// call.
			audioPlayer.setPlayPauseListener(new ActionCallback() {
				@Override
				public void onAction() {
					if (!voiceLocked) {
						player.playGuideAudio(guideAudioId);
						audioPlayer.setPlaying(false);
						audioPlayer.setUpDownEnabled(true);
						voiceLocked = true;
						if (!player.hasPlayer() || player.isPaused()) {
							player.setCompletionListener(new PlaybackCompletionListener() {
								@Override
								public void onPlaybackComplete() {
									voiceLocked = false;
									audioPlayer.setPlaying(true);
								}
							});
						}
					}
				}
			});
			
			HeaderButtons.showBackHeader(POIViewActivity.this);
			((TextView)findViewById(R.id.poiview_map)).setText(localizedStrings.get("Map"));
			((TextView)findViewById(R.id.poiview_navigate)).setText(localizedStrings.get("Navigate"));

			final LocalizedStrings localizedStringsCopy  = localizedStrings;
			final POI poiCopy = poi;
			
			// Event details are shown for the event type and for any category PoiManager marks as
			// an event category. The POI is cast to ExtraPOI here.
			if ((poi.getMainCategory() == PoiCategory.POI_TYPE_EVENT) || (poiManager.isEventCategory(poi.getMainCategory()))) {
				/* event details */
				final ExtraPOI extraPoi = (ExtraPOI) poi;
				Pair<Date, Date> p = null;
				final Date date;
				if (extraPoi.getIntervalls().size() > 0) {
					// A caller-given start and end take priority. Otherwise PoiManager finds the
					// next open time, from "actDay" when present, and the reminder uses its start.
					if (i.hasExtra("actDateTime")) {
						date = (Date) i.getSerializableExtra("actDateTime");
						Date date2 = (Date) i.getSerializableExtra("actDateTimeEnd");
						p = new Pair<Date, Date>(date, date2);
					} else {
						Date d = i.hasExtra("actDay") ? (Date) i.getSerializableExtra("actDay") : null;
						p = poiManager.getNextOpenTime(extraPoi, d);
						date = p != null ? p.first : null;
					}
					Date now = new Date();
					
					// The reminder button appears only for a future start on a POI not open around
					// the clock, and it replaces the header logo.
					if ((date != null) && (date.after(now) && !isOpenAllTheTime(extraPoi))) {
						findViewById(R.id.poiview_reminder_button).setVisibility(View.VISIBLE);
						findViewById(R.id.header_logo).setVisibility(View.GONE);
					}
				} else {
					date = null;
				}

				final TextView reminderText = (TextView) findViewById(R.id.poiview_reminder_text);
		        reminderText.setText(localizedStringsCopy.get("NeedReminder"));
			       
		        String color = app.getSettings().values.get("assetsYellowColor");
		        if (color != null) {
		        	try {
		        		this.reminderColor  =Color.parseColor("#"+color);
		        	} catch (Exception ex) {
		        		Log.e("assetsYellowColor", "", ex);
		        	}
		        }
				
				final ImageView reminderIcon = (ImageView) findViewById(R.id.poiview_reminder_icon);
				if (poiManager.isReminder(poi)) {
			        reminderText.setTextColor(reminderColor != 0 ? reminderColor : 0xffd6df27);
			        reminderIcon.setImageResource(R.drawable.reminder_enabled);
				} else {
			        reminderText.setTextColor(0xffe8e9ea);
				}

				final Date endDate = (p != null) ? p.second : null;
				
				findViewById(R.id.poiview_reminder_button).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggles the reminder. Removing it updates the icon and shows a
						// confirmation. Adding it sets reminderInfoPending and opens
						// ReminderActivity with the chosen start and end.
						if (poiManager.isReminder(poiCopy)) {
							poiManager.removeReminderForPoi(poiCopy);
							reminderText.setTextColor(0xffe8e9ea);
					        reminderIcon.setImageResource(R.drawable.reminder);
					        new AlertDialog.Builder(POIViewActivity.this)
					  	      .setIcon(android.R.drawable.ic_dialog_alert) 
					  	      .setMessage(localizedStringsCopy.get("RemainderDeleted"))
					  	      .setNeutralButton(localizedStringsCopy.get("Close"), null) 
					  	      .show();
						} else {
							reminderInfoPending = true;
							Intent i = new Intent(POIViewActivity.this, ReminderActivity.class);
				            i.putExtra("poi", extraPoi);
				            i.putExtra("actDate", date);
				            i.putExtra("actDateEnd", endDate);
				            POIViewActivity.this.startActivity(i);		    
						}
					}
				});
				
				if (extraPoi.getIntervalls().size() > 0) {
			        Calendar calendar = Calendar.getInstance(); 
					String fullStr = "";
			        // Each interval adds "year month day." plus " - year month day." when the end
			        // day differs, then a newline. The time ranges of the interval's first open
			        // day follow, joined by ", ", for example "09:00 - 12:00, 14:00 - 18:00".
			        for (OpenIntervall ip: extraPoi.getIntervalls()) {
				        calendar.setTime(ip.getFromDate());
				        fullStr += calendar.get(Calendar.YEAR)+" "+StringUtils.getMonthName(calendar.get(Calendar.MONTH))+" "+calendar.get(Calendar.DAY_OF_MONTH)+".";
				        if ((ip.getFromYear() != ip.getToYear()) || (ip.getFromMonth() != ip.getToMonth()) || (ip.getFromDay() != ip.getToDay())) {
					        calendar.setTime(ip.getToDate());
					        fullStr += " - "+calendar.get(Calendar.YEAR)+" "+StringUtils.getMonthName(calendar.get(Calendar.MONTH))+" "+calendar.get(Calendar.DAY_OF_MONTH)+".";
				        }
						fullStr += "\n";
				        boolean first = true;
				        if (ip.getOpenDays().size() > 0) {
				        	for (OpenDayIntervall odi: ip.getOpenDays().get(0).getDayIntervalls()) {
				        		if(!first) {
				        			fullStr += ", ";
				        		}
								fullStr += StringUtils.twoDigits(odi.getFromHour())+":"+StringUtils.twoDigits(odi.getFromMinute())+" - "+StringUtils.twoDigits(odi.getToHour())+":"+StringUtils.twoDigits(odi.getToMinute());
								first = false;
				        	}
				        	fullStr += "\n";
				        }
			        }
			        ((TextView)findViewById(R.id.poiview_event_time)).setText(fullStr);
		        } else {
		        	((TextView)findViewById(R.id.poiview_event_time)).setVisibility(View.GONE);
		        }
				
			}

			// The favorite icon and its accessibility text are set from the stored state and
			// switched together on each tap. stripAfterPipe is applied to the localized text each
			// time.
			if (poiManager.isPoiFavorite(poi)) {
				((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
				((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewUtils.stripAfterPipe(localizedStringsCopy.get("Accessibility_ShareIcons_Favorite_currentlyon")));
			} else {
				((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
				((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewUtils.stripAfterPipe(localizedStringsCopy.get("Accessibility_ShareIcons_Favorite_currentlyoff")));
			}

			findViewById(R.id.share_panel_favorite_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (poiManager.isPoiFavorite(poiCopy)) {
						poiManager.removeFavoritePoi(poiCopy);
						((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
						((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewUtils.stripAfterPipe(localizedStringsCopy.get("Accessibility_ShareIcons_Favorite_currentlyoff")));
					} else {
						poiManager.addFavorite(poiCopy);
						((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
						((ImageView)POIViewActivity.this.findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewUtils.stripAfterPipe(localizedStringsCopy.get("Accessibility_ShareIcons_Favorite_currentlyon")));
					}
				}
			});
			// Callers can remove the location data row with the "disable_poidata" extra.
			if (i.hasExtra("disable_poidata")) {
				findViewById(R.id.poiview_poidata).setVisibility(View.GONE);
			}
			/* voices */
			List<POIVoice> voices = poi.getExtraVoices();
			boolean showExtraVoices = false;
			if (i.hasExtra("showExtraVoices")) {
				showExtraVoices = i.getExtras().getBoolean("showExtraVoices");
			}
			// The further-voices list is shown only for more than one voice and when the caller
			// asked for it. Rows are click-enabled only if the POI is visible under the licence.
			if (voices.size() > 1 && showExtraVoices) {
				findViewById(R.id.poiview_more_voices_container).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.poiview_more_voices)).setText(localizedStringsCopy.get("FurtherVoices"));
			    LinearLayout v = (LinearLayout) POIViewActivity.this.findViewById(R.id.poiview_other_container);
			    v.removeAllViews();
				final ModeManager navigationHolder = app.getRegistrableSingleton(ModeManager.class); 
			    for (POIVoice voice: voices) {
			    	View layout0 = POIViewActivity.this.getLayoutInflater().inflate(R.layout.poi_extra_voice, null);
					applyCustomColorsVoices(layout0);
			    	((TextView)layout0.findViewById(R.id.poi_extra_voice_caption)).setText(voice.getCaption());
			    	View layout = layout0;
					
					v.addView(layout);
					if (poi.isVisible(poiLicenseManager)) {
						POIVoice v0 = voice;
						layout.setOnClickListener(new VoiceClickListener(this, player, navigationHolder, v0));
					}
			    }
			
			}

			// Scrolls to the bottom after layout, through post, and shows the seek bar.
			if (i.hasExtra("scroll_down")) {
				((ScrollView)findViewById(R.id.poiview_scroll)).post(new Runnable() { public void run() {
					((ScrollView)findViewById(R.id.poiview_scroll)).fullScroll(View.FOCUS_DOWN);
				}});
				audioPlayer.showSeekBar();
			}
			
			if (i.hasExtra("from_poi_list")) {
		        // Opening from a list starts the guide audio unless a track is already locked, the
		        // sound id is "0", or the POI is locked by licence. Either way the button is then
		        // treated as locked.
		        if (!voiceLocked && !"0".equals(guideAudioId) && poi.isVisible(poiLicenseManager)) {
		        	player.playGuideAudio(guideAudioId);
		        }
				voiceLocked = true;
				autoPlay = false;

				audioPlayer.setPlaying(false);
				audioPlayer.setUpDownEnabled(true);
				// The bar shows the idle state when the player has no track or is paused.
				audioPlayer.setPlaying(!player.hasPlayer() || player.isPaused());
				if (autoPlay) {
					AudioPlayer.active = false;
					if (poi.isVisible(poiLicenseManager)) {
						audioPlayer.setPlaying(true);
					}
					audioPlayer.setUpDownEnabled(false);
					audioPlayer.setPlaying(!AudioPlayer.active);
				}
				guideAudioId = Integer.toString(poi.getSoundFileId());
				// Replaces the earlier play listener with one that always installs the unlocking
				// completion listener after starting playback.
				audioPlayer.setPlayPauseListener(new ActionCallback() {
					@Override
					public void onAction() {
						if (!voiceLocked) {
							player.playGuideAudio(guideAudioId);
							audioPlayer.setPlaying(false);
							audioPlayer.setUpDownEnabled(true);
							voiceLocked = true;
							player.setCompletionListener(new PlaybackCompletionListener() {
								@Override
								public void onPlaybackComplete() {
									voiceLocked = false;
									audioPlayer.setPlaying(true);
								}
							});
						}
					}
				});

				player.setCompletionListener(new PlaybackCompletionListener() {

					@Override
					public void onPlaybackComplete() {
						voiceLocked = false;
						audioPlayer.setPlaying(true);
					}
				});
				
				// From a list, the map button opens the map focused on this POI instead of going
				// back.
				findViewById(R.id.poiview_map).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						openedMap = true;
						Intent i = new Intent(POIViewActivity.this, GAHMapActivity.class);
						i.putExtra("mode", "one_poi");
						i.putExtra(poi instanceof ExtraPOI ? "extra_poi" : "poi", poi);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}
			
			String txt = localizedStrings.get("NearBy");
			String cn = "";
			try {
			 cn = poiManager.getCategoryById(poi.getMainCategory()).getName().toLowerCase();
			} catch(Exception ex) {
				Log.e(getClass().getName(), "Cannot get category name! poi: "+poi.getId());
			}
			// "*1" in the localized "NearBy" text is replaced by the lowercased main category
			// name. If the lookup fails, the name is empty.
			txt = txt.replace("*1", cn);
			((TextView)findViewById(R.id.extra_poiview_more_text)).setText(txt);

			findViewById(R.id.extra_poiview_more_text).setVisibility(View.GONE);
			final String html, email, website, webTitle, phone1, phone2, mobile;

			website = poi.getWeb().trim();
			webTitle = poi.getWebTitle();
			
			String desc = poi.getDescription();
			// ExtraPOIs extend the description with address, each non-empty phone, fax, skype,
			// email and web line. The web line shows the web title if set, else the address.
			if (poi instanceof ExtraPOI) {
				ExtraPOI extraPoi = (ExtraPOI) poi;
				desc += "\n";
				if (!"".equals(extraPoi.getAddress())) {
					desc+="\n"+extraPoi.getAddress();
				}
				phone1 = extraPoi.getPhone1();

				if ((phone1 != null) && !"".equals(phone1)) {
					desc+="\nTel: "+phone1;
				}

				phone2 = extraPoi.getPhone2();
				
				if ((phone2 != null) && !"".equals(phone2)) {
					desc+="\nTel: "+phone2;
				}

				mobile =extraPoi.getMobile();
				
				if ((mobile != null) && !"".equals(mobile)) {
					desc+="\nTel: "+mobile;
				}

				String fax = extraPoi.getFax();
				
				if ((fax != null) && !"".equals(fax)) {
					desc+="\nfax: "+fax;
				}

				String skype = extraPoi.getSkype();
				
				if ((skype != null) && !"".equals(skype)) {
					desc+="\nskype: "+skype;
				}

				email = extraPoi.getEmail();
				
				if ((email != null) && !"".equals(email)) {
					desc+="\nEmail: "+email;
				}

				if ((website != null) && !"".equals(website)) {
					if ((webTitle != null) && !"".equals(webTitle)) {
						desc+="\nWeb: "+webTitle;
					} else {
						desc+="\nWeb: "+website;
					}
				}
				
		        // The "102" set again formats the raw description, so the appended contact lines
		        // are not shown in that case.
		        if ("102".equals(AppSettings.setId)) {
		        	String text = poi.getDescription().replaceAll("Tudtad?", "<b>Tudtad?</b>")
		        		.replaceAll("Figyeld meg!", "<b>Figyeld meg!</b>")
		        		.replaceAll("\n", "<br/>");
		        	((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(text));
		        } else {
		        	((TextView)findViewById(R.id.poiview_content)).setText(desc);
		        }

				html = extraPoi.getHtml();

				// Only an empty html value hides the more button. A non-empty value is opened in
				// BrowserActivity.
				if ("".equals(html)) {
					findViewById(R.id.poiview_more).setVisibility(View.GONE);
				} else {
					findViewById(R.id.poiview_more).setVisibility(View.VISIBLE);
					findViewById(R.id.poiview_more).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(POIViewActivity.this, BrowserActivity.class);
							i.putExtra("url", html);
							startActivity(i);
						}
					});
				}
			} else {
				// Plain POIs replace the content only when a website exists. Their contact fields
				// are null, so the loops below hide every contact row.
				if ((website != null) && !"".equals(website)) {
					if ((webTitle != null) && !"".equals(webTitle)) {
						desc+="\nWeb: "+webTitle;
					} else {
						desc+="\nWeb: "+website;
					}
					((TextView)findViewById(R.id.poiview_content)).setText(desc);
				}
				html = null;
				mobile = null;
				phone1 = null;
				phone2 = null;
				email = null;
			}

			ViewUtils.applyCustomFont(this, ((TextView)findViewById(R.id.poiview_content)));
			
			boolean extra = false;

			// Maps phone1, phone2 and mobile to the three call rows in order. Each non-empty
			// number is shown and dials its digits, and empty ones hide their row.
			for (int k = 0; k < 3; k++) {

				String phone = null;
				int v = 0;

				switch(k) {
				case 0: {
					phone = phone1;
					v = R.id.extra_poiview_phone_call;
					break;
				}
				case 1: {
					phone = phone2;
					v = R.id.extra_poiview_phone_call2;
					break;
				}
				case 2: {
					phone = mobile;
					v = R.id.extra_poiview_phone_call3;
					break;
				}
				}

				if ((phone != null) && !"".equals(phone)) {
					// Any shown contact row makes the description tappable to open the contacts
					// menu.
					extra = true;
					((TextView)findViewById(v)).setText(phone);
					final POI p = poi;
					final String phoneCopy = phone;
					findViewById(v).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
								.incrementOpenPhone(p.getId());
								String ph = "";
								for (int i = 0; i < phoneCopy.length(); i++) {
									if ("+0123456789".indexOf(phoneCopy.charAt(i)) != -1) {
										ph += phoneCopy.charAt(i);
									}
								}
								String uri = "tel:" + ph;
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse(uri));
								POIViewActivity.this.startActivity(intent);
							} catch (Exception ex) {
								POIViewActivity.this.log.error("Cannot call number!", ex);
							}
						}
					});
				} else {
					((TextView)findViewById(v)).setVisibility(View.GONE);
				}
			}

			if ((email != null) && !"".equals(email)) {
				extra = true;
				((TextView)findViewById(R.id.extra_poiview_email)).setText(email);
				final String mailCopy = email;
				findViewById(R.id.extra_poiview_email).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
								.incrementOpenEmail(poi.getId());
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailCopy });
							POIViewActivity.this.startActivity(intent);
						} catch (Exception ex) {
							POIViewActivity.this.log.error("Cannot send email!", ex);
						}
					}
				});
			} else {
				((TextView)findViewById(R.id.extra_poiview_email)).setVisibility(View.GONE);
			}

			if ((website != null) && !"".equals(website)) {
				extra = true;
				((TextView)findViewById(R.id.extra_poiview_web)).setText((webTitle != null) && !"".equals(webTitle) ? webTitle : website);
				final String siteCopy = website;
				findViewById(R.id.extra_poiview_web).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
								.incrementOpenWeb(poi.getId());
							WebViewUrlHandler.openUrl(POIViewActivity.this, siteCopy, false);
						} catch (Exception ex) {
							POIViewActivity.this.log.error("Cannot open web page!", ex);
						}
					}
				});
			} else {
				((TextView)findViewById(R.id.extra_poiview_web)).setVisibility(View.GONE);
			}
			
			if (extra) {
				((TextView)findViewById(R.id.extra_poiview_close)).setText(localizedStrings.get("Close"));
				findViewById(R.id.extra_poiview_close).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						findViewById(R.id.extra_poiview_menu).setVisibility(View.GONE);
					}
				});

				((TextView)findViewById(R.id.extra_poiview_contact)).setText(localizedStrings.get("Contacts"));
				findViewById(R.id.poiview_content).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						findViewById(R.id.extra_poiview_menu).setVisibility(View.VISIBLE);
					}
				});
			}

			// An ExtraPOI with a sound id starts its guide audio if the player holds no track, and
			// locks the button. Without a sound id the controls are hidden.
			if (poi instanceof ExtraPOI) {
				if (poi.getSoundFileId() != 0) {
					if (!player.hasPlayer()) {
						player.playGuideAudio(String.valueOf(poi.getSoundFileId()));
					}
					voiceLocked = true;
					audioPlayer.setPlaying(false);
					audioPlayer.setUpDownEnabled(true);
				} else {
					if (audioPlayer != null) audioPlayer.hideControls();
				}
				ExtraPOI extraPoi = (ExtraPOI) poi; 
				// Child POIs are listed only at the top level and only when there are any. Ids
				// unknown to PoiManager are skipped.
				if ((extraPoi.getPois().size() > 0) && (level<1)) {
					findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE);
					findViewById(R.id.poiview_event_more_pois_panel).setVisibility(View.VISIBLE);
	                List<PoiGroup> poiGroups = new ArrayList<PoiGroup>();

	                LinearLayout layout = (LinearLayout) findViewById(R.id.poiview_event_more_pois);
	                layout.removeAllViews();
			        
			        String color = app.getSettings().values.get("assetsYellowColor");
			        int yellowColor = 0;
			        if (color != null) {
			        	try {
			        		yellowColor = Color.parseColor("#"+color);
			        	} catch (Exception ex) {
			        		Log.e("assetsYellowColor", "", ex);
			        	}
			        }
					for (int id: extraPoi.getPois()) {
						POI p = poiManager.getExtraPoiById(id);
						if (p == null) continue;
						// The caption comes from the category's group title. Next comes the
						// localized key named in settings, which differs for event and non-event
						// parents, and last a fixed "EventsMorePoi" or "PoiMoreEvents" key.
						String caption = poiManager.getCategoryById(p.getMainCategory()).getGroupTitle();
						if (caption == null || "".equals(caption)) {
							caption = localizedStrings.get((extraPoi.getMainCategory() == PoiCategory.POI_TYPE_EVENT || (poiManager.isEventCategory(poi.getMainCategory())) ? 
									app.getSettings().values.get("defaultGroupTitleKeyInEventPOIDataVC"):
									app.getSettings().values.get("defaultGroupTitleKeyInNonEventPOIDataVC")));
						}
						if (caption == null || "".equals(caption)) {
							caption = localizedStrings.get((poiManager.isInEventCategory(extraPoi) ? "EventsMorePoi" : "PoiMoreEvents"));
						}
						
						PoiGroup poiGroup = null;
						// Linear search by caption, so children with equal captions share one
						// group and groups keep first-seen order.
						for (PoiGroup g: poiGroups) {
							if (caption.equals(PoiGroup.getTitle(g))) {
								poiGroup = g;
							}
						}
						
						if (poiGroup == null) {
							poiGroup = new PoiGroup(caption);
							poiGroups.add(poiGroup);
						}
						poiGroup.getPois().add((ExtraPOI)p);
					}
					
					for (final PoiGroup g: poiGroups) {
						{
					        final View layout0 = ViewUtils.inflateScaled(POIViewActivity.this, R.layout.poiview_group_element);
					        applyCustomColorsMorePois(layout0);
					        ((TextView)layout0.findViewById(R.id.poiview_more_pois_text)).setText(PoiGroup.getTitle(g));
					        layout.addView(layout0);
							for (final ExtraPOI p1: g.getPois()) {
								View v = ViewUtils.inflateScaled(POIViewActivity.this, R.layout.event_poi_item);
								
								((TextView)v.findViewById(R.id.event_poi_item_title)).setText(p1.getTitle());
								applyCustomColorsEventItem(v, yellowColor);
								ManagedImageView imgView = (ManagedImageView) v.findViewById(R.id.event_poi_item_image);
								// Each child gets a 57 by 62 thumbnail from PoiManager.
								final CachedBitmap img = PoiManager.loadPoiBitmap(p1, 57, 62);
								imgView.setImageBitmap(img);
								v.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										// The child opens with list extras and level+1, so its own
										// screen does not list children again.
										Intent i = new Intent(POIViewActivity.this, p1.getHtmlFile() != null ? HTMLPoiViewActivity.class : POIViewActivity.class);
										i.putExtra("level", POIViewActivity.this.level+1);
										i.putExtra("poi", p1);
										i.putExtra("from_poi_list", true);
										i.putExtra("without_navigation", true);
										i.putExtra("showExtraVoices", true);
										startPoiActivity(POIViewActivity.this, i, p1.getHtmlFile() != null, p1.hasPanorama());
									}
								});
								
								// The date line shows "month-name day. " of the first interval
								// and, if present, the first time range of its first open day.
								if (p1.getIntervalls().size() > 0) {
									OpenIntervall ip = p1.getIntervalls().get(0);  
									String s2 = "";
									Calendar c = Calendar.getInstance();
									c.setTime(ip.getFromDate());
									s2+= StringUtils.getMonthName(c.get(Calendar.MONTH))+" "+c.get(Calendar.DAY_OF_MONTH)+". ";
									if (ip.getOpenDays().size() > 0) {
										OpenDay d = ip.getOpenDays().get(0);
										if (d.getDayIntervalls().size() > 0) {
											OpenDayIntervall i1 = d.getDayIntervalls().get(0);
											s2+=StringUtils.twoDigits(i1.getFromHour())+":"+StringUtils.twoDigits(i1.getFromMinute())+" - "+StringUtils.twoDigits(i1.getToHour())+":"+StringUtils.twoDigits(i1.getToMinute());
										}
									}
									
									((TextView)v.findViewById(R.id.event_poi_item_date)).setText(s2);
								}
								layout.addView(v);
							}
						}
					}
				}
			}

	        // Autoplay runs only while the static autoPlay flag is still set, for a "play_voice"
	        // or "foretaste" intent. It then clears the flag, so it happens once.
	        if ((i.hasExtra("play_voice") && autoPlay) || (i.hasExtra("foretaste") && autoPlay)) {
	        	player.playGuideAudio(i.getStringExtra("play_voice"));
				voiceLocked = true;
				autoPlay = false;
				audioPlayer.setPlaying(false);
				audioPlayer.setUpDownEnabled(true);

	        }
			// A "1" setting hides ratings. Otherwise a background RatingFetcher loads them while
			// "loading" is shown.
			if ("1".equals(GuideAtHandApplication.getInstance().getSettings().values.get("ratingsInPoiDataDisabled"))) {
				findViewById(R.id.poiview_rate).setVisibility(View.GONE);
				findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE);
        	} else {
				((TextView)findViewById(R.id.poiview_rate_text)).setText(localizedStrings.get("loading"));
				new Thread(new RatingFetcher(this, poi, localizedStrings, poiManager, app)).start();
        	}
		} else {
			// The landscape slider is used only for non-HTML POIs, and picture taps play videos as
			// in portrait.
			if (poi.getHtmlFile() == null) {
				galleryHelper.setupSlider(POIViewActivity.this, 
						new PoiPictureLandscapeAdapter(POIViewActivity.this,
								poi.getPictures(), bitmapCache));
				final List<POIPicture> pictures = poi.getPictures(); 
				((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						POIPicture pic = pictures.get(arg2);
						if (pic.getVideo() != null) {
							playVideo(pic.getVideo());
						}
					}
				});
			}
		}
	}
	
	/**
	 * Request 1 is the review browser. Its returned URL must match a whole pattern:
	 * "empty_review?message=X" shows the decoded message, and "close_review?rowid=N" saves N as
	 * this POI's review. Both return without calling super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent data) {
		if (requestCode == 1 && returnCode == RESULT_OK) { // html review
			String url = data.getExtras().getString("url");
			Log.i("back url", url);
			Pattern p = Pattern.compile("empty_review\\?message=([^&]+).*");
		    Matcher m = p.matcher(url);
		    if (m.matches()) {
		    	String msg = m.group(1);
				msg = URLDecoder.decode(msg);
		    	new AlertDialog.Builder(POIViewActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(msg)
					.setNeutralButton("OK", null)
					.show();
		    	return;
		    }
		    p = Pattern.compile("close_review\\?rowid=([0-9]+).*");
		    m = p.matcher(url);
		    if (m.matches()) {
		    	String rowId = m.group(1);
		    	try {
		    		// A row id too large for an int throws, which is only printed.
		    		int id = Integer.valueOf(rowId);
					GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		    		app.getRegistrableSingleton(PoiManager.class)
		    				.saveReview(poi.getId(), id);
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		    }
		    return;
		}
		// Remembers the return from the full-screen viewer so the next content build stays in the
		// portrait layout.
		if (requestCode == 1337) {
			returnedFromFullScreen = true;
		}
		super.onActivityResult(requestCode, returnCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AudioPlayer player = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(AudioPlayer.class);
		// Records whether audio is running when the screen loses focus, for initContent to restart
		// it later.
		AudioPlayer.active = !player.isPaused();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Detaches this activity from the location controller only if it is still the one
		// attached, so a newer screen's attachment is kept.
		if (navigationHolder != null) {
			LocationHost navigation = navigationHolder.getController();
			if (navigation != null) {
				if (navigation.getActivity() == POIViewActivity.this) {
					navigation.attachActivity(null);
				}
			}
		}
		if (audioPlayer != null) {
			audioPlayer.setCloseEnabled(true);
		}
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		AudioPlayer player = app.getRegistrableSingleton(AudioPlayer.class);
		AudioPlayer.active = !player.isPaused();
		// HTML POIs give the player back the completion listener saved in onStartedDeferred.
		if (htmlView != null) player.setCompletionListener(this.playbackCallback);
	}

	/**
	 * Returns true when every interval has all 7 open days and each time range of its first day
	 * runs 00:00 to 24:00. Only the first day's ranges are checked, and a POI with no intervals
	 * also returns true.
	 */
	private boolean isOpenAllTheTime(ExtraPOI poi) {
		if (poi.getIntervalls().size() > 0) {
			for (OpenIntervall oi: poi.getIntervalls()) {
				if (oi.getOpenDays().size() != 7) {
					return false;
				}
				for (OpenDayIntervall odi: oi.getOpenDays().get(0).getDayIntervalls()) {
					if (!((odi.getFromHour() == 0) && (odi.getFromMinute() == 0) && (odi.getToHour() == 24) && (odi.getToMinute() == 0))) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
