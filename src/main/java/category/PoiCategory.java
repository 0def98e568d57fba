package category;

import hu.miraria.guideathand.poi_module.PoiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI category from categories_<lang>.gh, or one of the built-in ones that PoiManager adds
 * (1 moments, 3 recommended, 5 favourites, the event category). Its on/off state is kept by
 * PoiManager.
 */
public class PoiCategory {
	public static final int DEFAULT_CATEGORY = 0;
	/** The main event category until the categories file names another one. */
	public static final int POI_TYPE_EVENT = 2;
	/** Tour sights listed as extra POIs; they open as the tour's full POI. */
	public static final int POI_TYPE = 4;
	public static final int POI_TYPE_EXTRA = POI_TYPE;
	public static final int PICTURE_CATEGORY = POI_TYPE;
	/** POIs without a position that still need the tour's licence. */
	public static final int NO_LOCATION_CATEGORY = 6;

	public static int mainEventCategoryId = POI_TYPE_EVENT;
	public static PoiCategory mainEventCategory;
	public static int sightCategoryId = POI_TYPE;

	private PoiManager poiManager;
	private int id;
	private int parentId;
	private int pictureId;
	private String name;
	private String group;
	private boolean hasSubcategories = false;
	private boolean ordered = false;
	private boolean showFavoriteButton = false;
	private boolean hideFromTimeline = false;
	private boolean news = false;
	private boolean isDefault = false;
	private List<Integer> poiIds = new ArrayList<Integer>();

	public PoiCategory(PoiManager poiManager) {
		this.poiManager = poiManager;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setPictureId(int pictureId) {
		this.pictureId = pictureId;
	}

	/**
	 * The icon files are named after the picture id, e.g. category_12.gh and category_12_big.gh.
	 */
	public String getIconName() {
		return String.valueOf(pictureId);
	}

	public boolean isEnabled() {
		return poiManager.isCategoryEnabled(id);
	}

	public void setEnabled(boolean enabled) {
		poiManager.setCategoryEnabled(id, enabled);
	}

	public boolean hasSubcategories() {
		return hasSubcategories;
	}

	public void setHasSubcategories(boolean hasSubcategories) {
		this.hasSubcategories = hasSubcategories;
	}

	public List<Integer> getPoiIds() {
		return poiIds;
	}

	/**
	 * An ordered category lists its own POIs in the file's order.
	 */
	public boolean hasFixedPoiList() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	/**
	 * An event category with a fixed POI list is shown as that list instead of the event list.
	 */
	public boolean showsCategoryList() {
		return ordered;
	}

	public boolean allowsFavourites() {
		return showFavoriteButton;
	}

	public void setShowFavoriteButton(boolean showFavoriteButton) {
		this.showFavoriteButton = showFavoriteButton;
	}

	public boolean isHidden() {
		return hideFromTimeline;
	}

	public void setHideFromTimeline(boolean hideFromTimeline) {
		this.hideFromTimeline = hideFromTimeline;
	}

	public String getGroupTitle() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setNews(boolean news) {
		this.news = news;
	}

	/**
	 * A default category starts enabled.
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
		if (isDefault) {
			poiManager.setCategoryEnabled(id, true);
		}
	}
}
