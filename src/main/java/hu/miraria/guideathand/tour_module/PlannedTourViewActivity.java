/*
 * Shows one planned tour passed in the intent's "tour" extra: its title and a diagram of its first
 * path. A header delete button removes the tour through TourStorage and closes the screen. A start
 * button opens the map activity with the same tour.
 */
package hu.miraria.guideathand.tour_module;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand.views.DiagramView;
import hu.miraria.infoathand_csit.R;

import app.tours.TourStorage;
import app.ui.HeaderButtons;

public class PlannedTourViewActivity extends GAHActivity {	
	
	@Override
	public void onCreatedDeferred() {
		
		setContentView(R.layout.planned_tour);
		
		HeaderButtons.showBackHeader(this);
		findViewById(R.id.header_delete_button).setVisibility(View.VISIBLE);	
		
		// The intent must have extras holding a Tour under "tour". Both click handlers below use
		// this one object.
		Tour tour = (Tour)getIntent().getExtras().get("tour");
		
		findViewById(R.id.header_delete_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tour is deleted first and the screen then finishes, so the user does not
				// stay on a tour that was just removed.
				TourStorage.deleteTour(tour);
				finish();
			}
		});
		
		((TextView) findViewById(R.id.planned_tour_name)).setText(tour.getTitle());
		
		((DiagramView) findViewById(R.id.planned_tour_diagram)).setTourPath(tour.getData().getPaths().get(0));		
		
		findViewById(R.id.planned_tour_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlannedTourViewActivity.this, GAHMapActivity.class);
				// The map activity receives the same tour under the "tour" key. putExtra only
				// accepts it because Tour is Serializable or Parcelable.
				intent.putExtra("tour", tour);
				startActivity(intent);
			}
		});
	}
}
