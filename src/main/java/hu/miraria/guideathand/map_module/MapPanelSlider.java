/*
 * Slides a map panel left to expand it and right to collapse it. Each move runs a 500 ms translate
 * animation, and its listener then commits the final left margin. The expanded flag flips as soon
 * as the animation starts. The map closer view and the header back button are rewired for each
 * state.
 */
package hu.miraria.guideathand.map_module;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.infoathand_csit.R;

import localization.LocalizedStrings;

/**
 * Slides a panel to show / hide its content
 */
class MapPanelSlider implements View.OnClickListener  {
	
	final GAHMapActivity activity;
	final View panel;
	final int edgeOffset;
	
	private boolean expanded;
	
	
	
	MapPanelSlider(GAHMapActivity activity, View panel, int edgeOffset) {
		super();
		this.activity = activity;
		this.panel = panel;
		this.edgeOffset = edgeOffset;
		
		this.expanded = false;
	}

	
	boolean isExpanded() {
		return expanded;
	}
	
	void collapseByClick() {
		collapsePanel();
	}
	
	void expandByClick() {
		expandPanel();
	}
	
	private void collapsePanel() {
		// Moves right by the same distance the expand step moved left, which brings the panel back
		// from margin -(width - edgeOffset) to 0.
		final int amountToMove = panel.getMeasuredWidth() - edgeOffset;
		Animation a = new TranslateAnimation(0, amountToMove, 0, 0);
		a.setDuration(500);
		a.setAnimationListener(new ShowPanelAnimationListener(this));
		panel.startAnimation(a);
		
		expanded = false;
		
		View closer = activity.findViewById(R.id.map_closer);
		if (closer != null) {
			closer.setVisibility(View.GONE);
		}
		
		// Once collapsed, the header back button leaves through the activity instead of
		// collapsing.
		activity.findViewById(R.id.header_back_button).setOnClickListener((v) -> onHeaderBackClick(v));
	}
	
	private void expandPanel() {
		int panelWidth = panel.getMeasuredWidth();
		
		LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams)panel.getLayoutParams();
		// Pins the width to its measured value before the negative margin is applied at the end of
		// the animation.
		newLayoutParams.width = panelWidth;
		panel.setLayoutParams(newLayoutParams);
		
		GAHMapActivity.refreshMapLayers(activity);
		
		// Leaves edgeOffset pixels of the panel in place: with width 400 and offset 50, it slides
		// 350 left.
		final int amountToMove = panelWidth - edgeOffset;
		TranslateAnimation a = new TranslateAnimation(0, -amountToMove, 0, 0);
		a.setDuration(500);
		a.setAnimationListener(new HidePanelAnimationListener(this, amountToMove));
		panel.startAnimation(a);
		
		expanded = true;
		
		View closer = activity.findViewById(R.id.map_closer);
		if (closer != null) {
			closer.setVisibility(View.VISIBLE);
			closer.setOnClickListener(new PanelToggleClickListener(this));
		}
		
		// While expanded, the back button collapses the panel.
		activity.findViewById(R.id.header_back_button).setOnClickListener((v) -> onHeaderBackWhileExpanded(v));
		
		LocalizedStrings l = GAHMapActivity.getStringProvider(activity);
		
		TextView headerTitle = (TextView)activity.findViewById(R.id.maps_panel_list_header_title);
		headerTitle.setText(l.getString("MapListCurrentMaps"));
	}
	
	private void onHeaderBackClick(View v) {
		activity.onBack();
	}
	
	private void onHeaderBackWhileExpanded(View v) {
		collapsePanel();
	}
	
	@Override
	public void onClick(View v) {
		if (!expanded) {
			expandPanel();
		} else {
			collapsePanel();
		}
	}
}
