/*
 * Opens the popup for naming a custom map of one chosen size and puts focus on its title field. It
 * then binds the popup's cancel and save buttons to listeners that hold this opener. Those
 * listeners read the manager, activity, map controller and size from its fields.
 */
package app.maps;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import app.geo.MapController;
import hu.miraria.infoathand_csit.R;

class CustomMapPopupOpener implements View.OnClickListener
{
	final MapManager manager;
	final Activity activity;
	final MapController controller;
	final int size;

	CustomMapPopupOpener(MapManager manager, Activity activity, MapController controller, int size)
	{
		this.manager = manager;
		this.activity = activity;
		this.controller = controller;
		this.size = size;
	}

	@Override
	public void onClick(View v)
	{
		activity.findViewById(R.id.maps_popup_container).setVisibility(View.VISIBLE);
		((EditText) activity.findViewById(R.id.maps_popup_title)).requestFocus();
		// The buttons are rebound on every open, so save uses the size of the row tapped last.
		activity.findViewById(R.id.maps_popup_cancel).setOnClickListener(new CustomMapPopupCancel(this));
		activity.findViewById(R.id.maps_popup_save).setOnClickListener(new CustomMapPopupSave(this));
	}
}
