/*
 * Runs when the panel's slide-left animation ends. It moves the panel's left margin to the
 * animated position and tells the map view that the panel is expanded.
 */
package hu.miraria.guideathand.map_module;

import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Listens to the events of the 'hide panel' animation
 */
class HidePanelAnimationListener implements Animation.AnimationListener {
	
	private final MapPanelSlider panelSlider;
	private final int offset;
	
	
	
	HidePanelAnimationListener(MapPanelSlider mapPanelSlider, int distance) {
		super();
		
		this.panelSlider = mapPanelSlider;
		this.offset = distance;
	}

	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		LinearLayout.LayoutParams newLayoutParams 
			= (LinearLayout.LayoutParams)panelSlider.panel.getLayoutParams();
		
		// A view animation doesn't move the layout, so the negative margin keeps the panel at the
		// shifted position after the animation ends.
		newLayoutParams.leftMargin = -offset;
		panelSlider.panel.setLayoutParams(newLayoutParams);
		
		GAHMapActivity.getMapView(panelSlider.activity).onPanelExpanded();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
