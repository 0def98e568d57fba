package hu.miraria.guideathand.map_module;

import android.os.Handler;

import app.overlay.Overlay;
import app.poilayer.PoiItem;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.mapview.GAHMapView;

import localization.LocalizedStrings;

/**
 * The map screen: the tile map with its POI, track and tour layers, the map list panel, and the
 * walk or tour mode that reacts to the user's position.
 */
public class GAHMapActivity extends GAHActivity {

	/** Set when moments changed, so the map reloads its layers on the next resume. */
	public static boolean needsReload = false;
	/** Set while a tour skips its audio callbacks. */
	public static boolean skipCallbacks = false;
	/** Set while the map follows the tour instead of the user's drags. */
	public static boolean positionLocked = false;

	public ExtraPOILayer currentExtraPoi;
	public PoiItem currentMoment;
	public boolean finishRequested = false;

	private GAHMapView mapView;
	private final Handler mainHandler = new Handler();
	private Overlay mapOverlay;
	private boolean tilesAvailable;

	public void showFollowOn() {
	}

	public void saveAndExit() {
		finish();
	}

	public void setMapOverlay(Overlay overlay) {
		this.mapOverlay = overlay;
	}

	public void onBack() {
		goBack();
	}

	static GAHMapView getMapView(GAHMapActivity activity) {
		return activity.mapView;
	}

	static void refreshMapLayers(GAHMapActivity activity) {
	}

	static LocalizedStrings getStringProvider(GAHMapActivity activity) {
		return ((GuideAtHandApplication) activity.getApplication())
				.getRegistrableSingleton(LocalizedStrings.class);
	}

	static void removeCategoryPanels(GAHMapActivity activity) {
	}

	static boolean areTilesAvailable(GAHMapActivity activity) {
		return activity.tilesAvailable;
	}

	static Handler getMainHandler(GAHMapActivity activity) {
		return activity.mainHandler;
	}
}
