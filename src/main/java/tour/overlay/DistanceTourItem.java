/*
 * Tour item whose integer distance is read once, at construction, from the placemark's media id.
 */
package tour.overlay;

import hu.miraria.guideathand.tour_module.model.TourPlacemark;

public class DistanceTourItem extends TourItem{
    private int distance;

    public DistanceTourItem(TourPlacemark placemark, String description) {
        super(placemark.getName(), description);
        distance = placemark.getMediaId();
    }


    public int getDistance() {
        return distance;
    }




}
