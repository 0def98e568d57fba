package hu.miraria.guideathand.map_module;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import app.calvevia.AudioControl;
import app.calvevia.CalveViaController;
import app.calvevia.LocationHost;
import app.calvevia.ModeManager;
import app.geo.MapController;
import app.geo.TileMath;
import app.map.presenter.PoiMapPresenter;
import app.maps.MapEventListener;
import app.maps.MapManager;
import app.navigation.TourNavigator;
import app.overlay.GroupOverlay;
import app.overlay.PolylineOverlay;
import app.poilayer.PoiItem;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import hu.miraria.guideathand.tour_module.TourLoader;
import app.tours.TourStorage;
import app.ui.HeaderButtons;
import app.ui.LicenseManager;
import app.ui.MenuHelper;
import app.ui.ViewUtils;
import audioplayer.AudioPlayer;
import map.tiles.SqliteFileTileSource;
import map.tiles.SqliteTileSource;
import map.tiles.TileSource;
import tour.overlay.TourMarkerOverlay;
import track.TrackManager;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.mapview.GAHMapView;
import hu.miraria.guideathand.map_module.mapview.OnlineMapView;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.poi_module.PathFinderPoiList;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.tour_module.model.TourData;
import hu.miraria.guideathand.tour_module.model.TourPath;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import localization.LocalizedStrings;
import maps.MapProxy;
import maps.MapReadyListener;
import mapsinternal.MapHost;
import pathfinder.DirectionsFetcher;
import pathfinder.PathNode;
import pathfinder.SqlitePathfinder;

/**
 * The map screen: the offline tile map with its track, route, POI, moment and position layers, the
 * map list panel, and the mode that reacts to the user's position. The intent picks the mode:
 * "tour" (a Tour, with "prefered_map") starts the guided tour; "mode" = "explore" (the default)
 * or "one_poi" (with "poi", "extra_poi" or "moment") starts the POI walk; "track" (with
 * "track_id") shows a recorded track; "plan" collects POIs into a planned tour, saved on leaving.
 * With "map_offline" false the online map takes the tile map's place: the layers go to the Google
 * map as markers and polylines once the map is ready.
 */
public class GAHMapActivity extends GAHActivity implements MapEventListener, MapReadyListener {

	/** Set when moments changed, so the map reloads its moments on the next resume. */
	public static boolean needsReload = false;
	/** Set while the tour offers its clickable start points. */
	public static boolean skipCallbacks = false;
	/** Set while the tour holds the map on a POI, so the map does not follow the user. */
	public static boolean positionLocked = false;

	/** The extra POI selected on the map, if any. */
	public ExtraPOILayer currentExtraPoi;
	/** The moment selected on the map, if any. */
	public PoiItem currentMoment;
	/** Set when the map opened a page itself; the map keeps feeding its mode meanwhile. */
	public boolean finishRequested = false;

	private GuideAtHandApplication app;
	private AppSettings settings;
	private GpsTracker gps;
	private ModeManager modeManager;
	private MapManager mapManager;

	private MapController mapView;
	private CalveViaController infoController;
	private AudioControl audioControl;
	private PositionMarker positionMarker;
	private MapPanelSlider panelSlider;
	private Timer blinkTimer;
	private final Handler mainHandler = new Handler();

	private final List<GroupOverlay> layers = new ArrayList<GroupOverlay>();
	private GroupOverlay trackLayer, routeLayer, pathLayer, poiLayer, extraPoiLayer, momentLayer;
	private final Map<Integer, ExtraPOILayer> extraPoiLayers = new HashMap<Integer, ExtraPOILayer>();

	private TourMarkerOverlay mapOverlay;
	private int mapWidth, mapHeight;
	private boolean tilesAvailable = false;
	private boolean follow = false;

	private String mode;
	private Tour tour;
	/** The guided tour's licence; the other modes have none, so their map list offers custom area maps. */
	private boolean licensed = false;
	/** Set when leaving the map took its callback; the GPS service set it first. */
	private boolean callbackCleared = false;
	private LocationHost controller;
	private final List<POI> plannedPois = new ArrayList<POI>();
	private PolylineOverlay plannedRoute;

	private final GpsTracker.LocationCallback locationCallback = new GpsTracker.LocationCallback() {
		@Override
		public void onLocation(Location location) {
			onLocationChanged(location);
		}
	};

	private final GpsTracker.SensorCallback sensorCallback = new GpsTracker.SensorCallback() {
		@Override
		public void onSensorValue(float value) {
			positionMarker.setHeading(value);
		}
	};

	/** The foreground location service: bound while the map lives, it hands the map's callback to the tracker. */
	private final ServiceConnection gpsServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((GpsService.LocalBinder) service).getService().startTracking(locationCallback);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();
		app = (GuideAtHandApplication) getApplication();
		settings = app.getSettings();
		gps = app.getRegistrableSingleton(GpsTracker.class);
		modeManager = app.getRegistrableSingleton(ModeManager.class);
		mapManager = app.getRegistrableSingleton(MapManager.class);
		// ExtraPOILayer scales its icons by the cached screen scale, which needs an activity once.
		ViewUtils.getDensityScale(this);

		Intent intent = getIntent();
		mode = intent.getStringExtra("mode");
		tour = (Tour) intent.getSerializableExtra("tour");
		if (mode == null) {
			mode = tour != null ? "tour" : "explore";
		}
		// A track that starts on this map keeps the map's kind (goto_explore's mode), if it has one.
		app.getRegistrableSingleton(TrackManager.class).setTrackType(intent.getStringExtra("trackType"));

		setContentView(R.layout.gah_map);
		HeaderButtons.showBackHeader(this);
		// 2 tours, 3 explore, 4 moments and tracks
		MenuHelper.setupMenu(this, "tour".equals(mode) || "plan".equals(mode) ? 2 : "track".equals(mode) ? 4 : 3);

		infoController = new CalveViaController(this, settings);
		audioControl = new AudioControl(this, app.getRegistrableSingleton(AudioPlayer.class));
		audioControl.bindClickListeners();

		// An unset "map_offline" counts as offline.
		boolean online = Boolean.FALSE.equals(app.getRegistrableSingleton(PersistentStore.class).get("map_offline"));
		final View map = findViewById(online ? R.id.online_map_id : R.id.map_view);
		findViewById(R.id.map_view).setVisibility(online ? View.GONE : View.VISIBLE);
		map.setVisibility(View.VISIBLE);
		mapView = (MapController) map;
		setupRenderer();
		map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The renderer works in density-independent pixels of the view's size.
				float density = getResources().getDisplayMetrics().density;
				if (right - left > 0 && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
					mapWidth = (int) ((right - left) / density);
					mapHeight = (int) ((bottom - top) / density);
					resizeMap();
				}
			}
		});
		createLayers();

		positionMarker = new PositionMarker(new GAHGeoPoint(gps.getLocation()), settings, gps,
				(String) app.getRegistrableSingleton(PersistentStore.class).get("distance_unit"));
		findItem("position_layer").addChild(positionMarker);

		View panel = findViewById(R.id.maps_panel);
		panelSlider = new MapPanelSlider(this, panel, 0);
		findViewById(R.id.track_panel_maps_image).setOnClickListener(panelSlider);
		findViewById(R.id.track_panel_camera_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the camera tip, a new moment here opens in the moment editor with the camera;
				// the map keeps feeding the track meanwhile.
				ToolTipUtil.showToolTip(GAHMapActivity.this, ToolTipUtil.ToolTipType.TOOL_TIP_CAMERA, new ToolTipUtil.ToolTipDismissCallback() {
					@Override
					public void onDismiss() {
						finishRequested = true;
						CreatePoiActivity.pendingGalleryAdd = true;
						app.getRegistrableSingleton(TrackManager.class).createMoment("", true);
					}
				});
			}
		});
		mapManager.setListener(this);
		blinkTimer = new Timer();
		blinkTimer.schedule(new PanelIconBlinkTask(this), 0, 500);

		// A new screen starts the mode afresh: the previous screen's mode is dropped.
		modeManager.clear();
		modeManager.attach(this, infoController, audioControl);
		if ("tour".equals(mode)) {
			startTour();
		} else if ("track".equals(mode)) {
			showTrack(intent.getIntExtra("track_id", 0));
		} else if ("plan".equals(mode)) {
			startPlan();
		} else {
			startWalk();
		}
		controller = modeManager.getController();
		gps.setSensorCallback(sensorCallback);
		bindService(new Intent(this, GpsService.class), gpsServiceConnection, BIND_AUTO_CREATE);
		mapView.refresh();
		if (online) {
			MapHost.getMapAsync(this);
		}
	}

	/**
	 * The Google map is ready: the online map moves its camera and adds the layers to it.
	 */
	@Override
	public void onMapReady(MapProxy map) {
		((OnlineMapView) mapView).setGoogleMap(map);
	}

	@Override
	protected void initContent() {
		super.initContent();
		if (mapView == null) {
			return;
		}
		finishRequested = false;
		if (callbackCleared) {
			callbackCleared = false;
			gps.setCallback(locationCallback);
		}
		if (needsReload) {
			needsReload = false;
			loadMoments(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
			gps.setSensorCallback(sensorCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
			gps.setSensorCallback(null);
		}
	}

	/**
	 * Leaving the map for another screen stops feeding the mode; a page that the map opened itself
	 * (a POI page on the walk or the tour) keeps it running.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (gps != null && !finishRequested) {
			gps.setCallback(null);
			callbackCleared = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.cancel();
		}
		if (mapManager != null) {
			mapManager.setListener(null);
		}
		if (mapView != null) {
			unbindService(gpsServiceConnection);
		}
		// The mode ends with its screen, unless a newer map screen has started its own.
		if (controller != null && modeManager.getController() == controller) {
			modeManager.clear();
		}
	}

	@Override
	public void goBack() {
		if (panelSlider != null && panelSlider.isExpanded()) {
			panelSlider.collapseByClick();
			return;
		}
		onBack();
	}

	public void onBack() {
		saveAndExit();
	}

	/**
	 * A planned tour is saved when it has stops; then the map closes.
	 */
	public void saveAndExit() {
		if ("plan".equals(mode) && !plannedPois.isEmpty()) {
			TourStorage.saveTour(createPlannedTour());
		}
		if (gps != null) {
			gps.setCallback(null);
		}
		finish();
	}

	/**
	 * The tour reached its first point: the map follows the user from now on.
	 */
	public void showFollowOn() {
		follow = true;
		ToolTipUtil.showToolTip(this, ToolTipUtil.ToolTipType.TOOL_TIP_FOLLOW, null);
	}

	/**
	 * The tour marker whose Google markers are on the map, or null once they are removed; its
	 * markers follow the zoom that the map list sets.
	 */
	public void setMapOverlay(TourMarkerOverlay overlay) {
		this.mapOverlay = overlay;
	}

	// region Map

	/**
	 * The downloaded maps: the preferred map's file first, then the tile databases that
	 * MapManager finds per tile, then the PNG tiles of the custom maps.
	 */
	private List<TileSource> createTileSources(String preferedMap) {
		List<TileSource> sources = new ArrayList<TileSource>();
		if (preferedMap != null && new File(AppSettings.mapsDir + "/" + preferedMap + ".db").exists()) {
			sources.add(new SqliteFileTileSource(AppSettings.mapsDir + "/" + preferedMap + ".db"));
		}
		sources.add(new SqliteTileSource());
		sources.add(new TileSource(AppSettings.mapsDir));
		return sources;
	}

	private boolean hasDownloadedMaps() {
		for (app.maps.DownloadItem item : mapManager.getMaps()) {
			// state 2: downloaded; a base map comes with the content
			if (item.getState() == 2 || item.getId().startsWith("base")) {
				return true;
			}
		}
		return false;
	}

	private GroupOverlay findItem(String name) {
		GroupOverlay layer = mapView.findItem(name);
		if (!layers.contains(layer)) {
			layers.add(layer);
		}
		return layer;
	}

	/**
	 * The layers from the bottom up.
	 */
	private void createLayers() {
		trackLayer = findItem("track_layer");
		routeLayer = findItem("route_layer");
		pathLayer = findItem("path_layer");
		poiLayer = findItem("poi_layer");
		extraPoiLayer = findItem("extra_poi_layer");
		momentLayer = findItem("moment_layer");
	}

	/**
	 * A renderer over the downloaded maps, drawing this screen's layers.
	 */
	private void setupRenderer() {
		if (mapView instanceof OnlineMapView) {
			((OnlineMapView) mapView).setDynamicLayers(layers);
		} else {
			GAHMapView tileMap = (GAHMapView) mapView;
			tileMap.setLayers(createTileSources(getIntent().getStringExtra("prefered_map")));
			tileMap.setScreenScale(1.0f);
			tileMap.setDynamicLayers(layers);
		}
		if (mapWidth > 0) {
			resizeMap();
		}
		if (tour != null && tour.getMaxZoom() > 0) {
			mapView.setMaxZoom(tour.getMaxZoom());
		}
		tilesAvailable = hasDownloadedMaps();
	}

	/**
	 * Hands the view's size to the renderer.
	 */
	private void resizeMap() {
		if (mapView instanceof OnlineMapView) {
			((OnlineMapView) mapView).setViewSize(mapWidth, mapHeight);
		} else {
			((GAHMapView) mapView).setViewSize(mapWidth, mapHeight);
		}
	}

	/**
	 * A map was downloaded or deleted: the renderer is rebuilt over the maps at the same place
	 * and zoom.
	 */
	private void reloadTiles() {
		GAHGeoPoint center = mapView.getMapCenter();
		int zoom = mapView.getZoomLevel();
		setupRenderer();
		mapView.setZoomLevel(zoom);
		mapView.setCenter(center.getLatitude(), center.getLongitude());
	}

	/**
	 * Fills the map list panel.
	 */
	private void refreshLayers() {
		LinearLayout container = (LinearLayout) findViewById(R.id.maps_panel_container);
		container.removeAllViews();
		mapManager.addMapPanelItems(this, bitmapCache, null, false, mapView, licensed);
		tilesAvailable = hasDownloadedMaps();
	}

	private void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		positionMarker.setPoint(new GAHGeoPoint(location));
		if (follow && !positionLocked) {
			mapView.setCenter(location.getLatitude(), location.getLongitude());
		}
		LocationHost host = modeManager.getController();
		if (host != null) {
			host.updateLocation(location);
		}
		mapView.refresh();
	}

	@Override
	public void onDownloadEnded() {
	}

	/**
	 * The map list's "show" button: the panel slides out over the shown map.
	 */
	@Override
	public void onLocation(double lat, double lon) {
		follow = false;
		mapView.setCenter(lat, lon);
		if (panelSlider.isExpanded()) {
			panelSlider.collapseByClick();
		}
	}

	@Override
	public void onFinish() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				reloadTiles();
				// the open map list shows the map's new state, as the map manager's screen does
				if (panelSlider.isExpanded()) {
					refreshLayers();
				}
				mapView.refresh();
			}
		});
	}

	@Override
	public void onZoomChanged(int zoom) {
		mapView.setZoomLevel(zoom);
		if (mapOverlay != null) {
			mapOverlay.resizeMarkers(zoom);
		}
	}

	// endregion

	// region Modes

	/**
	 * The extra POIs of the enabled categories, each handed to the mode; moments get their own
	 * markers.
	 */
	private void loadExtraPois(LocationHost host) {
		extraPoiLayer.clear();
		extraPoiLayers.clear();
		for (ExtraPOI poi : app.getRegistrableSingleton(PoiManager.class).getFilteredPois(0)) {
			// main category 1: the user's moments
			if (poi.getMainCategory() == 1 || poi.getCoordinate() == null) {
				continue;
			}
			ExtraPOILayer layer = new ExtraPOILayer(poi, settings);
			extraPoiLayer.addChild(layer);
			extraPoiLayers.put(poi.getId(), layer);
			host.addExtraPoiLayer(layer);
		}
	}

	/**
	 * The moments as markers; a tap shows the moment's pictures. Null loads them all, else those of
	 * the track.
	 */
	private void loadMoments(Integer trackId) {
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		momentLayer.clear();
		currentMoment = null;
		for (Moment moment : trackId == null ? momentDao.getAllMoments() : momentDao.getMomentsByTrack(trackId)) {
			addMoment(moment);
		}
	}

	private PoiItem addMoment(final Moment moment) {
		final PoiItem item = new PoiItem(moment, settings, false);
		item.setTapListener(new PoiItem.TapListener() {
			@Override
			public void onTap() {
				showMoment(item);
			}
		});
		momentLayer.addChild(item);
		return item;
	}

	private void showMoment(PoiItem item) {
		if (currentMoment != null) {
			currentMoment.setSelectedState(false);
		}
		Moment moment = (Moment) item.getPoi();
		infoController.hidePictureBox();
		infoController.hideExtraCalveVia();
		infoController.showMomentPictures(moment.getId(),
				app.getRegistrableSingleton(MomentDao.class).getPictures(moment));
		item.setSelectedState(true);
		currentMoment = item;
		audioControl.setCloseEnabled(true);
		audioControl.showControls();
		mapView.refresh();
	}

	/**
	 * The POI walk: POIs play their audio when the user walks into their radius or taps them.
	 */
	private void startWalk() {
		modeManager.selectMode(2);
		PoiMapPresenter presenter = modeManager.getControllerOfType(PoiMapPresenter.class);
		loadExtraPois(presenter);
		presenter.loadLayers(mapView);
		loadMoments(null);
		if ("one_poi".equals(mode)) {
			showOnePoi();
		} else {
			follow = true;
			// The track tip lets the walk go on at once.
			ToolTipUtil.showToolTip(this, ToolTipUtil.ToolTipType.TOOL_TIP_TRACK, null);
		}
	}

	/**
	 * Centres on the POI, extra POI or moment that the starter passed, and selects it.
	 */
	private void showOnePoi() {
		Intent intent = getIntent();
		POI poi = (POI) intent.getSerializableExtra("poi");
		ExtraPOI extraPoi = (ExtraPOI) intent.getSerializableExtra("extra_poi");
		Moment moment = (Moment) intent.getSerializableExtra("moment");
		if (extraPoi != null) {
			ExtraPOILayer layer = extraPoiLayers.get(extraPoi.getId());
			if (layer == null) {
				layer = new ExtraPOILayer(extraPoi, settings);
				extraPoiLayer.addChild(layer);
				modeManager.getController().addExtraPoiLayer(layer);
			}
			layer.setSelectedState(true);
			currentExtraPoi = layer;
			infoController.showExtraPoi(extraPoi, true);
			audioControl.setCloseEnabled(true);
			audioControl.showControls();
			poi = extraPoi;
		} else if (moment != null) {
			showMoment(addMoment(moment));
			poi = moment;
		}
		if (poi != null && poi.getCoordinate() != null) {
			mapView.setCenter(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
		}
	}

	/**
	 * The guided tour. Without a licence the tour is shown but not played: its POIs stay locked.
	 */
	private void startTour() {
		TourData data = tour.getData();
		try {
			if (data == null) {
				data = app.getRegistrableSingleton(TourLoader.class).loadTourData(tour);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Cannot load tour " + tour.getId(), e);
		}
		if (data == null || data.getPaths().isEmpty()) {
			finish();
			return;
		}
		licensed = isLicensed(data);
		modeManager.selectMode(1);
		TourNavigator navigator = modeManager.getControllerOfType(TourNavigator.class);
		loadExtraPois(navigator);
		navigator.startTour(data, routeLayer, poiLayer, pathLayer, mapView, positionMarker, licensed, false, tour);
	}

	/**
	 * A tour is licensed by its own licence; a planned tour by the licences of its POIs' tours.
	 */
	private boolean isLicensed(TourData data) {
		LicenseManager licenseManager = app.getRegistrableSingleton(LicenseManager.class);
		if (licenseManager.hasValidLicense(tour.getId())) {
			return true;
		}
		if (tour.getData() == null) {
			return false;
		}
		PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		for (TourPath path : data.getPaths()) {
			for (TourPlacemark placemark : path.getPlacemarks()) {
				if (placemark.getType() == TourPlacemark.NAVI_SHOW_POI) {
					POI poi = poiManager.getPoi(placemark.getMediaId());
					if (poi == null || !licenseManager.hasValidLicense(poi.getTourId())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * A recorded track with its moments.
	 */
	private void showTrack(int trackId) {
		PolylineOverlay line = new PolylineOverlay(settings.purplePaint);
		List<GAHGeoPoint> points = app.getRegistrableSingleton(TrackManager.class).loadTrackPoints(trackId);
		for (GAHGeoPoint point : points) {
			line.addPoint(point);
		}
		routeLayer.addChild(line);
		loadMoments(trackId);
		if (!points.isEmpty()) {
			mapView.setCenter(points.get(0).getLatitude(), points.get(0).getLongitude());
		}
	}

	/**
	 * Planning a tour: each tapped POI becomes the next stop; leaving the map saves the plan.
	 */
	private void startPlan() {
		plannedRoute = new PolylineOverlay(settings.darkBluePaint);
		routeLayer.addChild(plannedRoute);
		for (final POI poi : app.getRegistrableSingleton(PoiManager.class).getAllPois()) {
			if (poi.getHiddenStatus() > 0) {
				continue;
			}
			final PoiItem item = new PoiItem(poi, settings, false);
			item.setTapListener(new PoiItem.TapListener() {
				@Override
				public void onTap() {
					if (plannedPois.contains(poi)) {
						return;
					}
					addPlannedStop(poi);
					item.setHighlighted(true);
					infoController.showPoi(poi);
				}
			});
			poiLayer.addChild(item);
		}
		// The places that the pathfinder reaches, listed: the one picked is the next stop.
		HeaderButtons.showContextHeader(this, getStringProvider(this).getString("PlanPlaces")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GAHMapActivity.this, PathFinderPoiList.class), 1);
			}
		});
		Location location = gps.getLocation();
		mapView.setCenter(location.getLatitude(), location.getLongitude());
	}

	/**
	 * The plan's next stop: the line grows to it (on the online map as a segment of its own).
	 */
	private void addPlannedStop(POI poi) {
		plannedPois.add(poi);
		if (mapView instanceof OnlineMapView) {
			plannedRoute.previewSegment(((OnlineMapView) mapView).getGoogleMap(), poi.getCoordinate());
		}
		plannedRoute.addPoint(poi.getCoordinate());
		mapView.refresh();
	}

	/**
	 * The place list's pick (its "point"): the place there is the plan's next stop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || !data.hasExtra("point")) {
			return;
		}
		GAHGeoPoint point = (GAHGeoPoint) data.getSerializableExtra("point");
		for (ExtraPOI place : app.getRegistrableSingleton(PoiManager.class).getFilteredPois(2)) {
			if (!plannedPois.contains(place) && place.getCoordinate().getLatitude() == point.getLatitude()
					&& place.getCoordinate().getLongitude() == point.getLongitude()) {
				addPlannedStop(place);
				return;
			}
		}
	}

	/**
	 * One path along the walking route: each route point passes at once, and at the point nearest a
	 * stop the stop's wait position comes, then the POI itself. Without a route the path runs
	 * straight from stop to stop.
	 */
	private Tour createPlannedTour() {
		String title = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		TourPath path = new TourPath();
		path.setName("planned");
		List<GAHGeoPoint> stops = new ArrayList<GAHGeoPoint>();
		for (POI poi : plannedPois) {
			stops.add(poi.getCoordinate());
		}
		List<GAHGeoPoint> route = findRoute(stops);
		List<GAHGeoPoint> points = route != null && !route.isEmpty() ? route : stops;
		int key = 1;
		for (int i = 0; i < points.size(); i++) {
			boolean stop = false;
			for (POI poi : plannedPois) {
				if (nearest(points, poi.getCoordinate()) != i) {
					continue;
				}
				stop = true;
				TourPlacemark wait = new TourPlacemark();
				wait.setName(Integer.toString(key));
				wait.setType(TourPlacemark.NAVI_WAIT_POS);
				wait.setCoordinate(points.get(i));
				wait.setRadius(poi.getRadius());
				wait.setDbKey(key++);
				path.getPlacemarks().add(wait);
				if (poi instanceof ExtraPOI) {
					// a place (from the place list) has no guide of a tour's POI: its stop is the wait
					continue;
				}
				TourPlacemark show = new TourPlacemark();
				show.setName(Integer.toString(key));
				show.setType(TourPlacemark.NAVI_SHOW_POI);
				show.setCoordinate(points.get(i));
				show.setMediaId(poi.getId());
				show.setAutoOpen(true);
				show.setDbKey(key++);
				path.getPlacemarks().add(show);
			}
			if (!stop) {
				// radius 0: the tour passes it at once; only for the route: the line goes on through it
				TourPlacemark routePoint = new TourPlacemark();
				routePoint.setName(Integer.toString(key));
				routePoint.setType(TourPlacemark.NAVI_WAIT_POS);
				routePoint.setCoordinate(points.get(i));
				routePoint.setOnlyForRoute(true);
				routePoint.setDbKey(key++);
				path.getPlacemarks().add(routePoint);
			}
		}
		TourData data = new TourData();
		data.setName(title);
		data.getPaths().add(path);
		Tour planned = new Tour();
		// numeric, as the tour list reads ids
		planned.setId(Long.toString(System.currentTimeMillis()));
		planned.setTitle(title);
		planned.setLatitude(plannedPois.get(0).getCoordinate().getLatitude());
		planned.setLongitude(plannedPois.get(0).getCoordinate().getLongitude());
		planned.setData(data);
		return planned;
	}

	/**
	 * The walking route from the user's position through the stops: on the online map a round trip
	 * from the Directions service; offline the pathfinder's paths over the graph of the pathfinder
	 * map (the "pathfinder_map" setting), with the heights of its nodes. Null when there is none.
	 */
	private List<GAHGeoPoint> findRoute(List<GAHGeoPoint> stops) {
		if (mapView instanceof OnlineMapView) {
			return new DirectionsFetcher(app).fetchRoutes(stops);
		}
		String mapDb = AppSettings.mapsDir + "/" + settings.values.get("pathfinder_map") + ".db";
		if (!settings.values.containsKey("pathfinder_map") || !new File(mapDb).exists()) {
			return null;
		}
		SqlitePathfinder pathfinder = new SqlitePathfinder(mapDb);
		List<GAHGeoPoint> route = new ArrayList<GAHGeoPoint>();
		GAHGeoPoint from = new GAHGeoPoint(gps.getLocation());
		for (GAHGeoPoint to : stops) {
			pathfinder.setStart(from);
			List<PathNode> nodes = pathfinder.findPath(to);
			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				route.add(new GAHGeoPoint(nodes.get(i).lat, nodes.get(i).lon, pathfinder.getElevation(nodes.get(i).id)));
			}
			from = to;
		}
		return route;
	}

	/** The index of the point nearest to the given one. */
	private static int nearest(List<GAHGeoPoint> points, GAHGeoPoint to) {
		int nearest = 0;
		for (int i = 1; i < points.size(); i++) {
			if (TileMath.distanceMeters(points.get(i), to) < TileMath.distanceMeters(points.get(nearest), to)) {
				nearest = i;
			}
		}
		return nearest;
	}

	// endregion

	// region Accessors of the panel helpers

	static GAHMapView getMapView(GAHMapActivity activity) {
		return (GAHMapView) activity.findViewById(R.id.map_view);
	}

	static void refreshMapLayers(GAHMapActivity activity) {
		activity.refreshLayers();
	}

	static LocalizedStrings getStringProvider(GAHMapActivity activity) {
		return activity.app.getRegistrableSingleton(LocalizedStrings.class);
	}

	/**
	 * Empties the map list panel once it has slid out; refreshMapLayers fills it again.
	 */
	static void removeCategoryPanels(GAHMapActivity activity) {
		((LinearLayout) activity.findViewById(R.id.maps_panel_container)).removeAllViews();
	}

	static boolean areTilesAvailable(GAHMapActivity activity) {
		return activity.tilesAvailable;
	}

	static Handler getMainHandler(GAHMapActivity activity) {
		return activity.mainHandler;
	}

	// endregion
}
