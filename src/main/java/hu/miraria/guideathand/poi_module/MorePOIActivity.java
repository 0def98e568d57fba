/*
 * Lists the places referenced by the POI in the "poi" extra, each with title, description and
 * distance from the GPS tracker's current location; tapping one opens its detail view and closes
 * this list. Every POI is loaded first so each id can be resolved. A failure on one entry is
 * logged with its id and affects only that entry.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.geo.TileMath;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsTracker;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.infoathand_csit.R;

public class MorePOIActivity extends GAHActivity {
	
	@Override
	protected void onCreatedDeferred() {
		super.onCreatedDeferred();
		setContentView(R.layout.more_pois);
		
		GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
		final PoiManager poiGen = app.getRegistrableSingleton(PoiManager.class);
		poiGen.loadAllPois();
	    GpsTracker gt = app.getRegistrableSingleton(GpsTracker.class);
	    
		// The "poi" extra is required here; getExtras is used without a check.
		ExtraPOI extra = (ExtraPOI) getIntent().getExtras().get("poi");
		
        LinearLayout otherPoisContainer = (LinearLayout) findViewById(R.id.extra_poiview_other_container);

        // The location is read once, and every distance is measured from it.
        GAHGeoPoint myLocation = new GAHGeoPoint(gt.getLocation());

        for(Integer otherId : extra.getPois()){
	        // An exception before addView leaves the entry out of the list; one in the distance
	        // step leaves the row without its distance text.
	        try{
				final ExtraPOI otherExtra = poiGen.getExtraPoiById(otherId);
				LayoutInflater inflater = this.getLayoutInflater();
				View cView = inflater.inflate(R.layout.more_poi_item, null);
				cView.findViewById(R.id.more_poi_item_shadow).setVisibility(View.GONE);
				cView.setOnClickListener(new View.OnClickListener() {	
					public void onClick(View arg0) {
						Intent intent = new Intent(MorePOIActivity.this, POIViewActivity.class);
						intent.putExtra("poi", otherExtra);
						intent.putExtra("showExtraVoices", true);
						intent.putExtra("from_poi_list", true);
						intent.putExtra("without_navigation", true);
						startActivity(intent);
						// The list is finished so going back from the detail view skips it.
						finish();
					}
				});
				TextView dv_d = (TextView) cView.findViewById(R.id.more_poi_item_title);
				// The title is shown uppercased with the default locale.
				dv_d.setText(otherExtra.getTitle().toUpperCase());
				TextView dv_desc = (TextView) cView.findViewById(R.id.more_poi_item_description);
				dv_desc.setText(otherExtra.getDescription());
				otherPoisContainer.addView(cView);
				
				float distance = TileMath.distanceMeters(otherExtra.getCoordinate(), myLocation);

	            // Above 1000 m the distance is shown in rounded km, otherwise in rounded metres:
	            // 1499 m gives "1 km", 1500 m gives "2 km" (Math.round of 1.5), and 999.6 m gives
	            // "1000 m".
	            if (distance > 1000) {
				    TextView dv_distance = (TextView) cView.findViewById(R.id.more_poi_item_distance);
	                long km = Math.round(distance / 1000);
	                dv_distance.setText(km + " km");
	            } else {
				    TextView dv_distance = (TextView) cView.findViewById(R.id.more_poi_item_distance);
	                dv_distance.setText(Math.round(distance) + " m");
	            }
			}
	        catch (Exception e) {
	        	Log.e(getClass().getName(), "POI id: " + otherId);
				e.printStackTrace();
			}
		}
	}
}
