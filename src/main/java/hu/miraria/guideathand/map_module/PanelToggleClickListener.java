/*
 * Click listener that expands the panel slider when it is collapsed and collapses it when it is
 * expanded.
 */
package hu.miraria.guideathand.map_module;

import android.view.View;

/**
 * Toggles the panel when tapped
 */
class PanelToggleClickListener implements View.OnClickListener {

	private final MapPanelSlider panelSlider;
	
	
	
	PanelToggleClickListener(MapPanelSlider mapPanelSlider) {
		super();
		this.panelSlider = mapPanelSlider;
	}
	
	
	@Override
	public void onClick(View v) {
		if (!panelSlider.isExpanded()) {
			panelSlider.expandByClick();
		} else {
			panelSlider.collapseByClick();
		}
	}
	
	
}
