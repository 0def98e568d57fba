/*
 * Holds the current LocationHost mode together with the activity, info controller and audio
 * control used to build it.
 */
package app.calvevia;

import android.app.Activity;

import app.map.presenter.PoiMapPresenter;
import app.navigation.TourNavigator;
import app.settings.CacheClearable;

import hu.miraria.guideathand.application.GuideAtHandApplication;

public class ModeManager implements CacheClearable {
    private LocationHost controller = null;
    private Activity activity;
    private CalveViaController infoController;
    private AudioControl audioControl;

    public ModeManager(GuideAtHandApplication app) {
    }

    @Override
    public void clear() {
        controller = null;
        activity = null;
    }

    public LocationHost getController() {
        return controller;
    }

    /**
     * The cast is unchecked and klass is never read, so a wrong type shows up as a
     * ClassCastException where the caller uses the result.
     */
    public <T> T getControllerOfType(Class<T> klass) {
        return (T) controller;
    }

    public void selectMode(int mode) {
        // Mode 1 builds a TourNavigator and mode 2 a PoiMapPresenter, while any other value keeps
        // the current controller. Both use what attach last stored, which is null before attach
        // and after clear.
        if(mode == 1) controller = new TourNavigator(activity, infoController, audioControl);
        if(mode == 2) controller = new PoiMapPresenter(activity, infoController, audioControl);
    }

    public void attach(Activity activity, CalveViaController infoController, AudioControl audioControl) {
        this.activity = activity;
        this.infoController = infoController;
        this.audioControl = audioControl;
    }
}
