/*
 * Runs a guided tour on a map. startTour turns each TourPath's placemarks into a chain of tour
 * items: geo waypoints, POI displays, voice clips, pauses and multiple-choice prompts. Each item's
 * parent is the item that follows it. startTour also draws route polylines and markers and indexes
 * geo items by position. updateLocation selects the nearest active geo item; activateNavi then
 * marks earlier items as passed, and playNavi walks the chain onward. onPlaybackComplete advances
 * the chain when audio ends, or replays items recorded in playedNavis. Progress is saved under
 * keys built from the tour name so that a later start can offer to resume.
 */
package app.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;

import app.geo.MapController;

import app.geo.TileMath;

import app.overlay.GroupOverlay;
import app.overlay.MarkerOverlay;
import app.overlay.Overlay;
import app.overlay.PolylineOverlay;

import app.calvevia.AudioControl;
import app.calvevia.GeoPointIndex;
import app.calvevia.LocationHost;
import app.calvevia.CalveViaController;

import app.settings.AppSettings;
import app.settings.PersistentStore;

import app.ui.AppLogger;

import audioplayer.AudioPlayer;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.ExtraPOILayer;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.map_module.PositionMarker;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourData;
import hu.miraria.guideathand.tour_module.model.TourPath;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.poilayer.PoiItem;

import app.marker.PoiMarker;

import track.TrackManager;

import tour.overlay.ButtonTourItem;
import tour.overlay.DistanceTourItem;
import tour.overlay.GeoTourItem;
import tour.overlay.PoiTourItem;
import tour.overlay.SimpleTourItem;
import tour.overlay.TourItem;
import tour.overlay.TourMarkerOverlay;

import localization.LocalizedStrings;

/**
 * Acts both as the map's location host and as the audio completion listener. While activeNavi is
 * non-null, new activations and chain steps are blocked until onPlaybackComplete clears it.
 */
public class TourNavigator implements LocationHost, AudioPlayer.PlaybackCompletionListener {

  /**
   * Holds the saved progress: the current item key, the list of passed navis, the last activated
   * navi and the last wait position.
   */
  private PersistentStore prefs;

  private AppLogger log = new AppLogger(TourNavigator.class.getName());

  /** map path name to first tour item of the path */
  private Map<String, TourItem> naviByName = new HashMap<String, TourItem>();

  /** map description#name key to tour item */
  private Map<String, TourItem> naviByKey = new HashMap<String, TourItem>();

  /** map pathName to last navi */
  private Map<String, GeoTourItem> naviByPathName = new HashMap<String, GeoTourItem>();

  /**
   * Set by the first activateNavi. Before that, play/pause and showPoi act as free POI browsing
   * rather than tour playback; isReady reports this flag.
   */
  private boolean tourStarted = false;

  /**
   * The four key fields are set in startTour by appending the tour name to a fixed prefix.
   */
  private String savedNaviKey;

  private String savedDisabledKey;

  private String lastActivatedKey;

  private String lastWaitPosKey;

  /** Index of geo navis by position */
  private GeoPointIndex<GeoTourItem> naviList;

  private TrackManager tracker;

  /** Activity to be used for Navi */
  private Activity activity;

  private Activity poiActivity;

  private AppSettings settings;

  private LocalizedStrings strings;

  private AudioPlayer voicePlayer;

  /**  Layer used for route overlays */
  private GroupOverlay routeLayer;

  private GroupOverlay pathLayer;

  /**  Overlay for MapActivity */
  private GroupOverlay poiLayer;

  /**
   * The navi most recently selected by activateNavi; playNavi clears it when the chain reaches the
   * next geo navi.
   */
  private GeoTourItem lastNavi;

  /**
   * The nearest active navi found by updateLocation while audio was playing. It is selected once
   * that playback completes.
   */
  private GeoTourItem pendingNavi;

  /**
   * The geo navi the chain walk in startNaviChain starts from, and the one deactivated when the
   * next geo navi or the tour end is reached.
   */
  private GeoTourItem currentNavi;

  /**
   * The POI or voice item whose audio is running. While it is set, activateNavi and playNavi
   * return without doing anything.
   */
  private TourItem activeNavi;

  private PoiManager poiService;

  /**
   * POI and voice items in the order they were first played; the rewind steps index into this
   * list.
   */
  private List<TourItem> playedNavis = new ArrayList<TourItem>();

  /**
   * Replay position in playedNavis. Integer.MAX_VALUE means no replay is running, which
   * onPlaybackComplete treats as normal forward progress.
   */
  private int naviStep = Integer.MAX_VALUE;

  private boolean joinShown = false;

  private PositionMarker positionMarker;

  /**
   * updateLocation ignores fixes until startTour, or the resume dialog, sets this.
   */
  private boolean ready = false;

  private boolean saveEnabled = true;

  /**
   * While clickable navis are shown, onPlaybackComplete returns at once.
   */
  private boolean clickableShown = false;

  private MapController mapController;

  private AudioControl navControls;

  private CalveViaController navBar;

  /**
   * Copied from startTour's showPois. When false, no guide audio plays and location fixes only
   * feed the track recorder.
   */
  private boolean showPoiNumbers = false;

  private PoiMarker selectedMarker;

  private Handler handler = new Handler();

  /** list of poi items for map activity */
  private List<PoiItem> poiList = new ArrayList<PoiItem>();

  /** Index of poi currently displayed (for map activity) */
  private int poiIndex = -1;

  /**
   * Taken from the tour's invisible-route flag in setupPath. It suppresses the end marker, the
   * join dialog and the inactive marker image.
   */
  private boolean roundTrip = false;

  /**
   * The first item of the first path when that item is not geo; startPendingNavi plays it once
   * startup or the resume choice is done.
   */
  private TourItem pendingStart = null;

  private Tour tour = null;

  private ArrayList<String> disabledNaviKeys = new ArrayList<String>();

  /**
   * Allows at most one off-route check per playback cycle; onPlaybackComplete clears it.
   */
  private boolean vibrated = false;

  /**
   * The guide audio id last played by selectMarker; play/pause replays it before the tour starts.
   */
  protected String poiNumber;

  /**
   * True from startItem until its audio completes. While it is true, resetNavi does nothing and
   * showPoi is ignored once the tour has started.
   */
  public boolean navigating;

  /**
   * Collects shared services from the application object and wires the audio controls. Close
   * resets the map views, and play/pause gets two different meanings depending on whether the tour
   * has started.
   */
  public TourNavigator(Activity mapActivity, CalveViaController navBar, AudioControl navControl) {
    GuideAtHandApplication app = (GuideAtHandApplication) mapActivity.getApplication();
    this.tracker = app.getRegistrableSingleton(TrackManager.class);
    this.settings = app.getSettings();
    this.activity = mapActivity;
    this.voicePlayer = app.getRegistrableSingleton(AudioPlayer.class);
    this.strings = app.getRegistrableSingleton(LocalizedStrings.class);
    this.prefs = app.getRegistrableSingleton((PersistentStore.class));
    this.poiService = app.getRegistrableSingleton(PoiManager.class);
    this.navBar = navBar;
    this.navBar.setExtraVoicesEnabled(true);
    this.navControls = navControl;
    this.navControls.setCloseEnabled(false);
    this.navControls.setCloseListener(new AudioControl.ActionCallback() {

      @Override
      public void onAction() {
        resetMapViews();
      }
    });
    this.navControls.setRewindEnabled(false);
    this.navControls.setPlayPauseListener(new AudioControl.ActionCallback() {

      @Override
      public void onAction() {
        // Before the tour starts, play/pause replays the last selected POI's guide audio unless a
        // player already exists.
        if (tourStarted == false) {
          if (voicePlayer.hasPlayer())
            return;
          voicePlayer.playGuideAudio(poiNumber);
          navControls.setPlaying(false);
          voicePlayer.setCompletionListener(new AudioPlayer.PlaybackCompletionListener() {
            @Override
            public void onPlaybackComplete() {
              navControls.setPlaying(true);
            }
          });
        }
        // With no player present, play/pause steps back exactly like the rewind button.
        if (!voicePlayer.hasPlayer()) {
          decrementStep();
        }
      };
    });
  }

  private void selectNavi(GeoTourItem navi, boolean arrived) {
    activateNavi(navi, true, arrived);
  }

  /**
   * Returns early if audio is still active or if the navi is the one already deferred in
   * pendingNavi. Otherwise it starts the tour, rebinds forward to skip the current voice and
   * rewind to step back, and hides the clickable navis. It then makes the reached navi the
   * selected one.
   */
  private void activateNavi(GeoTourItem navi, boolean showNext, boolean arrived) {
    if (activeNavi != null)
      return;
    if (navi == pendingNavi)
      return;
    
    // The follow-on view is shown only when the user physically arrives at the first navi, not
    // when it is tapped or restored.
    if(tourStarted == false && arrived == true &&
       activity instanceof GAHMapActivity) {
      ((GAHMapActivity) activity).showFollowOn();
      
    }
    tourStarted = true;

    positionMarker.setVisible(false);

    resetMapViews();
    navControls.setFastForwardListener(new AudioControl.ActionCallback() {

      @Override
      public void onAction() {
        resetVoice();
        
      }
    });
    navControls.setRewindListener(new AudioControl.ActionCallback() {
      
      @Override
      public void onAction() {
        decrementStep();
        
      }
    });
    navControls.setCloseEnabled(false);
    hideClickableNavis();
    navControls.setKeepVisible(true);

    if (lastNavi != null)
      lastNavi.setActive(false);

    // The reached navi stops being a target; the next target is chosen either by the unlock walk
    // below or by the chain walk in handleWaitPos.
    navi.setActive(false);

    // Walks forward from a locked navi and activates the first following geo navi with a positive
    // radius. The walk stops at the first unbounded geo navi; that navi's overlays are refreshed.
    if (navi.isLocked()) {
      // remove lock from first path
      TourItem item = navi.getParent();
      boolean unlock = true;
      while (item != null) {
        if (item instanceof GeoTourItem) {
          GeoTourItem ctrl = (GeoTourItem) item;
          if (ctrl.getRadius() > 0 && unlock) {
            ctrl.setActive(true);
            unlock = false;
          }
          if (!ctrl.isBounded())
            break;
        }
        item = item.getParent();
      }
      if (item != null && item instanceof GeoTourItem) {
        ((GeoTourItem) item).updateOverlays(null, 1);
        routeLayer.refreshLayerIds();
      }
    }

    currentNavi = navi;
    if (lastNavi != null)
      lastNavi.setSelected(false);
    navi.setSelected(true);
    lastNavi = navi;
    // Removing the navi from the index prevents updateLocation from selecting it again. The chain
    // then continues with the item that follows it.
    if (showNext) {
      naviList.remove(navi);
      playNavi(navi.getParent(), false);
    }
    markNaviPassed(navi);
    // The saved value uses the same description#name form as the naviByKey keys, so the resume
    // dialog can look the navi up directly.
    prefs.put(lastActivatedKey, navi.getDescription() + "#" + navi.getName());

  }

  /**
   * Builds the item chain for one path and registers each item in naviByKey. Each new item becomes
   * the parent of the previous one, and the route is drawn as polyline segments that break at
   * every unbounded geo navi.
   */
  private void setupPath(TourPath path, AppSettings appSettings, Tour tour) {
    TourItem tourItem = null;
    TourItem last = null;

    roundTrip = tour.isRouteInvisible();

    // An empty route colour falls back to the default dark blue paint.
    Paint paint = "".equals(tour.getRouteColor()) ? settings.darkBluePaint : appSettings
            .createPaintFromColor(tour.getRouteColor());
    PolylineOverlay routeOverlay = new PolylineOverlay(paint);
    routeLayer.addChild(routeOverlay);

    GeoTourItem lastGeo = null;
    // If an earlier path ended in a choice that leads to this path, the last geo navi of that path
    // starts this polyline, so the two routes join on the map.
    GeoTourItem nextNavi = naviByPathName.get(path.getName());
    if (nextNavi != null)
      routeOverlay.addPoint(nextNavi.getGeoPoint());

    TourPlacemark pm = null;
    boolean newPath = true;
    for (TourPlacemark placemark : path.getPlacemarks()) {
      pm = placemark;
      // last holds the item built in the previous iteration, which is the one that gets linked
      // forward to the new item.
      last = tourItem;
      String title = path.getName();

      try {
        if (placemark.getType() == TourPlacemark.NAVI_WAIT_POS) {

          if (placemark.getCoordinate() != null) {
            routeOverlay.addPoint(placemark.getCoordinate());
          }

          TourMarkerOverlay marker = null;
          // Only placemarks with a positive radius get a tap-able marker; zero-radius wait
          // positions are passed through without one.
          if (placemark.getRadius() > 0) {
            marker = new TourMarkerOverlay(activity, placemark.getCoordinate(),
                    placemark.getRadius(), appSettings, roundTrip, tour);
          }
          final GeoTourItem navi = new GeoTourItem(placemark, marker, title, appSettings, tour);
          if (marker != null) {
            pathLayer.addChild(marker);

            // Route-only placemarks also get a plain marker in the POI layer, using the inactive
            // look unless the tour is a round trip.
            if(placemark.isOnlyForRoute())
            	poiLayer.addChild(new MarkerOverlay(placemark.getCoordinate(), 
            										roundTrip == false ? appSettings.lookAroundInactive : null));
          }

          // An unbounded navi closes the current segment at its own point and stores that segment
          // against the preceding item. A new segment then starts from the same point, so
          // consecutive segments share their end points.
          if (!navi.isBounded()) {
            routeOverlay.addPoint(placemark.getCoordinate());
            navi.putOverlay(last, routeOverlay);
            routeOverlay = new PolylineOverlay("".equals(tour.getRouteColor()) ? settings.darkBluePaint : appSettings
                    .createPaintFromColor(tour.getRouteColor()));
            routeOverlay.addPoint(placemark.getCoordinate());
            routeLayer.addChild(routeOverlay);
          }

          if (last != null)
            last.setParent(navi);
          tourItem = navi;
          lastGeo = navi;
          naviList.add(placemark.getCoordinate(), placemark.getRadius(), false, navi);
          navi.setCallback(new TourMarkerOverlay.TapListener() {

            @Override
            public void onTapped() {
              // Taps only count while the clickable navis are shown.
              if (navi.isShown())

                selectNavi(navi, false);
            }
          });

          naviByKey.put(tourItem.getDescription() + "#" + tourItem.getName(), tourItem);

        } else {
          if (placemark.getType() == TourPlacemark.NAVI_SHOW_POI) {
            POI poi = poiService.getPoi(placemark.getMediaId());
            // POI items also go into poiList, which is the order used for browsing with nextPoi
            // and previousPoi before the tour starts.
            final PoiItem item = new PoiItem(poi, appSettings, true);
            poiList.add(item);
            poiLayer.addChild(item);
            PoiTourItem poiNavi = new PoiTourItem(placemark, poi, item, title);
            item.setSelectListener(new PoiItem.SelectListener() {

              @Override
              public void onSelect() {
                showPoi(item);
              }
            });
            if (last != null)
              last.setParent(poiNavi);
            tourItem = poiNavi;

            naviByKey.put(tourItem.getDescription() + "#" + tourItem.getName(), tourItem);
          } else {
            if (placemark.getType() == TourPlacemark.NAVI_PLAY_VOICE) {
              tourItem = new DistanceTourItem(placemark, title);
              if (last != null)
                last.setParent(tourItem);

              naviByKey.put(tourItem.getDescription() + "#" + tourItem.getName(), tourItem);
            } else if (placemark.getType() == TourPlacemark.NAVI_MULTI_SELECT) {
              tourItem = new ButtonTourItem(placemark, title);
              if (last != null)
                last.setParent(tourItem);

              naviByKey.put(tourItem.getDescription() + "#" + tourItem.getName(), tourItem);
            }
            // add new simple control
            else if (placemark.getType() == TourPlacemark.NAVI_PAUSE) {
              tourItem = new SimpleTourItem(placemark, title);
              if (last != null)
                last.setParent(tourItem);
              naviByKey.put(tourItem.getDescription() + "#" + tourItem.getName(), tourItem);
            } else {
              // unknown placemark types are skipped
              continue;
            }
          }

        }

        // naviByName records the first successfully built item of the path. startTour and
        // markNaviPassed use it as the chain's start.
        if (newPath) {
          naviByName.put(path.getName(), tourItem);
          newPath = false;
        }
      } catch (Exception e) {
        // A failing placemark is logged and skipped; the loop continues with the previous item
        // still held in tourItem.
        log.error("Cannot setup navi for db_key: " + placemark.getDbKey(), e);
      }

    }// placemarks

    // When a path ends in a choice, each choice's target path name is mapped to this path's last
    // geo navi. If this path has no geo navi, the inherited start navi is used instead.
    if (tourItem instanceof ButtonTourItem) {
      ButtonTourItem buttonCtrl = ((ButtonTourItem) tourItem);
      GeoTourItem last1 = lastGeo == null ? nextNavi : lastGeo;
      for (String[] pair : buttonCtrl.getButtons()) {
        naviByPathName.put(pair[1], last1);
      }
    } else {
      // connect with previous if given
      if (pm.getExtended() != null && pm.getExtended().containsKey("ConnectsTo")) {
        // ConnectsTo names an item as description:name. Turning ':' into '#' yields the naviByKey
        // key, and the path's last item is linked to that item.
        String prevNum = ((String) pm.getExtended().get("ConnectsTo")).replace(':', '#');
        tourItem.setParent(naviByKey.get(prevNum));
        TourItem prev = naviByKey.get(prevNum);
        if (prev instanceof GeoTourItem) {
          GeoTourItem parent = (GeoTourItem) prev;

          routeOverlay.addPoint(parent.getGeoPoint());
          parent.putOverlay(tourItem, routeOverlay);
        }
        // A path that connects onward does not end the tour, so no end marker is drawn for it.
        lastGeo = null;
      }
      // draw tour end: if finished
      if (lastGeo != null) {
        MarkerOverlay endCtrl = new MarkerOverlay(lastGeo.getGeoPoint(), appSettings.tourEnd);
        if (!roundTrip)
          poiLayer.insertChild(0, endCtrl);
      }
    }

  }

  /**
   * Vibrates for 300 ms when the user is farther from the current navi than the next one is, plus
   * its radius. The flag is set even when there is no vibration, so the check runs once per
   * playback cycle.
   */
  private void vibrateIfOffRoute(GeoTourItem currentCtrl, GeoTourItem nextCtrl, Location location) {
    if (vibrated)
      return;

    if (location == null)
      return;

    GAHGeoPoint curPoint = currentCtrl.getGeoPoint();
    GAHGeoPoint nextPoint = nextCtrl.getGeoPoint();

    // calculate expected distance for route
    double expectedDist = TileMath.distanceMeters(curPoint, nextPoint);
    double actualDist = TileMath.distanceMeters(curPoint, new GAHGeoPoint(location));

    // The next navi's radius is added as slack to the straight-line distance. Example: points 120 m
    // apart with radius 30 vibrate only beyond 150 m from the current navi.
    if (actualDist > (expectedDist + nextCtrl.getRadius())) {
      Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(300);
    }

    vibrated = true;
  }

  /**
   * Closes the picture box by stopping audio and disabling its controls. On the map activity it
   * also clears the selected extra POI and moment. Once the tour has started, play and rewind are
   * made available again after either of those is closed.
   */
  private void resetMapViews() {
    if (navBar.isPictureBoxVisible()) {

      voicePlayer.stopPlayback();
      navControls.hideSeekBar();
      if (tourStarted == false)
        navControls.disablePlayPause();

      navControls.setUpDownEnabled(false);
      navControls.setCloseEnabled(false);
      navBar.hidePictureBox();
      if (selectedMarker != null)
        selectedMarker.setHighlighted(false);
    }
    if (activity instanceof GAHMapActivity) {
      if (((GAHMapActivity) activity).currentExtraPoi != null) {
        ((GAHMapActivity) activity).currentExtraPoi.setSelectedState(false);
        navBar.hideExtraCalveVia();
        navControls.setCloseEnabled(false);
        navControls.setForwardEnabled(false);
        navControls.setRewindEnabled(false);
        if (tourStarted == true) {
          navControls.setPlaying(true);
          navControls.setRewindEnabled(true);

        }

      }
      ((GAHMapActivity) activity).currentExtraPoi = null;

      if (((GAHMapActivity) activity).currentMoment != null) {
        ((GAHMapActivity) activity).currentMoment.setSelectedState(false);
        navBar.hideMomentBox();
        navControls.setCloseEnabled(false);
        navControls.setForwardEnabled(false);
        navControls.setRewindEnabled(false);
        if (tourStarted == true) {
          navControls.setPlaying(true);
          navControls.setRewindEnabled(true);

        }
      }
      ((GAHMapActivity) activity).currentMoment = null;
    }
  }

  /**
   * Records the navi's key in the persisted passed list; no duplicate check is made. It then walks
   * from the first item of the path named by the navi's description up to the navi itself. Geo
   * navis along the way are shown as passed, and POIs become visible on the map.
   */
  private void markNaviPassed(GeoTourItem navi) {
    disabledNaviKeys.add(navi.getDescription() + "#" + navi.getName());
    prefs.put(savedDisabledKey, disabledNaviKeys);
    TourItem item = naviByName.get(navi.getDescription());
    while (item != navi && item != null) {
      if (item instanceof GeoTourItem) {
        GeoTourItem ctrl = (GeoTourItem) item;
        ctrl.setActive(false);
        // The highlighted state marks a passed navi; updateLocation treats a highlighted nearest
        // navi as nothing to select.
        ctrl.setHighlighted(true);
        ctrl.setSecondaryVisible(false);
        ctrl.updateOverlays(null, 2);

      }
      if (item instanceof PoiTourItem) {
        ((PoiTourItem) item).setMapVisible(true);
      }
      item = item.getParent();
    }
    navi.updateOverlays(null, 2);

    routeLayer.refreshLayerIds();
  }

  /**
   * Needs currentNavi to be set. Walks forward refreshing overlays up to the first unbounded geo
   * navi. With runCurrentNavi, the first geo navi with a positive radius other than the given one
   * is activated.
   */
  private void startNaviChain(GeoTourItem navi, boolean runCurrentNavi) {
    TourItem currentCtrl = currentNavi;
    TourItem prevCtrl;
    TourItem nextCtrl = currentCtrl.getParent();
    GeoTourItem last = null;
    while (nextCtrl != null) {

      prevCtrl = currentCtrl;
      currentCtrl = nextCtrl;
      if (currentCtrl instanceof GeoTourItem) {
        (last = (GeoTourItem) currentCtrl).updateOverlays(prevCtrl, 1);

        if (((GeoTourItem) currentCtrl).getRadius() > 0
                && !currentCtrl.equals(navi)
                && runCurrentNavi)
          {
          runCurrentNavi = false;
          ((GeoTourItem) currentCtrl).setActive(true);

        }
        if (!((GeoTourItem) currentCtrl).isBounded())
          break;
      }

      nextCtrl = currentCtrl.getParent();
    }
    routeLayer.refreshLayerIds();

    // The off-route check uses the GPS tracker's current fix; a null fix skips the check.
    Location location = GuideAtHandApplication.getInstance()
            .getRegistrableSingleton(GpsTracker.class).getLocation();
    vibrateIfOffRoute(currentNavi, last, location);
  }

  private void handleWaitPos(GeoTourItem navi) {
    boolean runCurrentNavi = true;

    // If this navi is itself the target (positive radius or already active), the chain walk must
    // not activate a second one.
    if (navi.getRadius() > 0 || navi.isActive()) {
      navi.setActive(true);

      // the chain must not activate another navi
      runCurrentNavi = false;
    }
    startNaviChain(navi, runCurrentNavi);
  }

  /**
   * Makes every indexed navi non-tappable again and lets the map activity's callbacks resume.
   */
  private void hideClickableNavis() {
    for (GeoTourItem ctrl : naviList.getValues())
      ctrl.setSecondaryVisible(false);
    GAHMapActivity.skipCallbacks = false;
    clickableShown = false;
    this.log.info("clickableNavisShown - false - " + this);
  }

  /**
   * Highlights one marker at a time, shows its POI in the navigation bar and locks the map on the
   * POI. Audio plays only when POI numbers are enabled and the sound id is nonzero. In that case
   * the id is kept in poiNumber for the play/pause replay.
   */
  private void selectMarker(PoiMarker marker) {
    if (selectedMarker != null)
      selectedMarker.setHighlighted(false);
    marker.setHighlighted(true);
    selectedMarker = marker;
    POI poi = marker.getPoi();
    navBar.showPoi(poi);
    GAHMapActivity.positionLocked = true;
    this.mapController.setCenter(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
    if (showPoiNumbers && poi.getSoundFileId() != 0) {
      this.voicePlayer.playGuideAudio(Integer.toString(poi.getSoundFileId()));
      poiNumber = Integer.toString(poi.getSoundFileId());
      this.navControls.setUpDownEnabled(true);
      navControls.setPlaying(false);
    } else {
      this.voicePlayer.stopPlayback();
      this.navControls.disablePlayPause();
    }

    this.navControls.setCloseEnabled(true);
    this.navControls.showControls();
    this.navControls.setRewindEnabled(false);
    this.navControls.setForwardEnabled(false);
  }

  /**
   * Moves the tour to the given item. A null item means the tour has ended: saved progress is
   * cleared and a dialog offers to save and leave the map. A geo item becomes the next wait
   * position. POI and voice items play and are recorded for rewind, a pause waits for
   * skip-forward, and a choice item opens a dialog.
   */
  private void playNavi(final TourItem item, boolean isPrimary) {
    if (item == null) {
      prefs.remove(savedNaviKey);
      prefs.remove(savedDisabledKey);
      prefs.remove(lastActivatedKey);
      currentNavi.setActive(false);
      new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(strings.getString("TourEnded"))
              .setPositiveButton(strings.getString("Back"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (activity instanceof GAHMapActivity)
                  ((GAHMapActivity)activity).saveAndExit();
                  
                }
              }).show();
      return;
    }
    this.log.info("playing navi: " + item.getName());
    if (activeNavi != null)
      return;
    // saveEnabled is never cleared here, so every played item overwrites the saved resume point.
    if (saveEnabled) {
      prefs.put(savedNaviKey, item.getDescription() + "#" + item.getName());
      this.log.info("save navi: " + item.getDescription() + "#" + item.getName());
    }
    if (item instanceof GeoTourItem) {
      this.navControls.hideSeekBar();
      GeoTourItem navi = (GeoTourItem) item;

      // The previous wait position is switched off before the new one is handled, so only one geo
      // navi is a target at a time.
      currentNavi.setActive(false);
      currentNavi.setSecondaryVisible(false);
      if (lastNavi != null)
        lastNavi.setSelected(false); // deselect last activated
      lastNavi = null;

      handleWaitPos(navi);

      prefs.put(lastWaitPosKey, item.getDescription() + "#" + item.getName());
      this.log.info("save last wait_pos navi: " + item.getDescription() + "#" + item.getName());
      // A geo navi with a positive radius stops the chain here until the user reaches it and
      // updateLocation selects it. A geo navi with radius 0 falls through to the final else and is
      // passed immediately.
      if (navi.getRadius() > 0) {
        navControls.setForwardEnabled(false);
        return;
      }
      this.log.info("playNavi - wait_pos");
    }
    // play simple media
    if (item instanceof DistanceTourItem) {
      startItem(item, false);
      playedNavis.add(item);
    }
    // show POI
    else if (item instanceof PoiTourItem) {
      startItem(item, isPrimary);
      playedNavis.add(item);
    } else if (item instanceof SimpleTourItem) {
      // A pause item holds the chain until the user presses skip-forward; then the item after it
      // is played.
      navControls.setFastForwarding(true);
      navControls.setSkipForwardListener(new AudioControl.ActionCallback()
      {

		@Override
		public void onAction() {
			playNavi(item.getParent(), false);
			
		}
    	  
      });
    } else if (item instanceof ButtonTourItem) {
      this.navControls.hideSeekBar();

      ButtonTourItem buttonCtrl = (ButtonTourItem) item;
      // An open POI view is closed first so the dialog appears over the map.
      if (poiActivity != null) {
        ((POIViewActivity) poiActivity).openedMap = true;
        poiActivity.finish();
        poiActivity = null;
      }
      AlertDialog.Builder menu = new AlertDialog.Builder(activity)
              .setIcon(android.R.drawable.ic_dialog_alert).setMessage(buttonCtrl.getTextId());
      List<String[]> buttons = buttonCtrl.getButtons();
      int cnt = 0;
      for (final String[] pair : buttons) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // A target containing ':' after its first character names a single item (converted
              // to description#name). Any other target names a path, and that path's first item is
              // used.
              String navigName = pair[1];
              Map<String, TourItem> map = naviByName;
              if (navigName.indexOf(":") > 0) {
                navigName = navigName.replace(':', '#');
                map = naviByKey;
              }
              TourItem nextNavi = map.get(navigName);
              // Relinking the choice item to the chosen target makes later walks through this item
              // follow the user's choice.
              item.setParent(nextNavi);
              playNavi(nextNavi, false);
            }
          };
        // The first choice is the positive button, the last the negative one, and a third the
        // neutral one.
        if (cnt == 0)
          menu.setPositiveButton(pair[0], listener);
        else if (cnt == buttons.size() - 1)
          menu.setNegativeButton(pair[0], listener);
        else
          menu.setNeutralButton(pair[0], listener);
        cnt++;
      }
      menu.show();
    } else {
      playNavi(item.getParent(), false);
    }

  }

  /**
   * Starts audio for a POI or voice item. The item becomes activeNavi and this navigator becomes
   * the completion listener, so onPlaybackComplete continues the chain. isPrimary is true only for
   * replays from onPlaybackComplete.
   */
  private void startItem(TourItem item, boolean isPrimary) {
    navigating = true;
    navControls.setForwardEnabled(true);
    navControls.setPlaying(false);
    navControls.setUpDownEnabled(true);
    if (item instanceof PoiTourItem) {
      if (selectedMarker != null) {
        selectedMarker.setHighlighted(false);
        selectedMarker = null;
      }
      PoiTourItem itemPoi = ((PoiTourItem) item);
      itemPoi.setMapActive(true);
      POI poi = itemPoi.getPoi();
      // Stationary POIs leave the map where it is; others centre and lock it on the POI.
      if (!itemPoi.isStationary()) {
        GAHMapActivity.positionLocked = true;
        this.mapController.setCenter(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
      }
      activeNavi = item;
      voicePlayer.setCompletionListener(this);
      if (showPoiNumbers) {
        if (poi.getHtmlFile() != null) {
          if (poi.getSoundFileId() > 0)
            voicePlayer.playGuideAudio(Integer.toString(poi.getSoundFileId()));
        } else {
          if (poi.getSoundFileId() > 0)
            voicePlayer.playGuideAudio(Integer.toString(poi.getSoundFileId()));
          else if (!poi.hasPanorama()) {
            // A POI with no HTML page, no sound and no panorama gets a stop scheduled 10 seconds
            // later.
            handler.postDelayed(new Runnable() {

              @Override
              public void run() {
                voicePlayer.stopPlayback();
              }
            }, 10000);
          }

        }
        // An open POI view receives the same audio id, so its own player matches the guide audio.
        if (poiActivity != null) {
          if (((POIViewActivity) poiActivity).audioPlayer != null)
            ((POIViewActivity) poiActivity).audioPlayer.setPendingSeekPosition(false);
          ((POIViewActivity) poiActivity).guideAudioId = Integer.toString(poi.getSoundFileId());
        }
      } else {
        this.voicePlayer.stopPlayback();
      }
      this.navControls.showControls();
      // Play POI;
      boolean showed = false;

      // Auto-open POIs open their view only on first play; replays pass isPrimary as true and skip
      // this.
      if (itemPoi.isAutoOpen() && !isPrimary) {
        if (activity instanceof GAHMapActivity)
          ((GAHMapActivity) activity).finishRequested = true;
        showed = true;
        final Intent poiIntent = new Intent(activity, POIViewActivity.class);
        poiIntent.putExtra("poi", poi);

        POIViewActivity.startPoiActivity(activity, poiIntent, poi.getHtmlFile() != null,
                poi.hasPanorama());
      }
      // An already open POI view is finished and reopened for this POI, unless the auto-open above
      // already started one.
      if (poiActivity != null) {
        ((POIViewActivity) poiActivity).openedMap = true;
        poiActivity.finish();
        if (!showed) {
          Intent poiIntent = new Intent(activity, POIViewActivity.class);
          poiIntent.putExtra("poi", poi);

          POIViewActivity.startPoiActivity(activity, poiIntent, poi.getHtmlFile() != null,
                  poi.hasPanorama());
        }
      }
      navBar.showPoi(poi);
    
      this.log.info("playNavi - show_poi: " + poi.getTitle());
    } else if(item instanceof DistanceTourItem) {

      final DistanceTourItem distanceCtrl = (DistanceTourItem) item;
      activeNavi = item;
      voicePlayer.setCompletionListener(this);

      if (showPoiNumbers) {
        // Voice items use their distance value as the guide audio id.
        voicePlayer.playGuideAudio(Integer.toString(distanceCtrl.getDistance()));
        if (poiActivity != null) {
          if (((POIViewActivity) poiActivity).audioPlayer != null)
            ((POIViewActivity) poiActivity).audioPlayer.setPendingSeekPosition(false);
          ((POIViewActivity) poiActivity).guideAudioId = Integer.toString(distanceCtrl.getDistance());
        }
      } else {
        this.voicePlayer.stopPlayback();
      }
      this.navControls.showControls();
 
      this.log.info("playNavi - play_voice: " + distanceCtrl.getDistance());
    }
  }

  /**
   * Makes every indexed navi tappable and tells the map activity to skip its callbacks. While
   * clickableShown is set, playback completions are ignored.
   */
  private void showClickableNavis() {
    for (GeoTourItem ctrl : naviList.getValues()) {
      ctrl.setSecondaryVisible(true);
    }
    GAHMapActivity.skipCallbacks = true;
    clickableShown = true;
    this.log.info("clickableNavisShown - true - " + this);
  }

  /**
   * Does nothing while an item is playing. Otherwise it clears the marker selection, detaches and
   * clears the player and disables all playback controls except close.
   */
  public void resetNavi() {
    if (navigating)
      return;
    if (selectedMarker != null) {
      selectedMarker.setHighlighted(false);
      selectedMarker = null;
    }

    this.voicePlayer.setCompletionListener(null);
    this.voicePlayer.clear();
    this.navControls.hideSeekBar();
    this.navControls.setUpDownEnabled(false);
    this.navControls.setForwardEnabled(false);
    this.navControls.setRewindEnabled(false);
    this.navControls.disablePlayPause();

    this.navControls.setCloseEnabled(true);
  }
  
  /**
   * Decrements naviStep counter
   */
  public void decrementStep() {
    if (playedNavis.isEmpty())
      return;
    if (naviStep > playedNavis.size())
      naviStep = playedNavis.size();
    else if (naviStep <= 0)
      return;
    naviStep -= 2;
    // decremented twice, the completion callback increments it again
    if (naviStep < 0) {
      this.navControls.setRewindEnabled(false);
    }

    this.voicePlayer.setCompletionListener(this);
    this.voicePlayer.stopPlayback();
    
    navControls.setFastForwarding(false);
  }

  /**
   * Steps back through poiList; rewind is disabled when the first POI is reached.
   */
  protected void previousPoi() {
    if (poiIndex == 0)
      return;
    if (poiIndex == 1)
      this.navControls.setRewindEnabled(false);
    poiIndex--;
    showPoi(poiList.get(poiIndex));
  }

  public String getCurrentNaviNumber() {
    // Returns an empty string before any geo navi has become current.
    if (currentNavi == null)
      return "";
    return Integer.toString(currentNavi.getRank());
  }

  public Tour getTour() {
    return tour;
  }

  /**
   * Rebinds completion to this navigator before stopping, so the skipped audio's end follows the
   * tour completion path.
   */
  public void resetVoice() {
    voicePlayer.setCompletionListener(this);
    voicePlayer.stopPlayback();
  }

  /**
   * Steps forward through poiList; forward is disabled when the last POI is reached.
   */
  protected void nextPoi() {
    if (poiIndex >= poiList.size() - 1)
      return;
    if (poiIndex == poiList.size() - 2)
      this.navControls.setForwardEnabled(false);
    poiIndex++;
    showPoi(poiList.get(poiIndex));
  }

  /**
   * Selects the given marker and shows its POI.
   */
  protected void showPoi(PoiMarker marker) {
    if (activity instanceof GAHMapActivity) {
      if (((GAHMapActivity) activity).currentExtraPoi != null) {
        ((GAHMapActivity) activity).currentExtraPoi.setSelectedState(false);
      }
    }
    if (tourStarted == true) {
      if (navigating)
        return;
      voicePlayer.setCompletionListener(new AudioPlayer.PlaybackCompletionListener() {

        @Override
        public void onPlaybackComplete() {
          navControls.setPlaying(true);
          navControls.setRewindEnabled(true);
          navBar.hidePictureBox();
          navControls.setCloseEnabled(false);
          navControls.hideSeekBar();
          navControls.setUpDownEnabled(false);
          if (selectedMarker != null)
            selectedMarker.setHighlighted(false);
        }
      });

      selectMarker(marker);
    } else {
      voicePlayer.setCompletionListener(new AudioPlayer.PlaybackCompletionListener() {
        
        @Override
        public void onPlaybackComplete() {
          navControls.setPlaying(true);          
        }
      });
      
      selectMarker(marker);
      // Markers that are not in poiList leave poiIndex unchanged, along with the forward and
      // rewind states.
      int index = poiList.indexOf(marker);
      if (index > -1) {
        poiIndex = index;
        this.navControls.setRewindEnabled(index > 0);
        this.navControls.setForwardEnabled(index < poiList.size() - 1);
      }
      this.navControls.setFastForwardListener(new AudioControl.ActionCallback() {

        @Override
        public void onAction() {
          nextPoi();
        }
      });
      this.navControls.setRewindListener(new AudioControl.ActionCallback() {

        @Override
        public void onAction() {
          previousPoi();
        }
      });
    }
  }

  public void attachVoice() {
    voicePlayer.setCompletionListener(this);
  }

  /**
   * Sets up one tour. It stores the layers and controller, builds every path, marks the first geo
   * item of the first path as the start, and derives the persistence keys from the tour name. It
   * then either offers to resume saved progress or starts fresh. The first path must contain a geo
   * item, because its point is used without a null check.
   */
  public void startTour(TourData tourData, GroupOverlay routeLayer, GroupOverlay poiLayer,
          GroupOverlay pathLayer, MapController controller, PositionMarker marker,
          boolean showPois, boolean startFirst, Tour tour) {
    this.tracker.setMapLayer(controller.findItem("track_layer"));
    
    pendingStart = null;
    this.tour = tour;
    showPoiNumbers = showPois;
    this.routeLayer = routeLayer;
    this.poiLayer = poiLayer;
    this.pathLayer = pathLayer;

    this.mapController = controller;
    this.positionMarker = marker;
    naviList = new GeoPointIndex<GeoTourItem>();
    ready = false;
    poiList = new ArrayList<PoiItem>();

    this.navControls.setKeepVisible(true);
    this.navControls.showControls();
    this.navControls.setForwardEnabled(false);
    this.navControls.setRewindEnabled(false);
    this.navControls.setUpDownEnabled(false);
    this.navControls.disablePlayPause();
    this.voicePlayer.setCompletionListener(this);
    // creates connections and visual elements
    for (TourPath path : tourData.getPaths())
      setupPath(path, settings, tour);

    String name = tourData.getPaths().get(0).getName();
    TourItem item = naviByName.get(name);
    // A non-geo first item is kept for startPendingNavi, while the map centres on the first geo
    // item after it.
    if (!(item instanceof GeoTourItem))
      pendingStart = item;
    while (item != null && !(item instanceof GeoTourItem))
      item = item.getParent();
    GeoTourItem navi = (GeoTourItem) item;

    Overlay picture = new MarkerOverlay(navi.getGeoPoint(), this.settings.tourStart);
    picture.setLayer(1);
    controller.setCenter(navi.getGeoPoint().getLatitude(), navi.getGeoPoint().getLongitude());
    poiLayer.insertChild(0, picture);

    // Only with POI numbers enabled does the first geo navi become the active target that
    // updateLocation can select.
    if (showPoiNumbers == true) {
      navi.setActive(true);
      currentNavi = navi;
    }
    marker.setLocation(navi.getGeoPoint().getLatitude(), navi.getGeoPoint().getLongitude());
    marker.setVisible(true);

    this.savedNaviKey = "saved_tour_navi_" + tourData.getName();
    this.savedDisabledKey = "saved_tour_disabled_" + tourData.getName();
    this.lastWaitPosKey = "last_wait_pos_" + tourData.getName();
    this.lastActivatedKey = "last_activated_" + tourData.getName();
    // Resume is offered only when a saved item exists and POI numbers are enabled.
    if (prefs.contains(savedNaviKey) && showPoiNumbers == true) {
      final ArrayList<String> disabledKeys = (ArrayList<String>) prefs.get(savedDisabledKey);
      final String naviKey = (String) prefs.get(savedNaviKey);
      final String lastActivated = (String) prefs.get(lastActivatedKey);
      final String lastWaitPos = (String) prefs.get(lastWaitPosKey);
      new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(strings.getString("ContinueTourTitle"))
              .setPositiveButton(strings.getString("MapAlertYes"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (currentNavi != null)
                    currentNavi.setActive(false);
                  currentNavi = null;
                  TourItem navi = naviByKey.get(naviKey);
                  if (navi != null) {
                    // Restoring replays the saved state in order. Passed navis are marked first,
                    // and the last activated navi is reactivated without advancing. The saved wait
                    // position is re-run unless it is that same navi. Finally the saved item is
                    // played.
                    if (disabledKeys != null) {
                      for (String key : disabledKeys) {
                        navi = naviByKey.get(key);
                        if (navi != null && navi instanceof GeoTourItem) {
                          markNaviPassed((GeoTourItem) navi);
                        }

                      }
                    }
                    TourItem actNavi = naviByKey.get(lastActivated);
                    if (actNavi != null)
                      activateNavi((GeoTourItem) actNavi, false, true);

                    TourItem waitPos = naviByKey.get(lastWaitPos);
                    if (actNavi == null && waitPos != null)
                      currentNavi = (GeoTourItem) waitPos;
                    if (waitPos != null && waitPos != actNavi)
                      handleWaitPos((GeoTourItem) waitPos);

                    TourItem restoredNavi = naviByKey.get(naviKey);

                    playNavi(restoredNavi, false);
                  }
                  ready = true;

                }
              }).setNegativeButton(strings.getString("MapAlertNo"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  prefs.remove(savedNaviKey);
                  prefs.remove(lastWaitPosKey);
                  prefs.remove(savedDisabledKey);
                  prefs.remove(lastActivatedKey);
                  ready = true;
                  startPendingNavi();
                }
              }).show();
    } else {
      ready = true;
      startPendingNavi();
    }

  }

  /**
   * Plays the non-geo opening item once. Forward is set to skip the current voice first, because
   * no geo navi has rebound it yet.
   */
  public void startPendingNavi() {
    if (pendingStart != null) {
      this.navControls.setFastForwardListener(new AudioControl.ActionCallback() {

        @Override
        public void onAction() {
          resetVoice();
        }
      });
      playNavi(pendingStart, false);
      pendingStart = null;
    }
  }

  @Override
  public void updateLocation(Location location) {
    // Every fix after startup goes to the track recorder; navigation only reacts when POI numbers
    // are enabled.
    if (!ready)
      return;
    tracker.onLocationUpdate(location);

    if (!showPoiNumbers)
      return;
    GeoTourItem closest = naviList.findNearest(new GAHGeoPoint(location));
    // If the nearest navi is already passed, or there is none, the clickable markers are hidden.
    if (closest == null || closest.isHighlighted()) {
      hideClickableNavis();
    } else if (closest.isActive()) {
      // An active target is selected at once. While audio is running, it is kept in pendingNavi
      // and picked up by onPlaybackComplete.
      if (activeNavi == null) {
        pendingNavi = null;
        selectNavi(closest, true);
      } else
        pendingNavi = closest;
    } else {
      // The nearest navi is not a target. Before the tour starts, and only on non-round-trip
      // tours, the navis become tappable. The join dialog and its audio are shown only the first
      // time.
      if (tourStarted == true)
        return;
      if (roundTrip == true)
        return;
      showClickableNavis();
      if (joinShown == false) {
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(strings.getString("JoinMessage"))
                .setNeutralButton(strings.getString("Close"), null).show();
        voicePlayer.playGuideAudio("join_voice");
        joinShown = true;
      }
    }
  }

  @Override
  public void addExtraPoiLayer(final ExtraPOILayer overlay) {
    // Taps on an extra POI layer open it through the same showPoi path as tour markers.
    overlay.setTouchListener(new ExtraPOILayer.ExtraPOITapListener() {

      @Override
      public void onTap() {
        showPoi(overlay);
      }

    });
  }

  @Override
  public void onPlaybackComplete() {
    this.log.info("Navi completed! - " + this + " - " + this.clickableShown);
    if (this.clickableShown)
      return;
    GAHMapActivity.positionLocked = false;
    this.navigating = false;
    this.vibrated = false;
    this.navControls.setForwardEnabled(false);
    this.navControls.setPlaying(true);
    
    if (poiActivity != null) {
    	((POIViewActivity) poiActivity).onSoundEnded();
    }
    if (naviStep >= 0)
      this.navControls.setRewindEnabled(true);

    this.navControls.setUpDownEnabled(false);
    try {
      if (activeNavi != null) {
        if (activeNavi instanceof PoiTourItem) {
          this.navBar.hidePictureBox();
          ((PoiTourItem) activeNavi).setMapActive(false);
          ((PoiTourItem) activeNavi).setMapVisible(true);
        }
        // if primary, activate next navi
        if (naviStep > playedNavis.size()) {
          if (pendingNavi != null) {
            GeoTourItem next = pendingNavi;
            pendingNavi = null;
            activeNavi = null;
            naviStep = Integer.MAX_VALUE;
            selectNavi(next, true);
          } else {

            TourItem prev = activeNavi.getParent();
            activeNavi = null;

            playNavi(prev, false);
          }
        }
      }

      if (naviStep < playedNavis.size()) {

        naviStep++;
        if (naviStep < playedNavis.size()) {
          // Replayed POIs recentre the map here, and startItem gets isPrimary true so auto-open
          // views are not reopened.
          TourItem next = playedNavis.get(naviStep);
          if (next instanceof PoiTourItem) {
            PoiTourItem item = (PoiTourItem) next;
            this.mapController.setCenter(item.getPoi().getCoordinate().getLatitude(), item.getPoi()
                    .getCoordinate().getLongitude());
          }
          startItem(next, true);
        } else {
          // Past the end of the list, replay mode ends and the chain continues after the last
          // played item.
          naviStep = Integer.MAX_VALUE;
          activeNavi = null;
          TourItem item = playedNavis.get(playedNavis.size() - 1);
          if (item != null && item.getParent() != null)
            playNavi(item.getParent(), false);
        }
      }
    } catch (Exception e) {
      // Errors are logged, and notifyLocation on the GPS tracker is still called afterwards.
      log.error("Error in onCompletion!", e);
    }
    ((GuideAtHandApplication) activity.getApplication()).getRegistrableSingleton(GpsTracker.class)
            .notifyLocation();

  }

  @Override
  public void attachActivity(Activity activity) {
    this.poiActivity = activity;
  }

  @Override
  public boolean isReady() {
    return tourStarted;
  }

  @Override
  public void detach() {
    if (playedNavis.size() > 1)
      this.navControls.setRewindEnabled(true);

  }

  @Override
  public Activity getActivity() {
    return poiActivity;
  }

}
