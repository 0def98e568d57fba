/*
 * Adds only a global htmlModeEnabled switch to POIViewActivity.
 */
package hu.miraria.guideathand.poi_module;

public class HTMLPoiViewActivity extends POIViewActivity {
	public static boolean htmlModeEnabled;
}
