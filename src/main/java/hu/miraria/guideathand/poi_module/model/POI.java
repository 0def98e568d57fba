/*
 * Serializable base record of a point of interest: id, tour and walk, texts, coordinate, picture
 * and voice lists, and display and navigation settings with the defaults below. Most members are
 * plain accessors; two hold logic. isVisible checks a licence for the POI's tour, and hasPanorama
 * looks for a panorama folder on disk.
 */
package hu.miraria.guideathand.poi_module.model;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.settings.AppSettings;

import app.ui.LicenseManager;

import category.PoiCategory;

public class POI implements Serializable {
	private static final long serialVersionUID = -1779033180590489083L;
	private int id;
	private String tourId;
	private int walkId;
	private String title;
	private String description;
	private String web;
	private String webTitle;
	private GAHGeoPoint coordinate;
	private int soundFileId = 0;
	private String firstPicture;
	/**
	 * The getter returns this list itself, so callers add pictures to it directly; the same holds
	 * for extraVoices.
	 */
	private List<POIPicture> pictures = new ArrayList<POIPicture>();
	private int priority = 0;
	/**
	 * Starts at 40, and setRadius ignores values of 0 or less, so the radius always stays
	 * positive.
	 */
	private int radius = 40;
	private List<POIVoice> extraVoices = new ArrayList<POIVoice>();
	private int mainCategory = PoiCategory.DEFAULT_CATEGORY;
	private boolean foretaste = false;
	private int hiddenStatus = 0;
	private String htmlFile = null;
	private int htmlNavBarMode = 0;
	private boolean hiddenTitle = false;
	private Map<String, Integer> interiorMapData = null;
	private int angleOffset = -1;
	private int htmlSoundPlayerMode = 2;
	private boolean stopNavigation = false;
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setFirstPicture(String firstPicture) {
		this.firstPicture = firstPicture;
	}

	public void setForetaste(boolean foretaste) {
		this.foretaste = foretaste;
	}

	public void setHiddenStatus(int hiddenStatus) {
		this.hiddenStatus = hiddenStatus;
	}

	public void setHiddenTitle(boolean hiddenTitle) {
		this.hiddenTitle = hiddenTitle;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public void setHtmlNavBarMode(int htmlNavBarMode) {
		this.htmlNavBarMode = htmlNavBarMode;
	}

	public void setHtmlSoundPlayerMode(int htmlSoundPlayerMode) {
		this.htmlSoundPlayerMode = htmlSoundPlayerMode;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInteriorMapData(Map<String, Integer> interiorMapData) {
		this.interiorMapData = interiorMapData;
	}

	public void setMainCategory(int mainCategory) {
		this.mainCategory = mainCategory;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRadius(int radius) {
		if (radius > 0)
			this.radius = radius;
	}

	public void setSoundFileId(int soundFileId) {
		this.soundFileId = soundFileId;
	}

	public void setStopNavigation(boolean stopNavigation) {
		this.stopNavigation = stopNavigation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public void setWalkId(int walkId) {
		this.walkId = walkId;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public void setWebTitle(String webTitle) {
		this.webTitle = webTitle;
	}

	public int getAngleOffset() {
		return angleOffset;
	}

	public GAHGeoPoint getCoordinate() {
		return coordinate;
	}

	public List<POIVoice> getExtraVoices() {
		return extraVoices;
	}
	public String getFirstPicture() {
		return firstPicture;
	}
	public int getHiddenStatus() {
		return hiddenStatus;
	}
	public String getHtmlFile() {
		return htmlFile;
	}
	public int getHtmlNavBarMode() {
		return htmlNavBarMode;
	}
	public String getDescription() {
		return description;
	}
	public int getId() {
		return id;
	}
	public int getHtmlSoundPlayerMode() {
		return htmlSoundPlayerMode;
	}
	public Map<String, Integer> getInteriorMapData() {
		return interiorMapData;
	}
	public int getMainCategory() {
		return mainCategory;
	}
	public List<POIPicture> getPictures() {
		return pictures;
	}
	
	public int getPriority() {
		return priority;
	}
	public int getRadius() {
		return radius;
	}
	public int getSoundFileId() {
		return soundFileId;
	}
	public String getTitle() {
		return title;
	}
	public String getTourId() {
		return tourId;
	}
	public int getWalkId() {
		return walkId;
	}
	public String getWeb() {
		return web;
	}
	public String getWebTitle() {
		return webTitle;
	}

	public boolean isVisible(LicenseManager licenseManager) {
		// Hidden only if the tour has no valid licence and the POI either has a non-(0,0)
		// coordinate or is in NO_LOCATION_CATEGORY. A POI at (0,0) in any other category is
		// visible without a licence.
		if ((coordinate.getLatitude() != 0 || coordinate.getLongitude() != 0 || mainCategory == PoiCategory.NO_LOCATION_CATEGORY) && !licenseManager.hasValidLicense(tourId))
			return false;
		return true;
	}
	
	public String toString() {
		// Concatenation with "" turns an unset title into the text "null" instead of returning
		// null.
		return ""+title;
	}

	public boolean isForetaste() {
		return foretaste;
	}

	public boolean isHiddenTitle() {
		return hiddenTitle;
	}

	/**
	 * walkId 0 means no walk. Otherwise this checks disk on every call; walk 12, id 7 checks
	 * walksDir/12/panorama3d/7.
	 */
	public boolean hasPanorama() {
		if (walkId == 0) {
			return false;
		}
		File f = new File(AppSettings.walksDir + "/" + walkId + "/panorama3d/" + id);
		return f.exists();
	}

	public boolean isStopNavigation() {
		return stopNavigation;
	}
	public void setAngleOffset(int angleOffset) {
		this.angleOffset = angleOffset;
	}
	
	public void setCoordinate(GAHGeoPoint geoPoint) {
		this.coordinate = geoPoint;
	}
}
