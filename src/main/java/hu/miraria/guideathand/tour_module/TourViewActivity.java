/*
 * Shows the detail screen for a single tour: title, description, picture slider, price, distance
 * from the user, and one of three button menus. onCreatedDeferred chooses the layout by
 * orientation and, in portrait, sets up the price and sharing. onStartedDeferred fills the views.
 * It picks the start, buy or download menu based on whether the tour's content file exists on disk
 * and whether the tour has a valid license. It then applies custom colours and, when online,
 * checks for content updates. Every method reads the tour from the intent extra "tour". The
 * preferences field is assigned in onStartedDeferred and later read by openTour and the delete
 * handler. Downloads go through performDownload, which posts a statistics call, starts the
 * download flow and then queues the tour's maps.
 */
package hu.miraria.guideathand.tour_module;

import app.geo.TileMath;
import app.http.HttpUtil;
import app.maps.MapManager;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import localization.LocalizedStrings;
import app.tours.LandscapeGalleryAdapter;
import app.tours.PortraitGalleryAdapter;
import app.ui.EmptyInitializer;
import app.ui.FileUtil;
import app.ui.HeaderButtons;
import app.ui.LicenseManager;
import app.ui.ShareHelper;
import app.ui.SliderHelper;
import app.ui.StringUtils;
import app.ui.ViewUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jwetherell.quick_response_code.CaptureActivity;

import hu.miraria.guideathand.BuyActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.ContentDownloader;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TourViewActivity extends GAHActivity {
    /**
     * Assigned in onStartedDeferred. openTour and the delete confirmation read it through this
     * field, so those paths rely on onStartedDeferred having run first.
     */
    private PersistentStore preferences;
    /**
     * Assigned only in the portrait branch of onCreatedDeferred. openTour uses this field for its
     * dialog texts, while the other methods look up their own local LocalizedStrings instance.
     */
    LocalizedStrings localizer;
    /**
     * Builds the picture slider. onStartedDeferred gives it a portrait or landscape gallery
     * adapter depending on orientation.
     */
    private SliderHelper sliderHelper = new SliderHelper();

    /**
     * OK handler of the offline-map warning in openTour. It passes only the text before the first
     * "#" as "prefered_map", so "city#2" becomes "city". The dialog and button arguments are not
     * used.
     */
    private void startWithPreferredMap(String mapName, Intent intent, DialogInterface dialogInterface, int i) {        
        intent.putExtra("prefered_map", mapName.split("#")[0]);
        startActivity(intent);
    }

    /**
     * Cancel handler of the same warning. It opens the map without any preferred map extra.
     */
    private void startDirect(Intent intent, DialogInterface dialogInterface, int i) {
        startActivity(intent);
    }

    /**
     * Reads colour strings from the app settings values. A parsed result of 0 is treated as "no
     * custom colour", and the layout defaults are kept. It touches views in all three menus, so it
     * must run after setContentView has loaded the portrait layout.
     */
    private void applyCustomColors(String tourId) {
    	GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
    	boolean hasPurchase = app.getRegistrableSingleton(LicenseManager.class).hasValidLicense(tourId);

        Map<String, String> data = GuideAtHandApplication.getInstance().getSettings().values;
        int bgColor = ViewUtils.parseColorOrZero(data, "customBackgroundColor");
        // Unlicensed tours show the price text in the background colour; a licensed tour overrides
        // this below.
        int priceColor = bgColor;
        
        if (bgColor != 0) {
        	findViewById(R.id.tourview).setBackgroundColor(bgColor);
        	
        	ViewUtils.tintBackground(findViewById(R.id.tourview_info_bg), bgColor);
        	
        	((TextView)findViewById(R.id.tourview_navigate_text)).setTextColor(bgColor);
        	((TextView)findViewById(R.id.tourview_start_text)).setTextColor(bgColor);
        	((TextView)findViewById(R.id.tourview_buy_text)).setTextColor(bgColor);
        	((TextView)findViewById(R.id.tourview_preview_text)).setTextColor(bgColor);
        	((TextView)findViewById(R.id.tourview_download_and_buy_text)).setTextColor(bgColor);
        	((TextView)findViewById(R.id.tourview_download_text)).setTextColor(bgColor);
        	
        	ViewUtils.tintBackground(findViewById(R.id.tourview_navigate), bgColor);
        	ViewUtils.tintBackground(findViewById(R.id.tourview_start), bgColor);
        	ViewUtils.tintBackground(findViewById(R.id.tourview_buy), bgColor);
        	ViewUtils.tintBackground(findViewById(R.id.tourview_preview), bgColor);
        	ViewUtils.tintBackground(findViewById(R.id.tourview_download_and_buy), bgColor);
        	ViewUtils.tintBackground(findViewById(R.id.tourview_download), bgColor);
        }
        
        // For a licensed tour the price text takes the image-viewer dots colour instead. If that
        // key yields 0, the price text colour stays as in the layout.
        if (hasPurchase) {
        	priceColor = ViewUtils.parseColorOrZero(data, "customImageViewerDotsColor");
        }
        
        if (priceColor != 0) {
        	((TextView)findViewById(R.id.tourview_price)).setTextColor(priceColor);
        }
        
        // The title colour also colours the footer, the three stat texts, all three menu bars and
        // the stat icons.
        int accentColor = ViewUtils.parseColorOrZero(data, "customTitleColor");
        if (accentColor != 0) {
	        ((TextView)findViewById(R.id.tourview_title)).setTextColor(accentColor);
	        findViewById(R.id.tourview_footer).setBackgroundColor(accentColor);
	        
	        ((TextView)findViewById(R.id.tourview_distance)).setTextColor(accentColor);
	        ((TextView)findViewById(R.id.tourview_avgTime)).setTextColor(accentColor);
	        ((TextView)findViewById(R.id.tourview_length)).setTextColor(accentColor);
	        
	        findViewById(R.id.tourview_basic_menu).setBackgroundColor(accentColor);
	        findViewById(R.id.tourview_buy_menu).setBackgroundColor(accentColor);
	        findViewById(R.id.tourview_download_menu).setBackgroundColor(accentColor);
	        
	        ViewUtils.tintBackground(findViewById(R.id.tourview_distance_icon), accentColor);
	        ViewUtils.tintBackground(findViewById(R.id.tourview_avgTime_icon), accentColor);
	        ViewUtils.tintBackground(findViewById(R.id.tourview_length_icon), accentColor);
        }
        
        // accentColor is reused here as the price background colour. A licensed tour uses the
        // current-dot colour, falling back to the gray resource. An unlicensed tour keeps the
        // title colour if one is set. Otherwise it gets the priceText colour only when the tour
        // has an entry in the price map, so a free tour with no title colour gets no price
        // background.
        if (hasPurchase) {
        	accentColor = ViewUtils.parseColorOrZero(data, "customCurrentImageViewerDotColor");
        	
        	if (accentColor == 0) {
        		accentColor = getResources().getColor(R.color.gray);
        	}
        } else {
        	if (accentColor == 0) {
        		Map<String, String> sessionInfo = app.getRegistrableSingleton(TourLoader.class).loadPrices();
        		if ((sessionInfo != null) && (sessionInfo.containsKey(tourId))) {
        			accentColor = getResources().getColor(R.color.priceText);
        		}
        	}
        }
        
        if (accentColor != 0) {
        	findViewById(R.id.tourview_price).setBackgroundColor(accentColor);
        }
        
        // The description text colour is independent of the license and price state.
        int descriptionColor = ViewUtils.parseColorOrZero(data, "customDescriptionColor");
        if (descriptionColor != 0) {
        	((TextView)findViewById(R.id.tourview_content)).setTextColor(descriptionColor);
        }
    }
    
    /**
     * Picks the price label. If the tour id is a key in the loaded price map and has no valid
     * license, the label is the mapped price string. If it is in the map and licensed, the label
     * is localized "Bought". If the map is null or lacks the id, the label is "Free".
     */
    private void updatePrice(String tourId) {
    	GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
    	LocalizedStrings localizer = app.getRegistrableSingleton(LocalizedStrings.class);
    	
    	String text;
		Map<String, String> sessionInfo = app.getRegistrableSingleton(TourLoader.class).loadPrices();
		if ((sessionInfo != null) && (sessionInfo.containsKey(tourId))) {
			LicenseManager licenseManager = app.getRegistrableSingleton(LicenseManager.class);
			if (!licenseManager.hasValidLicense(tourId)) {
				text = sessionInfo.get(tourId);
			} else {
				text = localizer.getString("Bought");
			}
		} else {
			text = localizer.getString("Free");
		}
    	((TextView)findViewById(R.id.tourview_price)).setText(text);
    }
    
    /**
     * Called right after the QR drawable is set as the start button's background. When a custom
     * background colour exists, setBackgroundColor replaces that drawable with a plain colour.
     */
    private void applyStartBackground() {
        Map<String, String> data = GuideAtHandApplication.getInstance().getSettings().values;
        int bgColor = ViewUtils.parseColorOrZero(data, "customBackgroundColor");
        
        if (bgColor != 0) {
        	findViewById(R.id.tourview_start).setBackgroundColor(bgColor);
        }
    }
    
    /**
     * Shows the basic menu for a downloaded, licensed tour. By default both start views open the
     * tour map and both navigate views open the GPS navigation dialog toward the tour's start
     * coordinates. packageType 1 rewires start to the QR scanner and packageType 2 to the sights
     * list. Any other value keeps the map start. Later setOnClickListener calls replace the
     * earlier listeners on the same view.
     */
    private void setupStartButton(int packageType) {
        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
 		final LocalizedStrings localizer = app.getRegistrableSingleton(LocalizedStrings.class);
        // Assumes the intent extras are present and hold a Tour under "tour"; a missing bundle
        // would throw here.
        final Tour tour = (Tour)getIntent().getExtras().get("tour");
        final GpsTracker gpsTracker = app.getRegistrableSingleton(GpsTracker.class);
        
        findViewById(R.id.tourview_download_menu).setVisibility(View.GONE);
        findViewById(R.id.tourview_basic_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.tourview_buy_menu).setVisibility(View.GONE);
        
        // The start button and its label both go through openTour, which handles the offline-map
        // preference.
        findViewById(R.id.tourview_start).setOnClickListener(v -> onStartClicked(tour, v));
        
        findViewById(R.id.tourview_start_text).setOnClickListener(v -> onStartTextClicked(tour, v));
        
        findViewById(R.id.tourview_navigate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gpsTracker.showNavigationDialog(TourViewActivity.this, tour.getLatitude(), tour.getLongitude());
			}
		});
        
        findViewById(R.id.tourview_navigate_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gpsTracker.showNavigationDialog(TourViewActivity.this, tour.getLatitude(), tour.getLongitude());
			}
		});
        
        ((TextView)findViewById(R.id.tourview_start_text)).setText(localizer.getString("Start"));
        ((TextView)findViewById(R.id.tourview_navigate_text)).setText(localizer.getString("Navigate"));
        
		// Both start views are replaced by listeners that open CaptureActivity.
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and clears the
		// activities above it.
		if (packageType == 1) {
			((TextView) findViewById(R.id.tourview_start_text)).setText(localizer.getString("ReadQRCode"));
			findViewById(R.id.tourview_start).setBackgroundResource(R.drawable.qr);
			applyStartBackground();

            findViewById(R.id.tourview_start_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.gc();
	            	Intent intent = new Intent(TourViewActivity.this, CaptureActivity.class);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	startActivity(intent);
				}
			});

			findViewById(R.id.tourview_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.gc();
					Intent intent = new Intent(TourViewActivity.this, CaptureActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		
		// A single listener is shared by the start button, its label, the title, the description
		// and every gallery item, so tapping any of them opens the tour's sights.
		if (packageType == 2) {
			((TextView)findViewById(R.id.tourview_start_text)).setText(localizer.getString("Sights"));
			findViewById(R.id.tourview_start).setBackgroundResource(R.drawable.tourdata_button_poilist);
			
			final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	System.gc();
                	// The tour id must be a numeric string; any other value makes Integer.parseInt
                	// throw a NumberFormatException on click.
                	final ExtraPOI walkPoi = getExtraPoiForTour(TourViewActivity.this, Integer.parseInt(tour.getId()));
                	
                	// When no single POI is linked to this walk, the category list opens filtered
                	// by "walk_id". When exactly one is linked, that POI opens directly.
                	if (walkPoi == null) {
                		Intent intent = new Intent(TourViewActivity.this, POICategoryListActivity.class);
                    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    	intent.putExtra("walk_id", Integer.parseInt(tour.getId()));
                        startActivity(intent);
                	} else {
                		POICategoryListActivity.openPoi(walkPoi, TourViewActivity.this);
                	}
                }
			};
			findViewById(R.id.tourview_start_text).setOnClickListener(listener);
			findViewById(R.id.tourview_start).setOnClickListener(listener);
			findViewById(R.id.tourview_title).setOnClickListener(listener);
			findViewById(R.id.tourview_content).setOnClickListener(listener);
			((GAHGallery) findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onClick(view);
                }
            });
		}
    }
    
    /**
     * Shows the buy menu for a tour whose content is on disk but has no valid license. Preview
     * opens the map with the tour. The buy button, its label, the start button, the title, the
     * description and the gallery items all start the purchase for this tour id.
     */
    private void setupBuyMenu() {
        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
 		final LocalizedStrings localizer = app.getRegistrableSingleton(LocalizedStrings.class);
        final Tour tour = (Tour)getIntent().getExtras().get("tour");
        
        findViewById(R.id.tourview_download_menu).setVisibility(View.GONE);
        findViewById(R.id.tourview_basic_menu).setVisibility(View.GONE);
        findViewById(R.id.tourview_buy_menu).setVisibility(View.VISIBLE);
        
        ((TextView)findViewById(R.id.tourview_buy_text)).setText(localizer.getString("Buy"));
        ((TextView)findViewById(R.id.tourview_preview_text)).setText(localizer.getString("Preview"));
        
        findViewById(R.id.tourview_preview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TourViewActivity.this, GAHMapActivity.class);
	            intent.putExtra("tour", tour);
	            startActivity(intent);
			}
		});
        
        findViewById(R.id.tourview_preview_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TourViewActivity.this, GAHMapActivity.class);
	            intent.putExtra("tour", tour);
	            startActivity(intent);
			}
		});
        
        // One shared listener, so every tappable area on the screen leads to BuyActivity.startBuy
        // with the tour id.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	BuyActivity.startBuy(TourViewActivity.this, tour.getId());
            }
        };

        findViewById(R.id.tourview_buy).setOnClickListener(listener);
        findViewById(R.id.tourview_buy_text).setOnClickListener(listener);
        findViewById(R.id.tourview_start).setOnClickListener(listener);
        findViewById(R.id.tourview_title).setOnClickListener(listener);
        findViewById(R.id.tourview_content).setOnClickListener(listener);
        ((GAHGallery) findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick(view);
            }
        });
    }
    
    /**
     * Shows the download menu when the tour's content file is missing. The plain download button
     * passes the intent's "free" extra (default false) as startBuyFlow. The download-and-buy
     * button always passes true, which routes the flow through BuyActivity.
     */
    private void setupDownloadMenu(boolean isPurchased) {
    	final boolean isFree = getIntent().getBooleanExtra("free", false);
 		
    	final LocalizedStrings localizer = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class);
        
    	findViewById(R.id.tourview_download_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.tourview_basic_menu).setVisibility(View.GONE);
        findViewById(R.id.tourview_buy_menu).setVisibility(View.GONE);
        
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	triggerDownload(TourViewActivity.this, isFree);
            }
        };
        
        findViewById(R.id.tourview_download).setOnClickListener(listener);
        findViewById(R.id.tourview_download_text).setOnClickListener(listener);
        findViewById(R.id.tourview_start).setOnClickListener(listener);
        findViewById(R.id.tourview_title).setOnClickListener(listener);
        findViewById(R.id.tourview_content).setOnClickListener(listener);
        ((GAHGallery) findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick(view);
            }
        });
        findViewById(R.id.tourview_download_and_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerDownload(TourViewActivity.this, true);
			}
		});
        findViewById(R.id.tourview_download_and_buy_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerDownload(TourViewActivity.this, true);
			}
		});
    	
    	((TextView)findViewById(R.id.tourview_download_text)).setText(localizer.getString("Download"));
        ((TextView)findViewById(R.id.tourview_download_and_buy_text)).setText(localizer.getString("DownloadAndBuy"));
        
        // The download-and-buy option is hidden when the tour is already licensed or the "free"
        // extra is set, leaving only the plain download.
        if (isPurchased || isFree) {
        	findViewById(R.id.tourview_download_and_buy).setVisibility(View.GONE);
        	findViewById(R.id.tourview_download_and_buy_text).setVisibility(View.GONE);
        }
    }
    
    /**
     * Static accessors let anonymous listeners reach the private members. getPreferences returns
     * null until onStartedDeferred has assigned the field.
     */
    static PersistentStore getPreferences(TourViewActivity activity) {
    	return activity.preferences;
    }
    
    static void triggerDownload(TourViewActivity activity, boolean startBuyFlow) {
        activity.performDownload(startBuyFlow);
    }
    
    static ExtraPOI getExtraPoiForTour(TourViewActivity activity, int tourId) {
    	return activity.findExtraPoi(tourId);
    }

    /**
     * Without network it shows only an alert and does nothing else. With network it clears the POI
     * cache, sends a statistics post, and starts the download flow with either BuyActivity or
     * TourViewActivity as the target. If the flow cannot start, it shows an error dialog and
     * returns before any map is queued. Otherwise it queues every map of the tour and clears the
     * tour's data.
     */
    private void performDownload(boolean startBuyFlow)
    {
		final GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
 		final LocalizedStrings localizer = app.getRegistrableSingleton(LocalizedStrings.class);
		final HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
		
        if (!httpUtil.isReachable()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(localizer.getString("WalkRequiresInternet"))
                    .setNeutralButton(localizer.getString("Close"), null).show();
        } else {
            PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
            // Clearing the cache makes POI lists reload after the new content arrives.
            poiManager.clearCache();

            final Tour tour = (Tour)getIntent().getExtras().get("tour");

            // The statistics post sits in its own try block, so a failure is only printed and the
            // download still proceeds.
            try {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("type", "tour");
                parameters.put("language", localizer.getLanguage());
                parameters.put("tourId", tour.getId());
                app.getSettings();
                httpUtil.postFormData("https://tours-portal.example/statistics", parameters);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // These are the same event, lang and walk_id parameters that the update check in
            // onStartedDeferred sends to ContentDownloader.
            HashMap<String, String> initialParams = new HashMap<>();
            initialParams.put("event", "walk");
            initialParams.put("lang", localizer.getLanguage());
            initialParams.put("walk_id", tour.getId());

            HashMap<String, Serializable> serializableSettings = new HashMap<>();
            serializableSettings.put("tour", tour);

            // In the buy flow the tour id is added to the serializable settings next to the Tour,
            // and BuyActivity is passed as the flow's target activity.
            if (startBuyFlow) {
                serializableSettings.put("tourId", tour.getId());
                if (!DownloadActivity.startDownloadFlow(this, BuyActivity.class, initialParams, serializableSettings, false, 0, true, false))
                {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Nem lehet tartalmat letölteni!")
                            .setPositiveButton("OK", null)
                            .show();
                    // Returning here skips the map downloads and the data reset, because no
                    // content flow was started.
                    return;
                }
            }
            else if (!DownloadActivity.startDownloadFlow(this, TourViewActivity.class, initialParams, serializableSettings, false, 0, true, false)) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Nem lehet tartalmat letölteni!")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            // Each id returned by tour.getMaps() is handed to MapManager separately; an empty list
            // queues nothing.
            final MapManager mapManager = app.getRegistrableSingleton(MapManager.class);
            for (String map : tour.getMaps()) {
                mapManager.startDownloadById(map);
            }

            // This clears the data on the Tour instance read from this activity's intent, after
            // the maps have been queued.
            tour.setData(null);
        }
    }

    /**
     * Takes the POIs from PoiManager's filtered list for filter 2 and keeps those whose walk id
     * equals tourId. It returns a POI only when exactly one matches. For example, two POIs with
     * walk id 7 give null, as do none.
     */
    private ExtraPOI findExtraPoi(int tourId) {
    	List<ExtraPOI> pois = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getFilteredPois(2);
        
    	List<ExtraPOI> filteredPois = new ArrayList<ExtraPOI>();
        for (ExtraPOI poi : pois) {
        	if (poi.getWalkId() == tourId) {
        		filteredPois.add(poi);
        	}
        }
        
        if (filteredPois.size() != 1) {
        	return null;
        }
        
        return filteredPois.get(0);
    }
    
    private void onStartClicked(final Tour tour, View view) {
        openTour(tour);
    }
    
    private void onStartTextClicked(final Tour tour, View view) {
        openTour(tour);
    }
    
    /**
     * Opens the map activity for the tour and does nothing for a null tour. If "map_offline" is
     * missing or true, the preferred map (the part before "#") is added silently. If it is false
     * and the tour names a preferred map, a warning dialog lets OK include the map and Cancel
     * start without it.
     */
    public void openTour(final Tour tour) {
    	if (tour == null) {
    		return;
    	}
    	
    	int mapType = 0;
        // The stored value is cast to Boolean, and a missing key is treated the same as true,
        // meaning offline.
        Boolean useOfflineMap = (Boolean)preferences.get("map_offline");
        if ((useOfflineMap == null) || (useOfflineMap == true)) {
            mapType = 1;
        }

        final Intent intent = new Intent(TourViewActivity.this, GAHMapActivity.class);
        intent.putExtra("tour", tour);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (mapType == 0) {
            final String mapName = tour.getPreferedMap();
        	if (mapName != null) {
        		new AlertDialog.Builder(this)
	                .setMessage(localizer.getString("WalkHasOfflineMapWarning"))
	                .setPositiveButton(localizer.getString("OK"), (dialog, which) -> startWithPreferredMap(mapName, intent, dialog, which))
	                .setNegativeButton(localizer.getString("Cancel"), (dialog, which) -> startDirect(intent, dialog, which)).show();
	
	        	// The dialog buttons start the activity themselves, so returning here avoids a
	        	// second startActivity below.
	        	return;
        	}
        } else {
        	String mapName = tour.getPreferedMap();
        	if (mapName != null) {        		
        		// The same split as in startWithPreferredMap: "city#2" is passed as "city".
        		intent.putExtra("prefered_map", mapName.split("#")[0]);
        	}
        }
        
        startActivity(intent);
    }

    /**
     * Besides the normal back handling, it resets SliderHelper's static selected index so the
     * slider position is not carried over.
     */
    @Override
    public void goBack() {
    	super.goBack();
    	SliderHelper.resetSelectedIndex();
    }
    
    /**
     * Landscape mode gets a fullscreen window and the landscape layout with no price or share
     * controls. Portrait mode loads the full layout, hides the favourite control, sets the price,
     * and wires the share panel, share button and e-mail button. Each of these uses a tour link
     * built from the current language and the tour id.
     */
    @Override
    public void onCreatedDeferred() {
        boolean landscapeMode = getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE;
        if (landscapeMode) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        	                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.tourview_landscape);
        } else {
            this.setContentView(R.layout.tourview);

            ShareHelper.hideFavorite(this);

            Tour tour = (Tour)getIntent().getExtras().get("tour");

            updatePrice(tour.getId());
            
            // This is the only assignment of the localizer field, so it stays null in landscape.
            localizer = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class);

            ShareHelper.setupSharePanel(this,
                    localizer.getString("FacebookShare"),
                    tour.getTitle() + " - GUIDE@HAND",
                            "http://tours-portal.example/" + localizer.getLanguage() +
                            "/walk/" + tour.getId(), null);

            ShareHelper.bindShareButton(this, tour.getTitle() + " http://tours-portal.example/" + localizer.getLanguage() +
            		"/walk/" + tour.getId());
            // The e-mail body is the short description truncated by StringUtils to 150, a blank
            // line, the localized share text, and the tour link.
            ShareHelper.bindEmailButton(this, tour.getTitle(),
                    StringUtils.truncateText(tour.getShortDescription(), 150) + "\n\n" + localizer.getString("FacebookShare") + "\nhttp://tours-portal.example/" + localizer.getLanguage() +
                    "/walk/" + tour.getId(), null);
        }
    }

    /**
     * Fills the screen each time the activity starts. In portrait it sets the text, slider, menu,
     * colours, stats and distance, and checks for updates. In landscape it sets up only the
     * slider.
     */
    @Override
    protected void onStartedDeferred() {
        EmptyInitializer.initialize(this);

        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
        GpsTracker gpsTracker = app.getRegistrableSingleton(GpsTracker.class);
 		final LocalizedStrings localizer = app.getRegistrableSingleton(LocalizedStrings.class);
        // Stores the shared PersistentStore in the field that openTour and the delete handler read
        // later.
        preferences = app.getRegistrableSingleton(PersistentStore.class);
        LicenseManager licenseManager = app.getRegistrableSingleton(LicenseManager.class);

        Tour tour = (Tour)getIntent().getExtras().get("tour");

        boolean landscapeMode = getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE;

        if (!landscapeMode) {
            ((TextView) findViewById(R.id.tourview_title)).setText(tour.getTitle().toUpperCase());

            TextView descriptionText = (TextView) findViewById(R.id.tourview_content);
            descriptionText.setText(tour.getLongDescription());
            ViewUtils.applyCustomFont(this, descriptionText);
            
            sliderHelper.setupSlider(this, new PortraitGalleryAdapter(this, tour.getPictures(), bitmapCache, false));
            
            // It first looks for the localized "tour_<id>" file, then the default path. For id 12
            // and language "en" that is walksDir/12/tour_12_default_en.gh. Whether this file
            // exists decides which menu appears and whether the update check runs.
            File file = new File(localizer.getFilePath("tour_" + tour.getId()));
        	if (!file.exists()) {
        		file = new File(AppSettings.walksDir + "/" + tour.getId() + "/tour_" + tour.getId() + "_default_" + localizer.getLanguage() + ".gh");
        	}
        	
            // With content present, a licensed tour gets the start menu and an unlicensed one the
            // buy menu, and both get a delete button. Without content, the download menu is shown
            // and the delete button is not made visible here.
            if (file.exists()) {
            	if (licenseManager.hasValidLicense(tour.getId())) {
            		setupStartButton(tour.getContentPackage());
            	} else {
            		setupBuyMenu();
            	}
            	
            	findViewById(R.id.header_delete_button).setVisibility(View.VISIBLE);
            	findViewById(R.id.header_delete_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(TourViewActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(localizer.getString("WalkDeleteConfirmTitle"))
                        .setMessage(localizer.getString("WalkDeleteConfirmDesc"))
                        .setPositiveButton(localizer.getString("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int criteria) {
                            	
                            	// Deleting removes the localized tour file, the tour's walk
                            	// directory and its stored version key. If the tour names a
                            	// preferred map, it also removes that map's directory (the part
                            	// before "#"). It then clears the POI cache.
                            	File file = new File(localizer.getFilePath("tour_" + tour.getId()));
                        		if (file.exists()) {
                        			file.delete();
                        		}
                        		
                                FileUtil.deleteRecursively(new File(AppSettings.walksDir + "/" + tour.getId()));
                                
                                // The removed key has the form current_version_5_<lang>_<id>, for
                                // example current_version_5_en_12.
                                TourViewActivity.getPreferences(TourViewActivity.this).remove("current_version_5_" + localizer.getLanguage() + "_" + tour.getId());
                                final String preferedMap = tour.getPreferedMap();
                                if (preferedMap != null) {
                                    String[] s = preferedMap.split("#");
                                    FileUtil.deleteRecursively(new File(AppSettings.mapsDir + "/" + s[0]));
                                }

                                GuideAtHandApplication app = GuideAtHandApplication.getInstance();
                                PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
                                poiManager.clearCache();
                                
                                // Finishing and restarting with the same intent runs the lifecycle
                                // again. With the file gone, the screen then shows the download
                                // menu.
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(localizer.getString("Cancel"), null).show();
					}
				});
            } else {
            	setupDownloadMenu(licenseManager.hasValidLicense(tour.getId()));
            }
            
            // Colours are applied after the menu is chosen. The colour code changes views in every
            // menu and sets the price colours based on the license state.
            applyCustomColors(tour.getId());
            
            HeaderButtons.showBackHeader(this);

            ((TextView)findViewById(R.id.tourview_avgTime)).setText(tour.getAvgTime());
            ((TextView)findViewById(R.id.tourview_length)).setText(tour.getLength());

            GAHGeoPoint startPoint = new GAHGeoPoint(tour.getLatitude(), tour.getLongitude());
            Location currentLocation = gpsTracker.getLocation();
            // This is the straight-line distance in meters from the tour's start point to the
            // current GPS location. The cast to int below drops the fraction, so 1234.9 becomes
            // 1234.
            float distance = TileMath.distanceMeters(startPoint, new GAHGeoPoint(currentLocation));
            // The "distance_unit" preference is passed to the formatter, which decides how to show
            // the meter value.
            String unit = (String)preferences.get("distance_unit");
            ((TextView)findViewById(R.id.tourview_distance)).setText(StringUtils.formatDistance((int)distance, unit));
            
            HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
            ContentDownloader contentDownloader = app.getRegistrableSingleton(ContentDownloader.class);

            // Updates are checked only when the network is reachable and the content file exists.
            // requestContent runs synchronously on the thread that runs this callback.
            if (httpUtil.isReachable() && (file.exists())) {
            	HashMap<String, String> params = new HashMap<String, String>();
                params.put("event", "walk");
                params.put("lang", localizer.getLanguage());
                params.put("walk_id", tour.getId());
                
                // This default result is kept when requestContent throws, and its lines are then
                // checked below.
                ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();
                
            	try {
            		result = contentDownloader.requestContent(params);
            	} catch (Exception ex) {
            		Log.e(getClass().getName(), "Cannot check walk updates!", ex);
            	}
            	
            	// Any returned lines mean the server has content to fetch. Answering yes runs a
            	// plain download, with TourViewActivity as the target and no buy flow.
            	if (result.lines.length > 0) {
            		new AlertDialog.Builder(this)
            		.setIcon(android.R.drawable.ic_dialog_alert)
            		.setMessage(localizer.getString("WalkUpdateQuestion"))
            		.setNegativeButton(localizer.getString("MapAlertNo"), null)
            		.setPositiveButton(localizer.getString("MapAlertYes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int criteria) {
                        	triggerDownload(TourViewActivity.this, false);
                        }
                    })
            		.show();
            	}
            }
        } else {
        	// In landscape only the slider is built, using the landscape adapter.
        	sliderHelper.setupSlider(this, new LandscapeGalleryAdapter(this, tour.getPictures(), bitmapCache, true));
        }
    }

    /**
     * onStop only delegates to the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
