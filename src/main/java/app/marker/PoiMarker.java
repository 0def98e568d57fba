package app.marker;

import hu.miraria.guideathand.poi_module.model.POI;

/**
 * A map marker that stands for one POI: the walk and the tour select, highlight and mark it
 * visited.
 */
public interface PoiMarker {

	POI getPoi();

	void setSelected(boolean selected);

	void setHighlighted(boolean highlighted);

	boolean isPassive();

	boolean isVisited();

	void setVisited(boolean visited);
}
