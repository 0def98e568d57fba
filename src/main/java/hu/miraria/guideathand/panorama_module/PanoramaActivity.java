/*
 * Shows the pictures of the POI passed in the "poi" intent extra as a panorama, using the
 * landscape layout or the header-wrapped portrait layout by orientation. After the deferred create
 * it checks for an accelerometer and a magnetometer and forces manual mode if either is missing.
 * It then hands the mode and pictures to the PanoramaView. A mode button toggles between
 * compass-driven and touch-driven scrolling, and a tap on a picture opens a browser page or
 * another POI, chosen by the picture's description. The lifecycle callbacks start and stop the
 * view's sensor listening, and destroy also empties its bitmap cache.
 */
package hu.miraria.guideathand.panorama_module;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;

import app.ui.HeaderButtons;

public class PanoramaActivity extends GAHActivity {

	/**
	 * Set once a sensor is found missing and never reset here, so being static it stays true for
	 * later instances in the same process, which then install no toggle listener.
	 */
	private static boolean sensorsUnavailable;
	// Mode last chosen by the user, reused by later instances
	private static int currentMode = PanoramaView.MODE_AUTOMATIC;


	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();

		// Only the portrait layout gets the header with a back button.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.panorama_activity_landscape);
		} else {
			setContentView(createLayoutView(R.layout.panorama_activity));
            HeaderButtons.showBackHeader(this);
		}

		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sr1 = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor sr2 = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor sr3 = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		// Orientation counts as available only with both accelerometer and magnetometer,
		// which the view listens to; otherwise manual mode is forced.
		if (sr2 == null || sr1 == null) {
			sensorsUnavailable = true;
			currentMode = PanoramaView.MODE_MANUAL;
		}

		PanoramaView panoramaView = (PanoramaView) findViewById(R.id.panorama_activity_panoramaView);

		
		panoramaView.setMode(currentMode);
		// Setting the pictures starts loading only if the view already has a height; otherwise the
		// view's first layout starts it.
		panoramaView.setPictures(((POI) getIntent().getExtras().get("poi")).getPictures());

		final ImageView modeButton = (ImageView)findViewById(R.id.panorama_activity_mode);
		if (modeButton != null){
			// The icon shows the mode a tap would switch to: the hand in automatic mode, the
			// compass in manual mode.
			modeButton.setImageResource(currentMode == PanoramaView.MODE_AUTOMATIC ? R.drawable.hand : R.drawable.compass);
			// Without sensors no listener is set, so the button only shows the compass icon of the
			// forced manual mode.
			if (!sensorsUnavailable){
				modeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						int newMode;
						if (panoramaView.getMode() == PanoramaView.MODE_AUTOMATIC){
							newMode = PanoramaView.MODE_MANUAL;
							modeButton.setImageResource(R.drawable.compass);
						} else {
							newMode = PanoramaView.MODE_AUTOMATIC;
							modeButton.setImageResource(R.drawable.hand);
						}
						// Writing the static field makes the next panorama screen open in this
						// mode.
						currentMode = newMode;
						panoramaView.setMode(newMode);
					}
				});
			}
		}

		panoramaView.setPanoramaClick(new PanoramaView.PanoramaClickListener() {
            public void onPictureSelected(String d)
            {
                try {
                    // A description such as "html#page.html" opens "page.html" in BrowserActivity
                    // after dropping the 5-character prefix; any other description is parsed as a
                    // numeric extra-POI id.
                    if (d.startsWith("html#"))
                    {
                        String url = d.substring(5);
                        Intent i = new Intent(PanoramaActivity.this, BrowserActivity.class);
                        i.putExtra("url", url);
                        startActivity(i);
                    }
                    else
                    {
                        POIViewActivity.openPoi(
                                GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getExtraPoiById(Integer.parseInt(d)),
                                PanoramaActivity.this);
                    }
                }
                catch (Exception e)
                {
                    // A non-numeric description makes parseInt throw, and the tap then only prints
                    // the stack trace.
                    e.printStackTrace();
                }
            }
		});
	}

	/**
	 * The view's orientation updates stop while the screen is in the background. Before the
	 * deferred create the view isn't there yet: its pictures' loading registers them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PanoramaView panoramaView = (PanoramaView)findViewById(R.id.panorama_activity_panoramaView);
		if (panoramaView != null) {
			panoramaView.unregisterSensors();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PanoramaView panoramaView = (PanoramaView)findViewById(R.id.panorama_activity_panoramaView);
		if (panoramaView != null) {
			panoramaView.registerSensors();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops orientation updates and empties the view's bitmap cache before the screen goes
		// away.
		PanoramaView panoramaView = (PanoramaView)findViewById(R.id.panorama_activity_panoramaView);
		panoramaView.unregisterSensors();
		panoramaView.clearCache();
		
		super.onDestroy();
	}
	
	
}
