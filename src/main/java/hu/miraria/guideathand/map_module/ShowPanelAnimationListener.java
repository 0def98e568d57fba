/*
 * Runs when the panel's slide-right animation ends. It resets the left margin to 0, removes the
 * category panels and tells the map view that the panel is collapsed.
 */
package hu.miraria.guideathand.map_module;

import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Listens to the events of the 'show panel' animation
 */
class ShowPanelAnimationListener implements Animation.AnimationListener {
	
	private final MapPanelSlider panelSlider;
	
	
	
	ShowPanelAnimationListener(MapPanelSlider mapPanelSlider) {
		super();
		
		this.panelSlider = mapPanelSlider;
	}

	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		LinearLayout.LayoutParams newLayoutParams 
			= (LinearLayout.LayoutParams)panelSlider.panel.getLayoutParams();
		
		// Commits the position the animation showed, because the view animation didn't move the
		// layout itself.
		newLayoutParams.leftMargin = 0;
		panelSlider.panel.setLayoutParams(newLayoutParams);
		
		GAHMapActivity.removeCategoryPanels(panelSlider.activity);
		
		GAHMapActivity.getMapView(panelSlider.activity).onPanelCollapsed();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
