/*
 * Selects points of interest on a map and plays their guide audio, either when a location update
 * finds the nearest unvisited point or when the user taps a marker. updateLocation and both tap
 * listeners lead to showPoi. showPoi starts the audio when the tour is licensed, sets up the audio
 * controls and shows the info box. onPlaybackComplete then marks the point visited, clears the
 * selection, or offers the point's extra voices in a dialog. Three fields steer this flow and are
 * shared by the callbacks: selectedItem, extraVoicesPoi and followUser. addExtraPoiLayer must run
 * before loadLayers for extra points to enter the index, and loadLayers must run before
 * updateLocation, because loadLayers creates that index.
 */
package app.map.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import app.geo.MapController;
import localization.LocalizedStrings;
import app.marker.PoiMarker;
import app.overlay.GroupOverlay;
import app.calvevia.AudioControl;
import app.calvevia.GeoPointIndex;
import app.calvevia.LocationHost;
import app.calvevia.CalveViaController;
import app.poilayer.PoiItem;
import app.settings.AppSettings;
import app.ui.LicenseManager;
import audioplayer.AudioPlayer;
import track.TrackManager;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.map_module.ExtraPOILayer;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.util.HashMap;
import java.util.Map;

public class PoiMapPresenter implements LocationHost, AudioPlayer.PlaybackCompletionListener {
	private CalveViaController infoController;
	private AudioPlayer audioPlayer;
	private AudioControl audioControl;
	private Handler handler;
	/**
	 * Sound id that showPoi last started, kept as a decimal string so the play/pause button can
	 * replay it once the player has gone.
	 */
	private String lastSoundId;
	/**
	 * Point-of-interest view attached through attachActivity; null while the map alone is showing.
	 */
	private Activity activity;
	/**
	 * Set only when the selected point is licensed, is not an ExtraPOI and has more than one extra
	 * voice. While it is set, showPoi refuses new selections and onPlaybackComplete offers the
	 * extra voices.
	 */
	private POI extraVoicesPoi;
	/**
	 * Extra point layers keyed by POI id; a second layer with the same id replaces the first.
	 */
	private Map<Integer, ExtraPOILayer> markers;
	/**
	 * True when the selection came from a location update; only then does ending or clearing the
	 * selection mark the marker visited.
	 */
	private boolean followUser;
	private AppSettings settings;
	private Activity context;
	private PoiMarker selectedItem;
	/**
	 * Spatial index of markers searched by updateLocation; null until loadLayers runs.
	 */
	private GeoPointIndex<PoiMarker> poiLayerManager;
	protected boolean userMoved;
	private TrackManager trackManager;
	private PoiManager poiRepository;
	private LicenseManager gpsManager;

	/**
	 * Reads the shared singletons from the application and disables close, rewind and forward
	 * until a point is shown.
	 */
	public PoiMapPresenter(Activity context, CalveViaController infoController,
						   AudioControl audioControl) {
		this.extraVoicesPoi = null;
		this.followUser = true;
		lastSoundId = null;
		markers = new HashMap<>();
		handler = new Handler();

		// Obtain app-specific state.
		GuideAtHandApplication guideAtHandApplication = (GuideAtHandApplication) context
				.getApplication();
		trackManager = guideAtHandApplication
				.getRegistrableSingleton(TrackManager.class);
		gpsManager = guideAtHandApplication
				.getRegistrableSingleton(LicenseManager.class);

		// Save context and view modules.
		this.context = context;
		this.infoController = infoController;
		this.settings = guideAtHandApplication.getSettings();
		this.poiRepository = guideAtHandApplication.getRegistrableSingleton(PoiManager.class);
		this.audioPlayer = guideAtHandApplication
				.getRegistrableSingleton(AudioPlayer.class);

		// Save and initialise controller.
		this.audioControl = audioControl;
		audioControl.setCloseEnabled(false);
		this.audioControl.setRewindEnabled(false);
		this.audioControl.setForwardEnabled(false);

		// Register for playing
		this.audioControl.setPlayPauseListener(new AudioControl.ActionCallback() {

			@Override
			public void onAction() {
				// Replays guide audio only when no player exists and a sound has already been
				// played; showPoi sets lastSoundId only after starting a sound.
				if (audioPlayer.hasPlayer())
					return;
				if (lastSoundId == null)
					return;
				audioPlayer.playGuideAudio(lastSoundId);
				(audioControl).setPlaying(false);
			}
		});
	}

	/**
	 * Ignored while another item is selected or an extra voice offer is pending, so the tap
	 * listeners clear both fields before calling it.
	 */
	private void showPoi(final PoiMarker marker) {
		if (selectedItem != null || extraVoicesPoi != null) {
			return;
		}
		// Display an extra PoI?
		POI poi = marker.getPoi();
		boolean hasLicense = gpsManager.hasValidLicense(poi.getTourId());
		// Extra points are always treated as licensed, whatever the tour licence says.
		if (poi instanceof ExtraPOI)
			hasLicense = true;
		// For example, a licensed regular point with two extra voices is remembered here, while
		// one with a single voice is not.
		if (marker.getPoi().getExtraVoices().size() > 1 && hasLicense && !(marker.getPoi() instanceof ExtraPOI))
			extraVoicesPoi = marker.getPoi();
		marker.setSelected(true);
		selectedItem = marker;
		audioPlayer.setCompletionListener(this);
		
		// Play the soundfile of the PoI?
		if (!hasLicense || poi.getSoundFileId() <= 0) {
			// Without a licence, or with a sound id of zero or below, nothing plays and the
			// play/pause and up/down controls are disabled.
			audioControl.disablePlayPause();
			audioControl.setUpDownEnabled(false);
		} else {
			(audioControl).setPlaying(false);
			audioControl.setUpDownEnabled(true);
			// The numeric sound id is passed as its decimal text, so id 42 plays "42"; the same
			// text becomes the replay target.
			audioPlayer.playGuideAudio(Integer.toString(poi
					.getSoundFileId()));
			lastSoundId = Integer.toString(poi.getSoundFileId());
		}
		// Show a close button of course.
		audioControl.setCloseEnabled(true);
		audioControl.showControls();

		// Show the box corresponding to the marker.
		if (poi instanceof ExtraPOI) {
			infoController.showExtraPoi((ExtraPOI) poi, true);
			marker.setSelected(true);
		} else {
			infoController.showPoi(poi);
		}
		// An attached point view is closed and reopened for the new point, telling it whether the
		// point has HTML and a panorama.
		if (this.activity != null) {
			this.activity.finish();
			
			Intent intent = new Intent(context,
					POIViewActivity.class);
			intent.putExtra("poi", poi);
			POIViewActivity.startPoiActivity(context, intent, poi.getHtmlFile() != null, poi.hasPanorama());
		}
		// unregister selected extra PoI, if any
		if (context instanceof GAHMapActivity) {
			// Drops the map activity's highlighted extra point so that only the new selection
			// appears selected.
			if (((GAHMapActivity) context).currentExtraPoi != null){
				((GAHMapActivity) context).currentExtraPoi.setSelectedState(false);
			}
			((GAHMapActivity) context).currentExtraPoi = null;
		}
	
	}
	
	/**
	 * The track manager receives every fix, even while audio for a selected point is playing.
	 */
	@Override
	public void updateLocation(Location location) {
		// Update the location in the trackManager.
		trackManager.onLocationUpdate(location);

		// If an object is being played, don't look for another one.
		if (selectedItem != null)
			return;
		PoiMarker item = poiLayerManager.findNearest(new GAHGeoPoint(
				location));
		if (item == null)
			return;
		
		// Visited markers are never selected again by position; only a tap can select them.
		if (item.isVisited()) {
			return;
		}
		// Marks the selection as location-driven, so playback completion will set it visited.
		followUser = true;
		showPoi(item);
		if (item.getPoi() instanceof ExtraPOI && markers.containsKey(item.getPoi().getId())) {
			markers.get(item.getPoi().getId()).setVisited(true);
		}
		// Taken out of the index so the next fix at the same spot picks a different point.
		poiLayerManager.remove(item);
	}

	@Override
	public void addExtraPoiLayer(final ExtraPOILayer layer) {
		markers.put(layer.getPoi()
				.getId(), layer);
		layer.setTouchListener(new ExtraPOILayer.ExtraPOITapListener() {

			@Override
			public void onTap() {
				userMoved = true;
				if (selectedItem != null) {
					selectedItem.setSelected(false);
			}
			selectedItem = null;
			extraVoicesPoi = null;
			followUser = false;

				showPoi(layer);
			}
		});
	}

	/**
	 * Runs when guide audio ends. Each step keys off whether a point view is attached and whether
	 * an extra voice offer is pending.
	 */
	@Override
	public void onPlaybackComplete() {
		audioControl.setForwardEnabled(false);
		audioControl
				.setPlaying(true);
		// if player haven't been stopped selfmade, the sound is ended and we
		// have to clean up views etc..
		if (selectedItem != null) {
			// The picture box stays open while a point view is attached or while the extra voices
			// are about to be offered.
			if (activity == null && extraVoicesPoi != selectedItem.getPoi()) {
				infoController.hidePictureBox();
				audioControl.hideControls();
			}
			if (selectedItem instanceof ExtraPOILayer) {
				infoController.hideExtraCalveVia();
				audioControl.hideControls();
				// An extra layer is marked visited only if it was reached by position.
				if (markers.containsKey(selectedItem.getPoi().getId()) && followUser) {
					markers.get(selectedItem.getPoi().getId()).setVisited(true);
				}
			}
		}

		if (activity != null) {
			((POIViewActivity)activity).onSoundEnded();
		}

		if (selectedItem != null) {
			selectedItem.setSelected(false);
			if (followUser)
				selectedItem.setVisited(true);
			// followUser is kept for extra layers and cleared for regular items, so the next
			// location-driven selection sets it again.
			if (!(selectedItem instanceof ExtraPOILayer)) {
				followUser = false;
			}
		}

		GuideAtHandApplication gahApplication = (GuideAtHandApplication) context
				.getApplication();
		final LocalizedStrings strings = gahApplication
				.getRegistrableSingleton(LocalizedStrings.class);
		final GpsTracker gps = gahApplication
				.getRegistrableSingleton(GpsTracker.class);
		// selectedItem stays set until the dialog is answered, so updateLocation keeps skipping
		// new points during the offer. The prompt sound starts 1000 ms after the dialog is shown.
		if (extraVoicesPoi != null) {
			// The sound has been ended and we have to offer the extra soundfiles.
			if (activity != null) {
				activity.finish();
				activity = null;
			}
			audioControl.disablePlayPause();
			infoController.hideExtraCalveVia();
			audioControl.setUpDownEnabled(false);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					audioPlayer.playGuideAudio("extra_voices");
				}
			}, 1000L);
			// Captured now because extraVoicesPoi can be cleared, for example by the close button,
			// before the user answers.
			final POI poi = extraVoicesPoi;
			new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							strings.getString("MoreVoicesTitle") + "\n\n"
									+ strings.getString("MoreVoicesQuestion"))
					.setPositiveButton(strings.getString("MapAlertYes"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Tells the map activity that it should finish, since the
									// point view is opening in its place.
									if ((context instanceof GAHMapActivity))
										(( GAHMapActivity) context).finishRequested = true;
									Intent intent = new Intent(context, POIViewActivity.class);
									intent.putExtra("poi", poi);
									intent.putExtra("scroll_down", true);
									intent.putExtra("showExtraVoices", true);
									POIViewActivity.startPoiActivity(context, intent, poi.getHtmlFile() != null, false);
									extraVoicesPoi = null;
									selectedItem = null;
									audioPlayer.stopPlayback();
									audioControl.hideControls();
									infoController.hidePictureBox();
								}
							})
					.setNegativeButton(strings.getString("MapAlertNo"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									extraVoicesPoi = null;
									infoController.hidePictureBox();
									audioControl.hideControls();
									selectedItem = null;
									audioPlayer.stopPlayback();
									// Declining releases the selection and requests a new
									// location, so the nearest-point search resumes right away.
									gps.notifyLocation();
								}
							}).show();
		} else {
			// With no offer pending, the selection is cleared at once and a location is requested
			// to pick the next point.
			selectedItem = null;
			gps.notifyLocation();
		}
}

	@Override
	public void attachActivity(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void detach() {
		// Re-enables the close control; up/down is enabled again only while a player still exists.
		audioControl.setCloseEnabled(true);
		if (audioPlayer.hasPlayer())
			audioControl.setUpDownEnabled(true);
	}


	@Override
	public Activity getActivity() {
		return activity;
	}


	public void resetLayers() {
		infoController.hidePictureBox();
		audioControl.hideControls();
		// Hides the views first, then clears the selection and the player state.
		clearSelection();
	}

	public void clearSelection() {
		if (selectedItem != null) {
			selectedItem.setSelected(false);
			// Uses the same rule as playback completion: only location-driven selections are
			// marked visited.
			if (followUser)
				selectedItem.setVisited(true);
		}
		followUser = false;
		extraVoicesPoi = null;
		selectedItem = null;
		audioPlayer.clear();
	}


	public void loadLayers(final MapController map) {
		// Register the PoI layer.
		final GroupOverlay poiLayer = map
				.findItem("poi_layer");

		// Create the corresponding items and register them.
		poiLayerManager = new GeoPointIndex<>();
		for (final POI poi : poiRepository.getAllPois()) {
			// Points with a hidden status above zero get neither a marker nor an index entry.
			if (poi.getHiddenStatus() > 0){
				continue;
			}
			final PoiItem item = new PoiItem(poi, settings, false);
			poiLayer.addChild(item);
			// Regular items enter the index with false and extra layers with true.
			poiLayerManager.add(poi.getCoordinate(), poi.getRadius(),
					false, item);
			item.setTapListener(new PoiItem.TapListener() {
				@Override
				public void onTap() {
					userMoved = true;
					if (selectedItem != null) {
						selectedItem.setSelected(false);
					}
					selectedItem = null;
					extraVoicesPoi = null;
					followUser = false;
					showPoi(item);
				}
			});
		}

		// Register the extra Pois.
		for (final ExtraPOILayer markerItem : markers.values()) {
			poiLayerManager.add(markerItem.getPoi()
					.getCoordinate(), markerItem.getPoi()
					.getRadius(), true, markerItem);
		}

		// Center on own location.
		final GpsTracker gps = ((GuideAtHandApplication) context
				.getApplication()).getRegistrableSingleton(GpsTracker.class);
		Location location = gps.getLocation();
		if (location != null) {
			// The map is recentred on the current fix only when there is one and centerOnLocation
			// returns true.
			if (map.centerOnLocation(location)) {
				map.setCenter(location.getLatitude(),
						location.getLongitude());
			}
		}

		// Closing resets the audio, the boxes and the selections.
		audioControl.setCloseListener(new AudioControl.ActionCallback() {
			@Override
			public void onAction() {
				audioControl.setCloseEnabled(false);
				extraVoicesPoi = null;
				audioControl.hideControls();
				infoController.hideExtraCalveVia();
				infoController.hidePictureBox();
				infoController.hideMomentBox();
				audioPlayer.stopPlayback();
				gps.notifyLocation();
				//unregister selected extra PoI, if any
				if (context instanceof GAHMapActivity) {
					if (((GAHMapActivity) context).currentExtraPoi != null){
						((GAHMapActivity) context).currentExtraPoi.setSelectedState(false);
					}
					((GAHMapActivity) context).currentExtraPoi = null;
				}
				if (context instanceof GAHMapActivity) {
					if (((GAHMapActivity) context).currentMoment != null)
						((GAHMapActivity) context).currentMoment
								.setSelectedState(false);
					((GAHMapActivity) context).currentMoment = null;
				}

			}
		});
		trackManager.setMapLayer(map.findItem("track_layer"));
	}

}
