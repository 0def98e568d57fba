/*
 * Runs on the main thread to update the maps icon. It shows the normal map image when tiles are
 * available. Otherwise it swaps between two "map down" images on each run, so the icon blinks.
 */
package hu.miraria.guideathand.map_module;

import android.widget.ImageView;

import hu.miraria.infoathand_csit.R;

class PanelIconBlinkRunnable implements Runnable {

	final PanelIconBlinkTask task;
	
	
	
	PanelIconBlinkRunnable(PanelIconBlinkTask task) {
		super();
		this.task = task;
	}
	
	
	@Override
	public void run() {
		if (GAHMapActivity.areTilesAvailable(task.activity)) {
			ImageView mapsIcon = (ImageView)task.activity.findViewById(R.id.track_panel_maps_image);
			mapsIcon.setImageResource(R.drawable.map);
		} else {
			// The blink flag is kept on the task, so it survives across the new runnable posted on
			// each tick.
			if (PanelIconBlinkTask.isBlinkOn(task)) {
				ImageView mapsIcon = (ImageView)task.activity.findViewById(R.id.track_panel_maps_image);
				mapsIcon.setImageResource(R.drawable.map_down);
				
				PanelIconBlinkTask.setBlinkOn(task, false);
			} else {
				ImageView mapsIcon = (ImageView)task.activity.findViewById(R.id.track_panel_maps_image);
				mapsIcon.setImageResource(R.drawable.map_down_blink);
				
				PanelIconBlinkTask.setBlinkOn(task, true);
			}
		}
	}
	
}
