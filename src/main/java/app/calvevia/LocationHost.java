/*
 * Declares what a mode host offers its owner: attaching and detaching an Activity, a readiness
 * check, location updates and extra POI layers.
 */
package app.calvevia;

import android.app.Activity;
import android.location.Location;

import hu.miraria.guideathand.map_module.ExtraPOILayer;

public interface LocationHost {

    public void addExtraPoiLayer(ExtraPOILayer layer);

    public boolean isReady();

    public void detach();

    public void updateLocation(Location newLocation);

    public Activity getActivity();

    public void attachActivity(Activity activity);
}
