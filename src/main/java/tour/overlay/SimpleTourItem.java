package tour.overlay;

import hu.miraria.guideathand.tour_module.model.TourPlacemark;

/**
 * Tour item that doesn't need extra data
 */
public class SimpleTourItem extends TourItem{

    /**
     * Keeps only the name and description from the placemark.
     */
    public SimpleTourItem(TourPlacemark placemark, String description) {
        super(placemark.getName(), description);
    }
}
